// Part of the web service stand-in (see PdaService): the methods of 采购退货 (POStockReturnActivity).
// A purchase return order is a row of table "poReturns": {"DocNo", "Lines": [{"PORow", "InvCode",
// "OrderNo", "Batch", "WHCode", "RequestQty", "Inqty"}]}, Inqty being what was already shipped back.
// A submit takes the quantities off the lots' stock, adds them to the lines' Inqty and is recorded
// in table "poReturnRecords"; an order whose lines are all returned is refused as shipped.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class ReturnMethods {

    private static JsonObject order(Store store, String docNo) {
        return store.find("poReturns", "DocNo", docNo);
    }

    private static JsonObject line(JsonObject order, String poRow) {
        for (JsonElement line : order.getAsJsonArray("Lines")) {
            if (Store.str(line.getAsJsonObject(), "PORow").equals(poRow.trim())) {
                return line.getAsJsonObject();
            }
        }
        return null;
    }

    private static double open(JsonObject line) {
        return Store.qty(line, "RequestQty") - Store.qty(line, "Inqty");
    }

    private static boolean shipped(JsonObject order) {
        for (JsonElement line : order.getAsJsonArray("Lines")) {
            if (open(line.getAsJsonObject()) > 0) {
                return false;
            }
        }
        return true;
    }

    /** Code "0" for a known return order, "1" for an unknown one. */
    public static String CheckPOCode(Store store, Map<String, String> params) {
        return order(store, params.get("POCode")) == null
                ? Store.reply("1", "采购退货单不存在!") : Store.reply("0", "");
    }

    /** Plain "1" when every line of the order is returned already, else "0". */
    public static String isexsistForPOStockReturn(Store store, Map<String, String> params) {
        JsonObject order = order(store, params.get("VouchCode"));
        return order != null && shipped(order) ? "1" : "0";
    }

    /** The order's lines as the app's PoStockReturnData, with the item's name, spec and unit. */
    public static String GetPOReturnData(Store store, Map<String, String> params) {
        JsonObject order = order(store, params.get("POCode"));
        if (order == null) {
            throw new IllegalArgumentException("采购退货单不存在:" + params.get("POCode"));
        }
        JsonArray rows = new JsonArray();
        for (JsonElement each : order.getAsJsonArray("Lines")) {
            JsonObject line = each.getAsJsonObject();
            JsonObject item = store.item(Store.str(line, "InvCode"));
            JsonObject row = new JsonObject();
            row.addProperty("PORow", Store.str(line, "PORow"));
            row.addProperty("INVCODE", Store.str(line, "InvCode"));
            row.addProperty("INVNAME", item == null ? "" : Store.str(item, "InvName"));
            row.addProperty("INVSTD", item == null ? "" : Store.str(item, "InvStd"));
            row.addProperty("RequestQty", Store.str(line, "RequestQty"));
            row.addProperty("Inqty", Store.str(line, "Inqty").isEmpty() ? "0" : Store.str(line, "Inqty"));
            row.addProperty("CurrentQty", "0");
            row.addProperty("INVUOM", item == null ? "" : Store.str(item, "InvUom"));
            row.addProperty("ORDERNO", Store.str(line, "OrderNo"));
            row.addProperty("cBatch", Store.str(line, "Batch"));
            row.addProperty("WHCode", Store.str(line, "WHCode"));
            rows.add(row);
        }
        return Store.json(rows);
    }

    /**
     * Ships lots back against the order's lines: the k-th entry of the three lists returns that
     * quantity of that lot on that line. All entries are checked before anything changes.
     */
    public static String storageReturn(Store store, Map<String, String> params) {
        JsonObject order = order(store, params.get("POCode"));
        if (order == null) {
            return Store.reply("1", "采购退货单不存在!");
        }
        String[] rows = Store.list(params.get("BarCodeRowList"));
        String[] lotNos = Store.list(params.get("BarCodeList"));
        String[] qtys = Store.list(params.get("BarCodeQtyList"));
        if (rows.length == 0 || rows.length != lotNos.length || rows.length != qtys.length) {
            return Store.reply("1", "没有可提交的退货数量!");
        }
        Map<JsonObject, Double> perLine = new HashMap<>();
        Map<JsonObject, Double> perLot = new HashMap<>();
        for (int k = 0; k < rows.length; k++) {
            JsonObject line = line(order, rows[k]);
            JsonObject lot = store.lot(lotNos[k]);
            double qty = Store.parse(qtys[k]);
            if (line == null) {
                return Store.reply("1", "退货单没有第" + rows[k] + "行!");
            }
            if (lot == null || !CommonMethods.inStock(lot)) {
                return Store.reply("1", "条码" + lotNos[k] + "没有库存!");
            }
            for (String key : new String[]{"InvCode", "OrderNo", "Batch", "WHCode"}) {
                if (!Store.str(lot, key).equalsIgnoreCase(Store.str(line, key))) {
                    return Store.reply("1", "条码" + lotNos[k] + "与退货单第" + rows[k] + "行不符!");
                }
            }
            if (qty <= 0) {
                return Store.reply("1", "退货数量必须大于零!");
            }
            perLine.merge(line, qty, Double::sum);
            perLot.merge(lot, qty, Double::sum);
            if (perLine.get(line) > open(line) + 1e-9) {
                return Store.reply("1", "第" + rows[k] + "行退货数量超出应退数量!");
            }
            if (perLot.get(lot) > Store.qty(lot, "LotQty") + 1e-9) {
                return Store.reply("1", "条码" + lotNos[k] + "退货数量超出库存!");
            }
        }
        JsonArray recordLines = new JsonArray();
        for (int k = 0; k < rows.length; k++) {
            JsonObject line = line(order, rows[k]);
            JsonObject lot = store.lot(lotNos[k]);
            double qty = Store.parse(qtys[k]);
            Store.setQty(lot, "LotQty", Store.qty(lot, "LotQty") - qty);
            Store.setQty(line, "Inqty", Store.qty(line, "Inqty") + qty);
            JsonObject recordLine = new JsonObject();
            recordLine.addProperty("PORow", Store.str(line, "PORow"));
            recordLine.addProperty("LotNo", Store.str(lot, "LotNo"));
            Store.setQty(recordLine, "Qty", qty);
            recordLines.add(recordLine);
        }
        JsonObject record = new JsonObject();
        record.addProperty("DocNo", store.nextNumber("TH", "poReturnRecords"));
        record.addProperty("POCode", Store.str(order, "DocNo"));
        record.addProperty("Type", params.getOrDefault("Type", ""));
        record.addProperty("UserCode", params.getOrDefault("userCode", ""));
        record.add("Lines", recordLines);
        store.add("poReturnRecords", record);
        return Store.reply("0", shipped(order) ? "整单退货成功" : "退货成功");
    }
}
