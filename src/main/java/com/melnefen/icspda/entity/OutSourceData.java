/*
 * Row model for an outsourcing material-issue table (委外发料信息), one row per order line. Each row
 * holds a row number, material code, name and spec, planned, issued and current quantities, unit,
 * project number, batch and warehouse. The eleven annotated fields become columns ordered by id.
 * The accessors pass values through unchanged.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "委外发料信息")
public class OutSourceData {
    @SmartColumn(id = 1, name = "序号")
    private String VouchRow;
    @SmartColumn(id = 2, name = "物料编码")
    private String INVCode;
    @SmartColumn(id = 3, name = "物料名称")
    private String INVName;
    @SmartColumn(id = 4, name = "规格型号")
    private String INVSTD;
    /**
     * Planned (计划数量), issued (已发数量) and current (本次数量) quantities are all Strings, so comparing or
     * subtracting them needs parsing first.
     */
    @SmartColumn(id = 5, name = "计划数量")
    private String Quantity;
    @SmartColumn(id = 6, name = "已发数量")
    private String HasQuantity;
    /**
     * Starts as "0.00", so a freshly built row shows zero for the current quantity until
     * setCurrentQty is called. OutSourceDetailData has no such default, so its current quantity is
     * null until set.
     */
    @SmartColumn(id = 7, name = "本次数量")
    private String CurrentQty = "0.00";
    @SmartColumn(id = 8, name = "单位")
    private String INVUOM;
    @SmartColumn(id = 9, name = "项目号")
    private String ORDERNO;
    @SmartColumn(id = 10, name = "批次")
    private String cBatch;
    @SmartColumn(id = 11, name = "仓库")
    private String WHCode;

    public String getVouchRow() {
        return VouchRow;
    }

    public void setVouchRow(String value) {
        VouchRow = value;
    }

    public String getINVCode() {
        return INVCode;
    }

    public void setINVCode(String value) {
        INVCode = value;
    }

    public String getINVName() {
        return INVName;
    }

    public void setINVName(String value) {
        INVName = value;
    }

    public String getINVSTD() {
        return INVSTD;
    }

    public void setINVSTD(String value) {
        INVSTD = value;
    }

    public String getQuantity() {
        return Quantity;
    }

    public void setQuantity(String value) {
        Quantity = value;
    }

    public String getHasQuantity() {
        return HasQuantity;
    }

    public void setHasQuantity(String value) {
        HasQuantity = value;
    }

    public String getCurrentQty() {
        return CurrentQty;
    }

    public void setCurrentQty(String value) {
        CurrentQty = value;
    }

    public String getINVUOM() {
        return INVUOM;
    }

    public void setINVUOM(String value) {
        INVUOM = value;
    }

    public String getORDERNO() {
        return ORDERNO;
    }

    public void setORDERNO(String value) {
        ORDERNO = value;
    }

    public String getcBatch() {
        return cBatch;
    }

    /**
     * Unlike the other setters, this one assigns through this.cBatch because its parameter has the
     * same name as the field.
     */
    public void setcBatch(String cBatch) {
        this.cBatch = cBatch;
    }

    public String getWHCode() {
        return WHCode;
    }

    public void setWHCode(String value) {
        WHCode = value;
    }
}
