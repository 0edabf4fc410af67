/*
 * Holds one line of a dispatch (销售发货) document for display in a SmartTable. The class annotation
 * names the table, and each field's @SmartColumn gives its header, with ids 1 to 11 following
 * field order. Every value, quantities included, is a String, moved through plain getters and
 * setters with no checks or conversions.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "销售发货信息")
public class DispatchListData {
    @SmartColumn(id = 1, name = "序号")
    private String VouchRow;
    @SmartColumn(id = 2, name = "产品编码")
    private String INVCode;
    @SmartColumn(id = 3, name = "产品名称")
    private String INVName;
    @SmartColumn(id = 4, name = "规格型号")
    private String INVSTD;
    @SmartColumn(id = 5, name = "计划数量")
    private String Quantity;
    @SmartColumn(id = 6, name = "已发数量")
    private String HasQuantity;
    /**
     * Defaults to "0.00", so this column shows zero instead of blank until a value is set.
     * Quantity and HasQuantity have no default and stay null.
     */
    @SmartColumn(id = 7, name = "本次数量")
    private String CurrentQty="0.00";
    @SmartColumn(id = 8, name = "单位")
    private String INVUOM;
    @SmartColumn(id = 9, name = "仓库")
    private String WHCode;
    @SmartColumn(id = 10, name = "批次")
    private String Batch;
    @SmartColumn(id = 11, name = "项目号")
    private String ORDERNO;

    public String getVouchRow() {
        return VouchRow;
    }

    public void setVouchRow(String vouchRow) {
        VouchRow = vouchRow;
    }

    public String getINVCode() {
        return INVCode;
    }

    public void setINVCode(String INVCode) {
        this.INVCode = INVCode;
    }

    public String getINVName() {
        return INVName;
    }

    public void setINVName(String INVName) {
        this.INVName = INVName;
    }

    public String getINVSTD() {
        return INVSTD;
    }

    public void setINVSTD(String INVSTD) {
        this.INVSTD = INVSTD;
    }

    public String getQuantity() {
        return Quantity;
    }

    public void setQuantity(String quantity) {
        Quantity = quantity;
    }

    public String getHasQuantity() {
        return HasQuantity;
    }

    public void setHasQuantity(String hasQuantity) {
        HasQuantity = hasQuantity;
    }

    /**
     * Returned as text. Any arithmetic needs the caller to parse it, and the setter accepts a
     * non-numeric string unchanged.
     */
    public String getCurrentQty() {
        return CurrentQty;
    }

    public void setCurrentQty(String currentQty) {
        CurrentQty = currentQty;
    }

    public String getINVUOM() {
        return INVUOM;
    }

    public void setINVUOM(String INVUOM) {
        this.INVUOM = INVUOM;
    }

    public String getWHCode() {
        return WHCode;
    }

    public void setWHCode(String WHCode) {
        this.WHCode = WHCode;
    }

    public String getBatch() {
        return Batch;
    }

    public void setBatch(String batch) {
        Batch = batch;
    }

    public String getORDERNO() {
        return ORDERNO;
    }

    /**
     * No equals or hashCode is defined, so two rows holding the same values are still distinct
     * objects.
     */
    public void setORDERNO(String ORDERNO) {
        this.ORDERNO = ORDERNO;
    }

}
