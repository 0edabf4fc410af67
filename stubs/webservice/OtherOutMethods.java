// Part of the web service stand-in (see PdaService): the methods of 其他出库 (OtherOutActivity).
// Documents are in table "otherOuts": {"DocNo", "Lines": [{"VouchRow", "InvCode", "WHCode", "OrderNo", "Batch",
// "PlanQty", "HasQty"}]}, HasQty being the quantity issued so far; a document whose every line is fully issued is
// complete. Each lot quantity issued is recorded in table "otherOutRecords" and taken off the lot's LotQty.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class OtherOutMethods {
    private static final String[] KEYS = {"InvCode", "WHCode", "OrderNo", "Batch"};

    /** The document's lines as the app's ItemLotData, [{}] for an unknown document, a fault for a complete one. */
    public static String CheckCodeForOtherOut(Store store, Map<String, String> params) {
        JsonObject doc = store.find("otherOuts", "DocNo", params.get("TransferNO"));
        if (doc == null) {
            return "[{}]";
        }
        boolean complete = true;
        JsonArray rows = new JsonArray();
        for (JsonObject line : lines(doc)) {
            complete &= Store.qty(line, "HasQty") >= Store.qty(line, "PlanQty");
            JsonObject item = store.item(Store.str(line, "InvCode"));
            JsonObject row = new JsonObject();
            for (String key : new String[]{"VouchRow", "InvCode", "WHCode", "OrderNo", "Batch", "PlanQty", "HasQty"}) {
                row.addProperty(key, Store.str(line, key));
            }
            for (String key : new String[]{"InvName", "InvStd", "InvUom"}) {
                row.addProperty(key, item == null ? "" : Store.str(item, key));
            }
            rows.add(row);
        }
        if (complete) {
            throw new IllegalStateException("该移库单已完成杂发，请勿重复操作！");
        }
        return Store.json(rows);
    }

    /** Code "0" when the lot is in stock and its item is on the document, else "1" and why. */
    public static String CheckLotNoForOtherOut(Store store, Map<String, String> params) {
        JsonObject doc = store.find("otherOuts", "DocNo", params.get("TransferNO"));
        if (doc == null) {
            return Store.reply("1", "源头单据不存在!");
        }
        JsonObject lot = store.lot(params.get("BarCode"));
        if (lot == null) {
            return Store.reply("1", "条码不存在!");
        }
        if (!CommonMethods.inStock(lot)) {
            return Store.reply("1", "条码不在库存中!");
        }
        for (JsonObject line : lines(doc)) {
            if (Store.str(line, "InvCode").equalsIgnoreCase(Store.str(lot, "InvCode"))) {
                return Store.reply("0", "");
            }
        }
        return Store.reply("1", "条码对应的物料不在该单据中!");
    }

    /** The lot as the app's LotDetail with its quantity in stock, or [{}] for an unknown lot. */
    public static String GetLotDataForOtherOut(Store store, Map<String, String> params) {
        JsonObject lot = store.lot(params.get("BarCode"));
        if (lot == null) {
            return "[{}]";
        }
        JsonObject detail = store.lotDetail(lot);
        if (!CommonMethods.inStock(lot)) {
            detail.addProperty("LotQty", 0);
        }
        JsonArray rows = new JsonArray();
        rows.add(detail);
        return Store.json(rows);
    }

    /**
     * Issues the rows' quantities (PoRowList/PoRowQtyList) from the lots (BarCodeRowList/BarCodeList/BarCodeQtyList):
     * checks every entry first, then adds to the lines' HasQty, takes the lots' stock and records each lot issue.
     */
    public static String OtherOut(Store store, Map<String, String> params) {
        JsonObject doc = store.find("otherOuts", "DocNo", params.get("POCode"));
        if (doc == null) {
            return Store.reply("1", "源头单据不存在!");
        }
        String[] rows = Store.list(params.get("PoRowList"));
        String[] rowQtys = Store.list(params.get("PoRowQtyList"));
        String[] lotRows = Store.list(params.get("BarCodeRowList"));
        String[] lotNos = Store.list(params.get("BarCodeList"));
        String[] lotQtys = Store.list(params.get("BarCodeQtyList"));
        if (rows.length == 0 || rows.length != rowQtys.length || lotRows.length != lotNos.length
                || lotRows.length != lotQtys.length) {
            return Store.reply("1", "没有可出库的数据!");
        }
        Map<JsonObject, Double> lineQty = new IdentityHashMap<>();
        for (int i = 0; i < rows.length; i++) {
            JsonObject line = line(doc, rows[i]);
            double qty = Store.parse(rowQtys[i]);
            if (line == null || qty <= 0) {
                return Store.reply("1", "单据行" + rows[i] + "不存在或数量无效!");
            }
            lineQty.merge(line, qty, Double::sum);
            if (lineQty.get(line) > Store.qty(line, "PlanQty") - Store.qty(line, "HasQty") + 1e-6) {
                return Store.reply("1", "单据行" + rows[i] + "出库数量超过未发数量!");
            }
        }
        Map<JsonObject, Double> fromLots = new IdentityHashMap<>();
        Map<JsonObject, Double> lotQty = new IdentityHashMap<>();
        JsonObject[] lots = new JsonObject[lotNos.length];
        for (int i = 0; i < lotNos.length; i++) {
            JsonObject line = line(doc, lotRows[i]);
            lots[i] = store.lot(lotNos[i]);
            double qty = Store.parse(lotQtys[i]);
            if (line == null || lots[i] == null || !CommonMethods.inStock(lots[i]) || qty <= 0) {
                return Store.reply("1", "条码" + lotNos[i] + "不在库存中或数量无效!");
            }
            for (String key : KEYS) {
                if (!Store.str(lots[i], key).equalsIgnoreCase(Store.str(line, key))) {
                    return Store.reply("1", "条码" + lotNos[i] + "与单据行" + lotRows[i] + "不符!");
                }
            }
            fromLots.merge(line, qty, Double::sum);
            lotQty.merge(lots[i], qty, Double::sum);
            if (lotQty.get(lots[i]) > Store.qty(lots[i], "LotQty") + 1e-6) {
                return Store.reply("1", "条码" + lotNos[i] + "出库数量超过库存数量!");
            }
        }
        for (Map.Entry<JsonObject, Double> entry : lineQty.entrySet()) {
            if (Math.abs(fromLots.getOrDefault(entry.getKey(), 0.0) - entry.getValue()) > 1e-6) {
                return Store.reply("1", "单据行" + Store.str(entry.getKey(), "VouchRow") + "的数量与条码数量不符!");
            }
        }
        for (Map.Entry<JsonObject, Double> entry : lineQty.entrySet()) {
            Store.setQty(entry.getKey(), "HasQty", Store.qty(entry.getKey(), "HasQty") + entry.getValue());
        }
        for (int i = 0; i < lotNos.length; i++) {
            double qty = Store.parse(lotQtys[i]);
            Store.setQty(lots[i], "LotQty", Store.qty(lots[i], "LotQty") - qty);
            JsonObject record = new JsonObject();
            record.addProperty("DocNo", Store.str(doc, "DocNo"));
            record.addProperty("VouchRow", lotRows[i]);
            record.addProperty("LotNo", Store.str(lots[i], "LotNo"));
            record.addProperty("BinCode", Store.str(lots[i], "BinCode"));
            record.addProperty("Qty", qty);
            record.addProperty("Type", params.get("Type"));
            record.addProperty("User", params.get("userCode"));
            store.add("otherOutRecords", record);
        }
        return Store.reply("0", "");
    }

    private static List<JsonObject> lines(JsonObject doc) {
        List<JsonObject> lines = new ArrayList<>();
        for (JsonElement line : doc.getAsJsonArray("Lines")) {
            lines.add(line.getAsJsonObject());
        }
        return lines;
    }

    private static JsonObject line(JsonObject doc, String vouchRow) {
        for (JsonObject line : lines(doc)) {
            if (Store.str(line, "VouchRow").equals(vouchRow.trim())) {
                return line;
            }
        }
        return null;
    }
}
