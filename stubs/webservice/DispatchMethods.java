// Part of the web service stand-in (see PdaService): the methods of 销售发货 (DispatchListActivity).
package webservice;

public class DispatchMethods {
}
