/*
 * Holds one line of a lot-based document for the SmartTable named ICSItemLot. It combines plan,
 * issued and current quantities with item, order, barcode and warehouse fields. Columns are
 * declared with ids 1 to 15 in field order. Every value is a String that the class only stores and
 * returns.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "ICSItemLot")
public class ItemLotData {
    @SmartColumn(id = 1, name = "序号")
    private String VouchRow;
    @SmartColumn(id = 2, name = "物料编码")
    private String InvCode;
    @SmartColumn(id = 3, name = "物料名称")
    private String InvName;
    @SmartColumn(id = 4, name = "规格型号")
    private String InvStd;
    @SmartColumn(id = 5, name = "计划数量")
    private String PlanQty;
    @SmartColumn(id = 6, name = "已发数量")
    private String HasQty;
    /**
     * Defaults to "0.00" so the current-quantity column shows zero before input. PlanQty and
     * HasQty start null.
     */
    @SmartColumn(id = 7, name = "本次数量")
    private String CurrentQty = "0.00";
    @SmartColumn(id = 8, name = "单位")
    private String InvUom;
    @SmartColumn(id = 9, name = "仓库")
    private String WHCode;
    @SmartColumn(id = 10, name = "项目号")
    private String OrderNo;
    @SmartColumn(id = 11, name = "批次")
    private String Batch;
    @SmartColumn(id = 12, name = "物料条码")
    private String LotNo;
    /**
     * Carries the same 序号 header as VouchRow (id 1), so these two columns can be told apart only
     * by position or id.
     */
    @SmartColumn(id = 13, name = "序号")
    private String TransferLine;
    /**
     * FromWHCode and ToWHCode sit beside the single WHCode field. Nothing here keeps the three
     * consistent, so each getter returns whatever was last set for that field alone.
     */
    @SmartColumn(id = 14, name = "源头仓库")
    private String FromWHCode;
    @SmartColumn(id = 15, name = "目标仓库")
    private String ToWHCode;

    public String getVouchRow() {
        return VouchRow;
    }

    public void setVouchRow(String vouchRow) {
        VouchRow = vouchRow;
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

    public String getInvStd() {
        return InvStd;
    }

    public void setInvStd(String invStd) {
        InvStd = invStd;
    }

    public String getPlanQty() {
        return PlanQty;
    }

    public void setPlanQty(String planQty) {
        PlanQty = planQty;
    }

    public String getHasQty() {
        return HasQty;
    }

    public void setHasQty(String hasQty) {
        HasQty = hasQty;
    }

    public String getCurrentQty() {
        return CurrentQty;
    }

    /**
     * Replaces the "0.00" default with the given text as-is, so a later read may return null or a
     * non-numeric string.
     */
    public void setCurrentQty(String currentQty) {
        CurrentQty = currentQty;
    }

    public String getInvUom() {
        return InvUom;
    }

    public void setInvUom(String invUom) {
        InvUom = invUom;
    }

    public String getWHCode() {
        return WHCode;
    }

    public void setWHCode(String WHCode) {
        this.WHCode = WHCode;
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

    public String getLotNo() {
        return LotNo;
    }

    public void setLotNo(String lotNo) {
        LotNo = lotNo;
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

    /**
     * Plain setter with no validation.
     */
    public void setToWHCode(String toWHCode) {
        ToWHCode = toWHCode;
    }
}
