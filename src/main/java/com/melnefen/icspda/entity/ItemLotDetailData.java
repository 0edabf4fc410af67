/*
 * Holds one barcode line under a lot-based document for the SmartTable named ICSItemLotDetail. It
 * carries the lot quantity and current quantity, the storage location, order and batch, and source
 * and target warehouses. Columns use ids 1 to 13 in field order. All values are Strings kept and
 * returned unchanged.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "ICSItemLotDetail")
public class ItemLotDetailData {
    @SmartColumn(id = 1, name = "序号")
    private String VouchRow;
    @SmartColumn(id = 2, name = "物料条码")
    private String LotNo;
    @SmartColumn(id = 3, name = "物料编码")
    private String InvCode;
    @SmartColumn(id = 4, name = "物料名称")
    private String InvName;
    @SmartColumn(id = 5, name = "条码数量")
    private String LotQty;
    /**
     * No default here, unlike ItemLotData's "0.00", so the column is empty until a value is set.
     */
    @SmartColumn(id = 6, name = "本次数量")
    private String CurrentQty;
    /**
     * Uses the 库位 header, the same one DispatchListDetailData puts on its WHCode field, but here
     * the field is StockCode.
     */
    @SmartColumn(id = 7, name = "库位")
    private String StockCode;
    @SmartColumn(id = 8, name = "单号")
    private String TransferNo;
    @SmartColumn(id = 9, name = "项目号")
    private String OrderNo;
    @SmartColumn(id = 10, name = "批次")
    private String Batch;
    /**
     * Shares the 序号 header with VouchRow (id 1), so the two columns differ only by id and
     * position.
     */
    @SmartColumn(id = 11, name = "序号")
    private String TransferLine;
    /**
     * FromWHCode and ToWHCode are independent of each other and of StockCode. No rule ties them
     * together.
     */
    @SmartColumn(id = 12, name = "源头仓库")
    private String FromWHCode;
    @SmartColumn(id = 13, name = "目标仓库")
    private String ToWHCode;

    public String getVouchRow() {
        return VouchRow;
    }

    public void setVouchRow(String vouchRow) {
        VouchRow = vouchRow;
    }

    public String getLotNo() {
        return LotNo;
    }

    public void setLotNo(String lotNo) {
        LotNo = lotNo;
    }

    public String getInvCode() {
        return InvCode;
    }

    public void setInvCode(String invCode) {
        InvCode = invCode;
    }

    public String getInvName() {
        return InvName;
    }

    public void setInvName(String invName) {
        InvName = invName;
    }

    public String getLotQty() {
        return LotQty;
    }

    public void setLotQty(String lotQty) {
        LotQty = lotQty;
    }

    public String getCurrentQty() {
        return CurrentQty;
    }

    public void setCurrentQty(String currentQty) {
        CurrentQty = currentQty;
    }

    public String getStockCode() {
        return StockCode;
    }

    public void setStockCode(String stockCode) {
        StockCode = stockCode;
    }

    public String getTransferNo() {
        return TransferNo;
    }

    public void setTransferNo(String transferNo) {
        TransferNo = transferNo;
    }

    public String getOrderNo() {
        return OrderNo;
    }

    public void setOrderNo(String orderNo) {
        OrderNo = orderNo;
    }

    public String getBatch() {
        return Batch;
    }

    public void setBatch(String batch) {
        Batch = batch;
    }

    public String getTransferLine() {
        return TransferLine;
    }

    public void setTransferLine(String transferLine) {
        TransferLine = transferLine;
    }

    public String getFromWHCode() {
        return FromWHCode;
    }

    public void setFromWHCode(String fromWHCode) {
        FromWHCode = fromWHCode;
    }

    public String getToWHCode() {
        return ToWHCode;
    }

    public void setToWHCode(String toWHCode) {
        // Stores the value as given. Null and empty strings are both accepted.
        ToWHCode = toWHCode;
    }
}
