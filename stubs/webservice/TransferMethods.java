// Part of the web service stand-in (see PdaService): the methods of 一步调入, 两步调出 and 两步调入 (INVTransActivity, INVTransOutActivity, INVTransInActivity).
package webservice;

public class TransferMethods {
}
