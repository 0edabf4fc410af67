package com.melnefen.icspda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;
import com.melnefen.icspda.net.WebServiceUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import webservice.PdaService;
import webservice.Store;

/** What the screen tests share: the web service stand-in with a test's own data, and waiting for the screen. */
public final class Screens {

    private Screens() {
    }

    /** Starts the stand-in on a free port with the data of test resource webservice/NAME.json and points the app at it. */
    public static PdaService startService(String name) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(
                Screens.class.getResourceAsStream("/webservice/" + name + ".json"), StandardCharsets.UTF_8)) {
            PdaService service = new PdaService(0, Store.load(reader));
            WebServiceUtil.WSDL_URL = service.getUrl();
            return service;
        }
    }

    /**
     * Does the step against a server that answers each web method named in replies with its text, and
     * any other with a response that holds no result, which the app reads as "void". Waits until the
     * screen shows a failure in red, then points the app back at the stand-in.
     */
    public static void failWith(PdaService service, Map<String, String> replies, TextView tvMsg, Runnable action)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PdaService.PATH, exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String result = replies.entrySet().stream().filter(each -> request.contains("<" + each.getKey() + " "))
                    .map(each -> "<Result>" + each.getValue() + "</Result>").findFirst().orElse("");
            byte[] reply = ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><Response>"
                    + result + "</Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        WebServiceUtil.WSDL_URL = "http://127.0.0.1:" + server.getAddress().getPort() + PdaService.PATH;
        try {
            tvMsg.setText("");
            action.run();
            waitUntil("the failure", () -> tvMsg.length() > 0 && tvMsg.getCurrentTextColor() == Color.RED);
        } finally {
            server.stop(0);
            WebServiceUtil.WSDL_URL = service.getUrl();
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until a worker has posted the message to the screen's handler, leaving the main thread's messages unhandled. */
    public static void waitForPost(Object screen, int what) throws Exception {
        Field field = screen.getClass().getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(screen);
        for (long end = System.currentTimeMillis() + 10000; !handler.hasMessages(what); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for message " + what);
            }
        }
    }

    /** Waits until the message line shows text, and fails if it is not the expected one in the expected colour. */
    public static void waitForMessage(TextView tvMsg, int color, String expected) {
        try {
            waitUntil("message " + expected,
                    () -> expected.equals(tvMsg.getText().toString()) && tvMsg.getCurrentTextColor() == color);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", last shown: " + tvMsg.getText(), e);
        }
    }

    /** Blanks the message line, does the step, and waits until the screen shows the expected message. */
    public static void step(TextView tvMsg, Runnable action, int color, String expected) {
        tvMsg.setText("x");
        action.run();
        waitForMessage(tvMsg, color, expected);
    }

    /** The text the table shows in the named column of a row (0-based, among the row objects). */
    public static String cell(SmartTable<?> table, int row, String columnName) {
        TableData<?> data = table.getTableData();
        for (Column column : data.getColumns()) {
            if (column.getColumnName().equals(columnName)) {
                return column.format(data.getT().get(row));
            }
        }
        throw new AssertionError("no column " + columnName);
    }

    /**
     * Taps the table's row (0-based, among the row objects) as a finger would, a second after any
     * earlier tap. The table is one set up by HelpUtil.InitSmartTable: the header is its only line above the rows.
     */
    public static void tapRow(SmartTable<?> table, int row) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float y = (row + 1.5f) * SmartTable.ROW_HEIGHT;
        touch(table, MotionEvent.ACTION_DOWN, y);
        touch(table, MotionEvent.ACTION_UP, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(SmartTable<?> table, int action, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, y, 0);
        table.dispatchTouchEvent(event);
        event.recycle();
    }
}
