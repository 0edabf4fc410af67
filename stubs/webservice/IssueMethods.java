// Part of the web service stand-in (see PdaService): the methods of 材料出库 (INVOutActivity) and 委外发料 (OutSourceActivity).
//
// Documents: table "requisitions" (领料单) and table "outsourceOrders" (委外订单), each
// {"VouchCode":..., "Lines":[{"VouchRow","InvCode","OrderNo","Batch","WHCode","Quantity","HasQuantity"}]}.
// A requisition line's Batch is the lot's Batch; an outsourcing line's Batch is the lot's VenderLotNo.
// A document that was issued from also holds "MergedRows", its number of lines at the last issue:
// when a requisition's lines change afterwards, CheckNum answers "0" until DeleteCode drops that record.
// Submits take the quantities off the lots' LotQty (a lot issued to nothing keeps State "stock" with
// LotQty 0, so it is no longer in stock), add them to the lines' HasQuantity in line order, and are
// recorded in "materialOuts" / "outsourceIssues" as {"OutNo","VouchCode","Type","User","Lines":[...]}.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.IdentityHashMap;
import java.util.Map;

public class IssueMethods {
    private static final String REQUISITIONS = "requisitions";
    private static final String ORDERS = "outsourceOrders";

    /** The requisition's lines as the app's InvOutData, or [{}] if unknown. */
    public static String CheckVouchCode(Store store, Map<String, String> params) {
        return rows(store, store.find(REQUISITIONS, "VouchCode", params.get("VouchCode")), "cBatch");
    }

    /** "1" when the requisition is issued in full, so it can't be scanned again; else "0". */
    public static String isexsist(Store store, Map<String, String> params) {
        JsonObject doc = store.find(REQUISITIONS, "VouchCode", params.get("VouchCode"));
        return doc != null && issuedInFull(doc) ? "1" : "0";
    }

    /** "0" when the requisition's lines changed since it was issued from, else "1". */
    public static String CheckNum(Store store, Map<String, String> params) {
        JsonObject doc = store.find(REQUISITIONS, "VouchCode", params.get("VouchCode"));
        return doc != null && doc.has("MergedRows")
                && doc.get("MergedRows").getAsInt() != doc.getAsJsonArray("Lines").size() ? "0" : "1";
    }

    /** Drops the requisition's record of its lines at the last issue. */
    public static String DeleteCode(Store store, Map<String, String> params) {
        JsonObject doc = store.find(REQUISITIONS, "VouchCode", params.get("VouchCode"));
        if (doc == null) {
            return Store.reply("1", "领料单不存在!");
        }
        doc.remove("MergedRows");
        return Store.reply("0", "删除成功");
    }

    public static String MaterialOut(Store store, Map<String, String> params) {
        JsonObject doc = store.find(REQUISITIONS, "VouchCode", params.get("POCode"));
        return issue(store, doc, "Batch", "materialOuts", "CLCK", params);
    }

    /** The outsourcing order's lines as the app's OutSourceData, or [{}] if unknown. */
    public static String CheckOutSourceCode(Store store, Map<String, String> params) {
        return rows(store, store.find(ORDERS, "VouchCode", params.get("VouchCode")), "cBatch");
    }

    /** "1" when the outsourcing order is issued in full; else "0". */
    public static String isexsistForOutSource(Store store, Map<String, String> params) {
        JsonObject doc = store.find(ORDERS, "VouchCode", params.get("VouchCode"));
        return doc != null && issuedInFull(doc) ? "1" : "0";
    }

    /** A lot for issuing to a subcontractor: the same answer as for any issue out of stock. */
    public static String CheckLotnoForOutSource(Store store, Map<String, String> params) {
        return CommonMethods.CheckLotnoForReturn(store, params);
    }

    public static String MaterialOutSource(Store store, Map<String, String> params) {
        JsonObject doc = store.find(ORDERS, "VouchCode", params.get("VounchCode"));
        return issue(store, doc, "VenderLotNo", "outsourceIssues", "WWFL", params);
    }

    /** A document's lines as the app's row entities, the line's batch under batchKey; [{}] for none. */
    static String rows(Store store, JsonObject doc, String batchKey) {
        if (doc == null) {
            return "[{}]";
        }
        JsonArray rows = new JsonArray();
        for (JsonElement each : doc.getAsJsonArray("Lines")) {
            JsonObject line = each.getAsJsonObject();
            JsonObject item = store.item(Store.str(line, "InvCode"));
            JsonObject row = new JsonObject();
            row.addProperty("VouchRow", Store.str(line, "VouchRow"));
            row.addProperty("INVCode", Store.str(line, "InvCode"));
            row.addProperty("INVName", item == null ? "" : Store.str(item, "InvName"));
            row.addProperty("INVSTD", item == null ? "" : Store.str(item, "InvStd"));
            row.addProperty("Quantity", Store.qty(line, "Quantity"));
            row.addProperty("HasQuantity", Store.qty(line, "HasQuantity"));
            row.addProperty("CurrentQty", 0);
            row.addProperty("INVUOM", item == null ? "" : Store.str(item, "InvUom"));
            row.addProperty("ORDERNO", Store.str(line, "OrderNo"));
            row.addProperty(batchKey, Store.str(line, "Batch"));
            row.addProperty("WHCode", Store.str(line, "WHCode"));
            rows.add(row);
        }
        return Store.json(rows);
    }

    private static boolean issuedInFull(JsonObject doc) {
        for (JsonElement line : doc.getAsJsonArray("Lines")) {
            if (open(line.getAsJsonObject()) > 1e-9) {
                return false;
            }
        }
        return true;
    }

    private static double open(JsonObject line) {
        return Store.qty(line, "Quantity") - Store.qty(line, "HasQuantity");
    }

    /**
     * Issues each listed lot's quantity against the document's lines of the lot's item, order number,
     * batch (the lot's batchKey) and warehouse, filling them in line order. Nothing changes unless
     * every lot is in stock with enough left and the document's open lines take every quantity.
     */
    private static String issue(Store store, JsonObject doc, String batchKey, String recordTable, String prefix,
                                Map<String, String> params) {
        if (doc == null) {
            return Store.reply("1", "源头单据不存在!");
        }
        String[] lotNos = Store.list(params.get("BarCodeList"));
        String[] qtys = Store.list(params.get("BarCodeQtyList"));
        if (lotNos.length == 0 || lotNos.length != qtys.length) {
            return Store.reply("1", "条码与数量不对应!");
        }
        Map<JsonObject, Double> fromLot = new IdentityHashMap<>();
        Map<JsonObject, Double> toLine = new IdentityHashMap<>();
        JsonArray issued = new JsonArray();
        for (int i = 0; i < lotNos.length; i++) {
            JsonObject lot = store.lot(lotNos[i]);
            double qty = Store.parse(qtys[i]);
            if (lot == null || !CommonMethods.inStock(lot)) {
                return Store.reply("1", "条码不存在或无库存:" + lotNos[i]);
            }
            double taken = fromLot.getOrDefault(lot, 0.0) + qty;
            if (qty <= 0 || taken > Store.qty(lot, "LotQty") + 1e-9) {
                return Store.reply("1", "出库数量大于条码库存:" + lotNos[i]);
            }
            fromLot.put(lot, taken);
            for (JsonElement each : doc.getAsJsonArray("Lines")) {
                JsonObject line = each.getAsJsonObject();
                double take = Math.min(qty, open(line) - toLine.getOrDefault(line, 0.0));
                if (take > 1e-9 && matches(line, lot, batchKey)) {
                    toLine.merge(line, take, Double::sum);
                    JsonObject record = new JsonObject();
                    record.addProperty("LotNo", Store.str(lot, "LotNo"));
                    record.addProperty("VouchRow", Store.str(line, "VouchRow"));
                    record.addProperty("Qty", take);
                    issued.add(record);
                    qty -= take;
                }
            }
            if (qty > 1e-9) {
                return Store.reply("1", "条码" + Store.str(lot, "LotNo") + "的数量超出单据未发数量!");
            }
        }
        fromLot.forEach((lot, qty) -> Store.setQty(lot, "LotQty", Store.qty(lot, "LotQty") - qty));
        toLine.forEach((line, qty) -> Store.setQty(line, "HasQuantity", Store.qty(line, "HasQuantity") + qty));
        JsonObject record = new JsonObject();
        record.addProperty("OutNo", store.nextNumber(prefix, recordTable));
        record.addProperty("VouchCode", Store.str(doc, "VouchCode"));
        record.addProperty("Type", params.get("Type"));
        record.addProperty("User", params.get("userCode"));
        record.add("Lines", issued);
        store.add(recordTable, record);
        doc.addProperty("MergedRows", doc.getAsJsonArray("Lines").size());
        return Store.reply("0", issuedInFull(doc) ? "整单出库成功" : "出库成功");
    }

    private static boolean matches(JsonObject line, JsonObject lot, String batchKey) {
        return Store.str(line, "InvCode").equalsIgnoreCase(Store.str(lot, "InvCode"))
                && Store.str(line, "OrderNo").equalsIgnoreCase(Store.str(lot, "OrderNo"))
                && Store.str(line, "Batch").equalsIgnoreCase(Store.str(lot, batchKey))
                && Store.str(line, "WHCode").equalsIgnoreCase(Store.str(lot, "WHCode"));
    }
}
