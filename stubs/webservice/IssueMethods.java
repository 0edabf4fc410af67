// Part of the web service stand-in (see PdaService): the methods of 材料出库 (INVOutActivity) and 委外发料 (OutSourceActivity).
package webservice;

public class IssueMethods {
}
