/*
 * Describes one barcode lot: its warehouse and storage location, item, quantities, order and task
 * numbers, carton and supplier batch. Unlike the row classes beside it, it has no SmartTable
 * annotations. Its two quantities are primitive doubles, while every other field is a String. The
 * class only stores and returns values through getters and setters.
 */
package com.melnefen.icspda.entity;

/**
 * 产品条形码明细
 */
public class LotDetail {
    private String LotNo;//条码信息
    private String WHCode;//入库仓库
    private String BinCode;//库位
    private String InvCode;//物料编码
    private String InvName;//物料名称
    /**
     * As a primitive, LotQty reads 0.0 until set and can never be null, so a zero does not show
     * whether a quantity was ever supplied.
     */
    private double LotQty;//条码数量
    /**
     * Nothing here links InQty to LotQty. A received amount above the lot amount is stored without
     * complaint.
     */
    private double InQty;//已接收数量
    private String Batch;//批次
    private String OrderNo;//生产(采购)订单号码
    private String MoCode;//生产任务单号
    private String CartonNo;//装箱单号码
    private String VenderLotNo;//供应商批次
    /**
     * TransNo and TransLine are plain Strings with no comment or default, and both start null.
     */
    private String TransNo;
    private String TransLine;
    private String InvStd;//规格型号
    private String InvUom;//单位
    private String PoType;//来源类型

    public String getLotNo() {
        return LotNo;
    }

    public void setLotNo(String lotNo) {
        LotNo = lotNo;
    }

    public String getWHCode() {
        return WHCode;
    }

    public void setWHCode(String WHCode) {
        this.WHCode = WHCode;
    }

    public String getBinCode() {
        return BinCode;
    }

    public void setBinCode(String binCode) {
        BinCode = binCode;
    }

    public String getInvCode() {
        return InvCode;
    }

    public void setInvCode(String invCode) {
        InvCode = invCode;
    }

    public String getInvName() {
        return InvName;
    }

    public void setInvName(String invName) {
        InvName = invName;
    }

    public double getLotQty() {
        return LotQty;
    }

    /**
     * A double stores decimal fractions such as 0.1 only approximately, so totals summed over many
     * lots can differ in their last digits.
     */
    public void setLotQty(double lotQty) {
        LotQty = lotQty;
    }

    public double getInQty() {
        return InQty;
    }

    /**
     * Accepts any double, including negative values and NaN.
     */
    public void setInQty(double inQty) {
        InQty = inQty;
    }

    public String getBatch() {
        return Batch;
    }

    public void setBatch(String batch) {
        Batch = batch;
    }

    public String getOrderNo() {
        return OrderNo;
    }

    public void setOrderNo(String orderNo) {
        OrderNo = orderNo;
    }

    public String getMoCode() {
        return MoCode;
    }

    public void setMoCode(String moCode) {
        MoCode = moCode;
    }

    public String getCartonNo() {
        return CartonNo;
    }

    public void setCartonNo(String cartonNo) {
        CartonNo = cartonNo;
    }

    public String getVenderLotNo() {
        return VenderLotNo;
    }

    public void setVenderLotNo(String venderLotNo) {
        VenderLotNo = venderLotNo;
    }

    public String getTransNo() {
        return TransNo;
    }

    public void setTransNo(String transNo) {
        TransNo = transNo;
    }

    public String getTransLine() {
        return TransLine;
    }

    public void setTransLine(String transLine) {
        TransLine = transLine;
    }

    public String getInvStd() {
        return InvStd;
    }

    public void setInvStd(String invStd) {
        InvStd = invStd;
    }

    public String getInvUom() {
        return InvUom;
    }

    public void setInvUom(String invUom) {
        InvUom = invUom;
    }

    public String getPoType() {
        return PoType;
    }

    /**
     * Plain setter. The value is stored as text without checking it against any list of source
     * types.
     */
    public void setPoType(String poType) {
        PoType = poType;
    }
}
