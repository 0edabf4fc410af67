// Part of the web service stand-in (see PdaService): the methods of 盘点扫描 (ICSCheckInActivity).
package webservice;

public class CountMethods {
}
