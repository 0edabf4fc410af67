// Stand-in for ksoap2-android's SoapSerializationEnvelope, which no registry here serves: the
// request body going out, the reply body coming in, and the SOAP version (120 is SOAP 1.2).
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {
    public static final int VER12 = 120;

    public final int version;
    public Object bodyOut;
    public Object bodyIn;
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }
}
