/*
 * Row model for the outsourcing issue detail table (委外发料明细信息), one row per scanned barcode. Each
 * row holds its row number, material code and name, barcode quantity, quantity taken this time,
 * document number, project number and batch. VouchRow carries the same 序号 header as in
 * OutSourceData. The accessors are plain pass-throughs.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "委外发料明细信息")
public class OutSourceDetailData {
    @SmartColumn(id = 1, name = "序号")
    private String VouchRow;
    @SmartColumn(id = 2, name = "物料条码")
    private String LotNO;
    @SmartColumn(id = 3, name = "物料编码")
    private String INVCODE;
    @SmartColumn(id = 4, name = "物料名称")
    private String INVNAME;
    /**
     * Barcode quantity (条码数量) and current quantity (本次数量) are separate Strings. CurrentQty has no
     * initializer, so it is null until set, unlike the "0.00" default in OutSourceData.
     */
    @SmartColumn(id = 5, name = "条码数量")
    private String LotQty;
    @SmartColumn(id = 6, name = "本次数量")
    private String CurrentQty;
    @SmartColumn(id = 7, name = "单号")
    private String TransferNO;
    @SmartColumn(id = 8, name = "项目号")
    private String OrderNO;
    /**
     * The batch column is backed by VenderLotNO here, while OutSourceData keeps it in cBatch.
     */
    @SmartColumn(id = 9, name = "批次")
    private String VenderLotNO;

    public String getLotNO() {
        return LotNO;
    }

    public void setLotNO(String value) {
        LotNO = value;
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

    public String getLotQty() {
        return LotQty;
    }

    public void setLotQty(String value) {
        LotQty = value;
    }

    public String getCurrentQty() {
        return CurrentQty;
    }

    public void setCurrentQty(String value) {
        CurrentQty = value;
    }

    public String getTransferNO() {
        return TransferNO;
    }

    public void setTransferNO(String value) {
        TransferNO = value;
    }

    public String getOrderNO() {
        return OrderNO;
    }

    public void setOrderNO(String value) {
        OrderNO = value;
    }

    public String getVenderLotNO() {
        return VenderLotNO;
    }

    public void setVenderLotNO(String value) {
        VenderLotNO = value;
    }

    /**
     * VouchRow is declared first and is column 1, though its accessors come last. Column order
     * comes only from the id values.
     */
    public String getVouchRow() {
        return VouchRow;
    }

    public void setVouchRow(String value) {
        VouchRow = value;
    }
}
