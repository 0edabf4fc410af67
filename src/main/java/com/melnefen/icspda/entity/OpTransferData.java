/*
 * Row model for a stocktaking table. Each row is one barcode, with its warehouse, bin, material
 * details, book quantity, counted quantity, project number and unit. Every private field has a
 * SmartColumn annotation, so the SmartTable library can build the table from a list of these
 * objects, ordering columns by id and using name as the header. The getters and setters only read
 * and write the fields, with no checks or conversion.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "ICSOpTransfer")
public class OpTransferData {
    @SmartColumn(id = 1, name = "仓库")
    private String WHCode;
    @SmartColumn(id = 2, name = "库位")
    private String BinCode;
    @SmartColumn(id = 3, name = "物料条码")
    private String BarCode;
    @SmartColumn(id = 4, name = "物料编码")
    private String InvCode;
    @SmartColumn(id = 5, name = "物料名称")
    private String InvName;
    @SmartColumn(id = 6, name = "规格型号")
    private String InvStd;
    /**
     * Book quantity (账面数量) and counted quantity (实盘数量) are both kept as text. Any comparison or
     * difference between them must parse the strings first, and a null or non-numeric value is
     * stored exactly as given.
     */
    @SmartColumn(id = 7, name = "账面数量")
    private String LotQty;
    @SmartColumn(id = 8, name = "实盘数量")
    private String CheckQty;
    @SmartColumn(id = 9, name = "项目号")
    private String OrderNo;
    @SmartColumn(id = 10, name = "单位")
    private String InvUom;

    public String getWHCode() {
        return WHCode;
    }

    public void setWHCode(String value) {
        WHCode = value;
    }

    public String getBinCode() {
        return BinCode;
    }

    public void setBinCode(String value) {
        BinCode = value;
    }

    public String getBarCode() {
        return BarCode;
    }

    public void setBarCode(String value) {
        BarCode = value;
    }

    public String getInvCode() {
        return InvCode;
    }

    public void setInvCode(String value) {
        InvCode = value;
    }

    public String getInvName() {
        return InvName;
    }

    public void setInvName(String value) {
        InvName = value;
    }

    public String getInvStd() {
        return InvStd;
    }

    public void setInvStd(String value) {
        InvStd = value;
    }

    public String getLotQty() {
        return LotQty;
    }

    public void setLotQty(String value) {
        LotQty = value;
    }

    public String getCheckQty() {
        return CheckQty;
    }

    public void setCheckQty(String value) {
        CheckQty = value;
    }

    public String getOrderNo() {
        return OrderNo;
    }

    public void setOrderNo(String value) {
        OrderNo = value;
    }

    public String getInvUom() {
        return InvUom;
    }

    public void setInvUom(String value) {
        InvUom = value;
    }
}
