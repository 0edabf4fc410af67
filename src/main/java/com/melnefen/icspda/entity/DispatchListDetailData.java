/*
 * Holds one barcode line under a dispatch document for a SmartTable, with headers from the
 * @SmartColumn names and ids 1 to 9 in field order. All values are Strings moved through plain
 * getters and setters.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "销售发货细信息")
public class DispatchListDetailData {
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
     * Unlike DispatchListData, CurrentQty has no default here and stays null until set.
     */
    @SmartColumn(id = 6, name = "本次数量")
    private String CurrentQty;

    /**
     * Shown under the header 库位 even though the field is named WHCode. Callers reach it through
     * getWHCode.
     */
    @SmartColumn(id = 7, name = "库位")
    private String WHCode;
    @SmartColumn(id = 8, name = "单号")
    private String TransferNO;
    @SmartColumn(id = 9, name = "项目号")
    private String OrderNO;

    public String getVouchRow() {
        return VouchRow;
    }

    public void setVouchRow(String vouchRow) {
        VouchRow = vouchRow;
    }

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

    public String getWHCode() {
        return WHCode;
    }

    public void setWHCode(String WHCode) {
        this.WHCode = WHCode;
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

    /**
     * Field names mix upper and lower case (INVCODE, LotNO, OrderNO). Reflection-based mappers
     * such as Gson match them exactly by default, so changing case changes the expected key.
     */
    public void setOrderNO(String orderNO) {
        OrderNO = orderNO;
    }
}
