/*
 * Row model for an other-inbound table (其他入库信息). Each object is one barcode to be put away, with
 * warehouse, bin, material details, quantity and unit. SmartColumn ids 1 to 8 fix the column order
 * and the names give the headers. The accessors only copy values in and out.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "其他入库信息")
public class OtherInData {
    /**
     * The warehouse and bin columns are backed by StorageCode and StackCode, and the barcode
     * column by LotNo. Code that moves values between this and other row classes must pair fields
     * by column header, not by field name.
     */
    @SmartColumn(id = 1, name = "仓库")
    private String StorageCode;
    @SmartColumn(id = 2, name = "库位")
    private String StackCode;
    @SmartColumn(id = 3, name = "物料条码")
    private String LotNo;
    @SmartColumn(id = 4, name = "物料编码")
    private String InvCode;
    @SmartColumn(id = 5, name = "物料名称")
    private String InvName;
    @SmartColumn(id = 6, name = "规格型号")
    private String InvStd;
    @SmartColumn(id = 7, name = "数量")
    private String LotQty;
    @SmartColumn(id = 8, name = "单位")
    private String InvUom;

    public String getStorageCode() {
        return StorageCode;
    }

    public void setStorageCode(String value) {
        StorageCode = value;
    }

    public String getStackCode() {
        return StackCode;
    }

    public void setStackCode(String value) {
        StackCode = value;
    }

    public String getLotNo() {
        return LotNo;
    }

    public void setLotNo(String value) {
        LotNo = value;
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

    public String getInvUom() {
        return InvUom;
    }

    public void setInvUom(String value) {
        InvUom = value;
    }
}
