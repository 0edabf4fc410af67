// Stand-in for ksoap2-android's SoapSerializationEnvelope, which no registry here serves: the
// request body going out and the reply body coming in. The transport always speaks SOAP 1.2, the
// version (120) that the app asks for.
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {
    public Object bodyOut;
    public Object bodyIn;
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
    }
}
