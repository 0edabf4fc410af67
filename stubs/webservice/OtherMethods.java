// Part of the web service stand-in (see PdaService): the methods of 其他入库 (OtherINActivity) and 移库扫描 (OPTransferActivity).
package webservice;

public class OtherMethods {
}
