/*
 * Holds one barcode line under a material issue document for a SmartTable, with headers from the
 * @SmartColumn names and ids 1 to 9 in field order. All values are Strings passed through plain
 * getters and setters.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "材料出库明细信息")
public class InvOutDetailData {
    @SmartColumn(id = 1, name = "序号")
    private String VouchRow;
    @SmartColumn(id = 2, name = "物料条码")
    private String LotNO;
    @SmartColumn(id = 3, name = "物料编码")
    private String INVCODE;
    @SmartColumn(id = 4, name = "物料名称")
    private String INVNAME;
    @SmartColumn(id = 5, name = "条码数量")
    private String LotQty;
    /**
     * No default here, unlike InvOutData, so this is null until a setter runs.
     */
    @SmartColumn(id = 6, name = "本次数量")
    private String CurrentQty;

    @SmartColumn(id = 7, name = "单号")
    private String TransferNO;
    @SmartColumn(id = 8, name = "项目号")
    private String OrderNO;
    /**
     * Appears under the 批次 header although the field is VenderLotNO.
     */
    @SmartColumn(id = 9, name = "批次")
    private String VenderLotNO;

    public String getLotNO() {
        return LotNO;
    }

    public void setLotNO(String lotNO) {
        LotNO = lotNO;
    }

    public String getINVCODE() {
        return INVCODE;
    }

    public void setINVCODE(String INVCODE) {
        this.INVCODE = INVCODE;
    }

    public String getINVNAME() {
        return INVNAME;
    }

    public void setINVNAME(String INVNAME) {
        this.INVNAME = INVNAME;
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

    public String getTransferNO() {
        return TransferNO;
    }

    public void setTransferNO(String transferNO) {
        TransferNO = transferNO;
    }

    public String getOrderNO() {
        return OrderNO;
    }

    public void setOrderNO(String orderNO) {
        OrderNO = orderNO;
    }

    public String getVenderLotNO() {
        return VenderLotNO;
    }

    public void setVenderLotNO(String venderLotNO) {
        VenderLotNO = venderLotNO;
    }

    /**
     * The VouchRow accessors come last although the field is column 1. Accessor order has no
     * bearing on the annotations.
     */
    public String getVouchRow() {
        return VouchRow;
    }

    public void setVouchRow(String vouchRow) {
        VouchRow = vouchRow;
    }
}
