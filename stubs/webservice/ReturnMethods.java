// Part of the web service stand-in (see PdaService): the methods of 采购退货 (POStockReturnActivity).
package webservice;

public class ReturnMethods {
}
