// Stand-in for the warehouse's SOAP web service (PDA.asmx), which can't be had here. A small HTTP
// server on 127.0.0.1 that speaks SOAP 1.2 as the app's ksoap2 stand-in sends it: the body's
// element names the web method, its child elements are the parameters, read by name. Each method
// is a public static method of the same name in one of the HANDLERS classes, working on the Store
// that the data file was loaded into. The reply is <MethodResponse><MethodResult>text</...>, an
// unknown method or a refused request a SOAP fault.
// Run: mvn -q compile exec:java -Dexec.mainClass=webservice.PdaService -Dexec.args="PORT [DATA.json]"
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class PdaService {
    public static final String PATH = "/WXAd/PDA.asmx";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final Class<?>[] HANDLERS = {CommonMethods.class, PurchaseMethods.class,
            OtherMethods.class, OtherOutMethods.class, TransferMethods.class, IssueMethods.class, ReturnMethods.class,
            DispatchMethods.class, CountMethods.class};

    private final HttpServer server;
    private final Store store;

    public PdaService(int port, Store store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every request under this path is parsed as a SOAP call, whatever its HTTP method or
        // query. A GET for the service's WSDL therefore has no body to parse and gets a fault,
        // whereas an ASMX service answers it with the WSDL.
        server.createContext(PATH, this::handle);
        server.start();
    }

    public Store getStore() {
        return store;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String data = args.length > 1 ? args[1] : "stubs/webservice/warehouse.json";
        try (Reader reader = Files.newBufferedReader(Paths.get(data), StandardCharsets.UTF_8)) {
            PdaService service = new PdaService(Integer.parseInt(args[0]), Store.load(reader));
            System.out.println("Web service stand-in at " + service.getUrl() + " with " + data);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = "";
        String reply;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Only a SOAP 1.2 envelope is read here. A SOAP 1.1 envelope has no Body in this
            // namespace, so item(0) is null, firstElement fails, and the caller gets a fault whose
            // text is "null". An ASMX service, by default, answers both SOAP 1.1 and SOAP 1.2.
            Element body = (Element) factory.newDocumentBuilder().parse(in)
                    .getElementsByTagNameNS(SOAP12, "Body").item(0);
            Element request = firstElement(body);
            method = request.getLocalName();
            Map<String, String> params = new HashMap<>();
            for (Node child = request.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    params.put(child.getLocalName(), child.getTextContent());
                }
            }
            String result;
            synchronized (store) {
                result = invoke(method, params);
            }
            reply = "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>"
                    + escape(result) + "</" + method + "Result></" + method + "Response>";
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            status = 500;
            reply = "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason>"
                    + "<soap:Text xml:lang=\"zh\">" + escape(String.valueOf(cause.getMessage()))
                    + "</soap:Text></soap:Reason></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12
                + "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String invoke(String name, Map<String, String> params) throws Exception {
        for (Class<?> handler : HANDLERS) {
            try {
                Method method = handler.getMethod(name, Store.class, Map.class);
                return (String) method.invoke(null, store, params);
            } catch (NoSuchMethodException e) {
                // try the next class
            }
        }
        throw new IllegalArgumentException("未知的方法: " + name);
    }

    private static Element firstElement(Node node) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("SOAP body is empty");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
