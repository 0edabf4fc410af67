/*
 * Calls a SOAP web service operation by name: each map entry becomes a request property, the
 * request is posted over HTTP to the shared endpoint address, and the response's first property is
 * returned as text.
 */
package com.melnefen.icspda.net;

import java.util.Iterator;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceUtil {
	// 定义WebService地址
	public static String WSDL_URL = "http://192.168.0.143:80/WXAd/PDA.asmx";

	// 定义命名空间
	private static String nameSpace = "http://tempuri.org/";

	// 定义调用方法,requestMethodName作为参数传入
	public static String GetWSReturnInfo(String requestMethodName,
			Map<String,String> params) throws Exception {
		SoapObject request = new SoapObject(nameSpace, requestMethodName);
		
		//传递参数
        Iterator<Map.Entry<String,String>> it = params.entrySet().iterator();
    	// Properties are added in the map's iteration order.
    	while (it.hasNext()) {
    	    Map.Entry<String, String> entry = it.next();
    	    request.addProperty(entry.getKey(), entry.getValue());
    	}

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				120);

		envelope.bodyOut = request;

		envelope.dotNet = true;

		HttpTransportSE transport = new HttpTransportSE(WSDL_URL);

        // Passes no SOAP action and blocks until the response is parsed into the envelope.
        transport.call(null, envelope);
	
		SoapObject resultSO = (SoapObject) envelope.bodyIn;

		//取出第一个值，供一般调用，其它情况需要自解析
		String result;
		// A response with zero properties yields the literal string "void" rather than null.
		if(resultSO.getPropertyCount() > 0)
			result = resultSO.getProperty(0).toString();
		else result = "void";
 
		return result;
	}
}
