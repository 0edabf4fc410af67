// Part of the web service stand-in (see PdaService): the methods of 其他出库 (OtherOutActivity).
package webservice;

public class OtherOutMethods {
}
