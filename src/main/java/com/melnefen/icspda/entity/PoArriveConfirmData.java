/*
 * Row model for a delivery-note table (送货单信息), one row per note line. Each row holds the line
 * number, material code, name and spec, expected quantity and received quantity. The six annotated
 * fields become columns ordered by id, and the accessors copy values unchanged.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "送货单信息")
public class PoArriveConfirmData {
    /**
     * fixed = true keeps the line-number column in place while the rest of the table scrolls
     * sideways, so each row stays identifiable.
     */
    @SmartColumn(fixed = true, id = 1, name = "行号")
    private String STLine;
    @SmartColumn(id = 2, name = "物料编码")
    private String INVCODE;
    @SmartColumn(id = 3, name = "物料名称")
    private String INVName;
    @SmartColumn(id = 4, name = "物料规格")
    private String INVSTD;
    @SmartColumn(id = 5, name = "应收数量")
    private String PlanQTY;
    /**
     * Received quantity is a String with no default, so it is null until set.
     */
    @SmartColumn(id = 6, name = "实收数量")
    private String ReceiveQTY;

    public String getSTLine() {
        return STLine;
    }

    public void setSTLine(String value) {
        STLine = value;
    }

    public String getINVCODE() {
        return INVCODE;
    }

    public void setINVCODE(String value) {
        INVCODE = value;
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

    public String getPlanQTY() {
        return PlanQTY;
    }

    public void setPlanQTY(String value) {
        PlanQTY = value;
    }

    public String getReceiveQTY() {
        return ReceiveQTY;
    }

    public void setReceiveQTY(String value) {
        ReceiveQTY = value;
    }
}
