// Stand-in for ksoap2-android's HttpTransportSE, which no registry here serves: it POSTs the
// envelope's body as a SOAP 1.2 request and puts the reply body's first element, with its child
// elements as properties, into bodyIn. A SOAP fault is thrown as an exception carrying its text.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds the SOAP request XML by hand from the request's name, namespace and property texts, POSTs
 * it, and parses the reply with DOM. Unlike ksoap2, it always speaks SOAP 1.2, whatever version
 * the envelope was built with, and it ignores the envelope's dotNet flag.
 */
public class HttpTransportSE {
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        SoapObject request = (SoapObject) envelope.bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(SOAP12).append("\"><soap:Body>")
                .append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            Object value = request.getProperty(i);
            xml.append('<').append(name).append('>').append(escape(value == null ? "" : value.toString()))
                    .append("</").append(name).append('>');
        }
        xml.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String contentType = "application/soap+xml; charset=utf-8";
        if (soapAction != null) {
            contentType += "; action=\"" + soapAction + "\"";
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + status);
        }
        byte[] reply;
        try (InputStream stream = in) {
            reply = stream.readAllBytes();
        } finally {
            connection.disconnect();
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document;
        try {
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        } catch (Exception e) {
            throw new IOException("HTTP " + status + ": " + new String(reply, StandardCharsets.UTF_8), e);
        }
        Element body = (Element) document.getElementsByTagNameNS(SOAP12, "Body").item(0);
        Element content = body == null ? null : firstChild(body);
        if (content == null) {
            throw new IOException("HTTP " + status + ": no SOAP body");
        }
        if ("Fault".equals(content.getLocalName())) {
            throw new Exception(content.getElementsByTagNameNS(SOAP12, "Text").getLength() > 0
                    ? content.getElementsByTagNameNS(SOAP12, "Text").item(0).getTextContent()
                    : content.getTextContent());
        }
        SoapObject result = new SoapObject(content.getNamespaceURI(), content.getLocalName());
        // Each child element becomes a property holding only its text content, so nested elements
        // are flattened to strings. ksoap2 would give nested SoapObjects instead.
        for (Element child = firstChild(content); child != null; child = nextSibling(child)) {
            result.addProperty(child.getLocalName(), child.getTextContent());
        }
        envelope.bodyIn = result;
    }

    private static Element firstChild(Node node) {
        Node child = node.getFirstChild();
        while (child != null && !(child instanceof Element)) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }

    private static Element nextSibling(Node node) {
        Node next = node.getNextSibling();
        while (next != null && !(next instanceof Element)) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
