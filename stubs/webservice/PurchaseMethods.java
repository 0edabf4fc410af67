// Part of the web service stand-in (see PdaService): the methods of 到货确认 (POArriveConfirmActivity) and 采购上架 (POStockINActivity).
package webservice;

public class PurchaseMethods {
}
