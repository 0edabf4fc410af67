// Part of the web service stand-in (see PdaService): the warehouse's data, held in memory as the
// tables of the JSON data file (items, warehouses' bins, lots and the documents the screens scan),
// with the look-ups and the reply shapes that the web methods share. Submits change these tables
// and add records to them, so a later query sees the change.
package webservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class Store {
    private static final Gson GSON = new Gson();
    private final JsonObject data;

    private Store(JsonObject data) {
        this.data = data;
    }

    public static Store load(Reader reader) {
        return new Store(JsonParser.parseReader(reader).getAsJsonObject());
    }

    /** The rows of a table; a table the data file lacks starts empty. */
    public List<JsonObject> table(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : data.getAsJsonArray(name)) {
            rows.add(row.getAsJsonObject());
        }
        return rows;
    }

    public void add(String table, JsonObject row) {
        table(table);
        data.getAsJsonArray(table).add(row);
    }

    /** The first row whose key equals value, ignoring case and surrounding blanks; null if none. */
    public JsonObject find(String table, String key, String value) {
        for (JsonObject row : table(table)) {
            if (value != null && str(row, key).equalsIgnoreCase(value.trim())) {
                return row;
            }
        }
        return null;
    }

    public JsonObject lot(String lotNo) {
        return find("lots", "LotNo", lotNo);
    }

    public JsonObject item(String invCode) {
        return find("items", "InvCode", invCode);
    }

    public JsonObject bin(String binCode) {
        return find("bins", "BinCode", binCode);
    }

    /** A new document number: the prefix and the next number of the table that records it. */
    public String nextNumber(String prefix, String table) {
        return prefix + String.format("%04d", table(table).size() + 1);
    }

    /** A lot as the app's LotDetail: its own fields and its item's name, spec and unit, none null. */
    public JsonObject lotDetail(JsonObject lot) {
        JsonObject item = item(str(lot, "InvCode"));
        JsonObject detail = new JsonObject();
        for (String key : new String[]{"LotNo", "WHCode", "BinCode", "InvCode", "Batch", "OrderNo", "MoCode",
                "CartonNo", "VenderLotNo", "TransNo", "TransLine", "PoType"}) {
            detail.addProperty(key, str(lot, key));
        }
        for (String key : new String[]{"InvName", "InvStd", "InvUom"}) {
            detail.addProperty(key, item == null ? "" : str(item, key));
        }
        detail.addProperty("LotQty", qty(lot, "LotQty"));
        detail.addProperty("InQty", qty(lot, "InQty"));
        return detail;
    }

    public static String str(JsonObject row, String key) {
        JsonElement value = row.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    public static double qty(JsonObject row, String key) {
        String text = str(row, key);
        return text.isEmpty() ? 0 : parse(text);
    }

    /** Stores a quantity rounded to six places, so sums of the app's double text stay exact. */
    public static void setQty(JsonObject row, String key, double value) {
        row.addProperty(key, new BigDecimal(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().doubleValue());
    }

    /** A quantity the app sent: Java double text such as "5.0", "0.00" or "1.0E7". */
    public static double parse(String text) {
        return Double.parseDouble(text.trim());
    }

    /** The entries of a comma-joined list parameter; an empty or missing one has none. */
    public static String[] list(String joined) {
        return joined == null || joined.trim().isEmpty() ? new String[0] : joined.split(",", -1);
    }

    public static String reply(String code, String msg) {
        return reply(code, msg, "");
    }

    public static String reply(String code, String msg, String data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Code", code);
        reply.addProperty("Msg", msg);
        reply.addProperty("Data", data);
        return GSON.toJson(reply);
    }

    public static String json(Object rows) {
        return GSON.toJson(rows);
    }
}
