/*
 * Row model for a purchase put-away table (采购上架信息), one row per scanned barcode. Each row holds
 * warehouse, bin, barcode, material code, name, spec, quantity and unit. Eight fields are
 * annotated as columns ordered by id. POType has no annotation, so it travels with the row but
 * does not appear as a column.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "采购上架信息")
public class PoStockInData {
    @SmartColumn(id = 1, name = "仓库")
    private String WHCode;
    @SmartColumn(id = 2, name = "库位")
    private String Stack;
    @SmartColumn(id = 3, name = "物料条码")
    private String LotNO;
    /**
     * The material-code column is backed by ItemCODE here, unlike the INVCODE field that
     * PoStockReturnData uses for the same header.
     */
    @SmartColumn(id = 4, name = "物料编码")
    private String ItemCODE;
    @SmartColumn(id = 5, name = "物料名称")
    private String INVNAME;
    @SmartColumn(id = 6, name = "规格型号")
    private String INVSTD;
    @SmartColumn(id = 7, name = "数量")
    private String LOTQTY;
    @SmartColumn(id = 8, name = "单位")
    private String INVUOM;
    /**
     * Because this field is unannotated, leaving it null or changing it does not alter the table.
     * Being private, it is reached only through getPOType and setPOType.
     */
    private String POType;

    public String getWHCode() {
        return WHCode;
    }

    public void setWHCode(String value) {
        WHCode = value;
    }

    public String getStack() {
        return Stack;
    }

    public void setStack(String value) {
        Stack = value;
    }

    public String getLotNO() {
        return LotNO;
    }

    public void setLotNO(String value) {
        LotNO = value;
    }

    public String getItemCODE() {
        return ItemCODE;
    }

    public void setItemCODE(String value) {
        ItemCODE = value;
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

    public String getLOTQTY() {
        return LOTQTY;
    }

    public void setLOTQTY(String value) {
        LOTQTY = value;
    }

    public String getINVUOM() {
        return INVUOM;
    }

    public void setINVUOM(String value) {
        INVUOM = value;
    }

    public String getPOType() {
        return POType;
    }

    public void setPOType(String value) {
        POType = value;
    }
}
