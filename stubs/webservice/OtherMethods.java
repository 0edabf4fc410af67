// Part of the web service stand-in (see PdaService): the methods of 其他入库 (OtherINActivity), 移库扫描 (OPTransferActivity) and 其他出库 (OtherOutActivity).
package webservice;

public class OtherMethods {
}
