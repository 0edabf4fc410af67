/*
 * Row model for the purchase-return detail table (采购退货明细信息), one row per scanned barcode. Each row
 * holds order row number, barcode, material code and name, barcode quantity, quantity for this
 * return, project number and batch. The eight annotated fields become columns ordered by id, and
 * the accessors pass values through unchanged.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "采购退货明细信息")
public class PoStockReturnDetailData {
    @SmartColumn(id = 1, name = "序号")
    private String PORow;
    @SmartColumn(id = 2, name = "物料条码")
    private String LOTNO;
    @SmartColumn(id = 3, name = "物料编码")
    private String INVCODE;
    @SmartColumn(id = 4, name = "物料名称")
    private String INVNAME;
    /**
     * The barcode-quantity column is backed by Qty here, while OutSourceDetailData uses LotQty for
     * the same header. CurrentQty below has no default and is null until set.
     */
    @SmartColumn(id = 5, name = "条码数量")
    private String Qty;
    @SmartColumn(id = 6, name = "本次数量")
    private String CurrentQty;
    @SmartColumn(id = 7, name = "项目号")
    private String ORDERNO;
    @SmartColumn(id = 8, name = "批次")
    private String cBatch;

    public String getPORow() {
        return PORow;
    }

    public void setPORow(String value) {
        PORow = value;
    }

    public String getLOTNO() {
        return LOTNO;
    }

    public void setLOTNO(String value) {
        LOTNO = value;
    }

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

    public String getQty() {
        return Qty;
    }

    public void setQty(String value) {
        Qty = value;
    }

    public String getCurrentQty() {
        return CurrentQty;
    }

    public void setCurrentQty(String value) {
        CurrentQty = value;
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

    public void setcBatch(String cBatch) {
        this.cBatch = cBatch;
    }
}
