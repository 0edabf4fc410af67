/*
 * Row model for a purchase-return table (采购退货信息), one row per order line. Each row holds row
 * number, material, quantity due for return, quantity already returned, quantity for this return,
 * unit, project number, batch and warehouse. Its column layout mirrors OutSourceData, with
 * RequestQty and Inqty in place of Quantity and HasQuantity. Accessors are pass-throughs with no
 * validation.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "采购退货信息")
public class PoStockReturnData {
    @SmartColumn(id = 1, name = "序号")
    private String PORow;
    @SmartColumn(id = 2, name = "物料编码")
    private String INVCODE;
    @SmartColumn(id = 3, name = "物料名称")
    private String INVNAME;
    @SmartColumn(id = 4, name = "规格型号")
    private String INVSTD;
    /**
     * Due (应退数量), returned (已退数量) and current (本次数量) quantities are text, so comparisons need
     * parsing. A null or blank value is stored as given.
     */
    @SmartColumn(id = 5, name = "应退数量")
    private String RequestQty;
    @SmartColumn(id = 6, name = "已退数量")
    private String Inqty;
    /**
     * Defaults to "0.00", so a new row shows zero for this return until setCurrentQty is called.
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

    public String getINVCODE() {
        return INVCODE;
    }

    public void setINVCODE(String value) {
        INVCODE = value;
    }

    public String getINVNAME() {
        return INVNAME;
    }

    public void setINVNAME(String value) {
        INVNAME = value;
    }

    public String getINVSTD() {
        return INVSTD;
    }

    public void setINVSTD(String value) {
        INVSTD = value;
    }

    public String getRequestQty() {
        return RequestQty;
    }

    public void setRequestQty(String value) {
        RequestQty = value;
    }

    public String getInqty() {
        return Inqty;
    }

    public void setInqty(String value) {
        Inqty = value;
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
     * The parameter has the same name as the field, hence the this. qualifier.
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

    /**
     * The PORow accessors sit near the end, though the field is column 1. Column order comes only
     * from the id values.
     */
    public String getPORow() {
        return PORow;
    }

    public void setPORow(String value) {
        PORow = value;
    }

    public String getCurrentQty() {
        return CurrentQty;
    }

    public void setCurrentQty(String value) {
        CurrentQty = value;
    }
}
