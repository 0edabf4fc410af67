/*
 * Holds one line of a material issue (材料出库) document for a SmartTable, with ids 1 to 11 following
 * field order. It has the same fields as DispatchListData, except that ORDERNO, the batch field
 * cBatch and WHCode come last in a different order. Every value is a String, stored and returned
 * without checks.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "材料出库信息")
public class InvOutData {
    @SmartColumn(id = 1, name = "序号")
    private String VouchRow;
    @SmartColumn(id = 2, name = "物料编码")
    private String INVCode;
    @SmartColumn(id = 3, name = "物料名称")
    private String INVName;
    @SmartColumn(id = 4, name = "规格型号")
    private String INVSTD;
    @SmartColumn(id = 5, name = "计划数量")
    private String Quantity;
    @SmartColumn(id = 6, name = "已发数量")
    private String HasQuantity;
    /**
     * Defaults to "0.00", so the current-quantity column reads zero before any input. The planned
     * and issued quantities start null.
     */
    @SmartColumn(id = 7, name = "本次数量")
    private String CurrentQty = "0.00";
    @SmartColumn(id = 8, name = "单位")
    private String INVUOM;
    @SmartColumn(id = 9, name = "项目号")
    private String ORDERNO;
    /**
     * The lowercase c prefix gives the accessors the names getcBatch and setcBatch. Renaming the
     * field changes those names and any reflection-derived key.
     */
    @SmartColumn(id = 10, name = "批次")
    private String cBatch;
    @SmartColumn(id = 11, name = "仓库")
    private String WHCode;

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

    public String getORDERNO() {
        return ORDERNO;
    }

    public void setORDERNO(String ORDERNO) {
        this.ORDERNO = ORDERNO;
    }

    public String getcBatch() {
        return cBatch;
    }

    public void setcBatch(String cBatch) {
        this.cBatch = cBatch;
    }

    public String getWHCode() {
        return WHCode;
    }

    /**
     * Stores the value as given. An empty or null warehouse is accepted.
     */
    public void setWHCode(String WHCode) {
        this.WHCode = WHCode;
    }
}
