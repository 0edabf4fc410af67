// Part of the web service stand-in (see PdaService): the methods of 一步调入, 两步调出 and 两步调入 (INVTransActivity, INVTransOutActivity, INVTransInActivity).
//
// Transfer orders are rows of table "transfers": {"TransferNo", "Lines": [{"TransferLine" (from 1),
// "InvCode", "OrderNo", "Batch", "FromWHCode", "ToWHCode", "PlanQty", "OutQty" (left the source
// warehouse), "InQty" (arrived in the target warehouse)}]}. A one-step move raises both OutQty and
// InQty; 两步调出 raises OutQty, 两步调入 InQty.
// Lots shipped out by 两步调出 are in transit on the order: the lot gets "TransNo", "TransLine" and
// "TransitQty" (the quantity on the way) and keeps its stock at the source, if any, in LotQty; a lot
// with nothing left at the source has State "transit". A lot received (or moved) only in part gets
// a second row of the same LotNo at its new place; look-ups by number find the first row.
// Every lot moved is recorded in table "transferRecords".
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferMethods {

    /** 一步调入: an order with quantity still to move. */
    public static String CheckTransferNo(Store store, Map<String, String> params) {
        return check(store, params.get("TransferNo"), "OutQty");
    }

    /** 两步调出 and 两步调入 (the same call): an order not yet wholly received. */
    public static String CheckTransferNoOut(Store store, Map<String, String> params) {
        return check(store, params.get("TransferNo"), "InQty");
    }

    private static String check(Store store, String transferNo, String doneKey) {
        JsonObject order = store.find("transfers", "TransferNo", transferNo);
        if (order == null) {
            return Store.reply("1", "调拨单不存在:" + transferNo);
        }
        for (JsonObject line : lines(order)) {
            if (Store.qty(line, doneKey) < Store.qty(line, "PlanQty")) {
                return Store.reply("0", "");
            }
        }
        return Store.reply("1", "调拨单已完成:" + transferNo);
    }

    /** 一步调入's lines: already moved is what has left the source. */
    public static String GetTransferData(Store store, Map<String, String> params) {
        return lineData(store, params.get("TransferNo"), "PlanQty", "OutQty");
    }

    /** 两步调出's lines: already shipped out. */
    public static String GetTransferDataOut(Store store, Map<String, String> params) {
        return lineData(store, params.get("TransferNo"), "PlanQty", "OutQty");
    }

    /** 两步调入's lines: what was shipped out is the plan to receive, what arrived is done. */
    public static String GetTransferDataIn(Store store, Map<String, String> params) {
        return lineData(store, params.get("TransferNo"), "OutQty", "InQty");
    }

    private static String lineData(Store store, String transferNo, String planKey, String hasKey) {
        JsonArray rows = new JsonArray();
        for (JsonObject line : lines(order(store, transferNo))) {
            JsonObject item = store.item(Store.str(line, "InvCode"));
            JsonObject row = new JsonObject();
            for (String key : new String[]{"TransferLine", "FromWHCode", "ToWHCode", "InvCode", "OrderNo", "Batch"}) {
                row.addProperty(key, Store.str(line, key));
            }
            for (String key : new String[]{"InvName", "InvStd", "InvUom"}) {
                row.addProperty(key, item == null ? "" : Store.str(item, key));
            }
            row.addProperty("PlanQty", Store.str(line, planKey));
            row.addProperty("HasQty", Store.str(line, hasKey));
            row.addProperty("CurrentQty", "0");
            rows.add(row);
        }
        return Store.json(rows);
    }

    /** 一步调入: a lot in stock, as it is, or [{}] if unknown. */
    public static String CheckLotnoForTrans(Store store, Map<String, String> params) {
        JsonObject lot = store.lot(params.get("BarCode"));
        if (lot == null) {
            return "[{}]";
        }
        if (!CommonMethods.inStock(lot)) {
            throw new IllegalArgumentException("条码不在库:" + Store.str(lot, "LotNo"));
        }
        JsonArray rows = new JsonArray();
        rows.add(store.lotDetail(lot));
        return Store.json(rows);
    }

    /** 两步调入: a lot in transit on the order, with the quantity on the way, or [{}] if unknown. */
    public static String CheckLotnoForTransIn(Store store, Map<String, String> params) {
        JsonObject lot = store.lot(params.get("BarCode"));
        if (lot == null) {
            return "[{}]";
        }
        String transferNo = params.get("TransNO");
        if (!inTransit(lot, transferNo)) {
            throw new IllegalArgumentException("条码不在调拨单" + transferNo + "的在途中:" + Store.str(lot, "LotNo"));
        }
        JsonObject line = line(order(store, transferNo), Store.str(lot, "TransLine"));
        JsonObject detail = store.lotDetail(lot);
        detail.addProperty("WHCode", Store.str(line, "FromWHCode"));
        detail.addProperty("BinCode", "");
        detail.addProperty("LotQty", Store.qty(lot, "TransitQty"));
        JsonArray rows = new JsonArray();
        rows.add(detail);
        return Store.json(rows);
    }

    /** 两步调出: ships each lot's quantity out of the source warehouse into transit on the order. */
    public static String WareHouseTransOut(Store store, Map<String, String> params) {
        String transferNo = params.get("POCode");
        JsonObject order = store.find("transfers", "TransferNo", transferNo);
        String[] rows = Store.list(params.get("BarCodeRowList"));
        String[] lotNos = Store.list(params.get("BarCodeList"));
        String[] qtys = Store.list(params.get("BarCodeQtyList"));
        String error = checkLines(order, transferNo, params, rows, lotNos, qtys);
        for (int k = 0; error == null && k < lotNos.length; k++) {
            JsonObject lot = store.lot(lotNos[k]);
            JsonObject line = line(order, rows[k]);
            if (lot == null || !CommonMethods.inStock(lot)) {
                error = "条码不在库:" + lotNos[k];
            } else if (!fromLine(lot, line)) {
                error = "条码的物料或仓库与调拨单第" + rows[k] + "行不符:" + lotNos[k];
            } else if (Store.parse(qtys[k]) > Store.qty(lot, "LotQty")) {
                error = "调出数量超出条码库存:" + lotNos[k];
            } else if (Store.qty(lot, "TransitQty") > 0 && !inTransit(lot, transferNo)) {
                error = "条码已在其他调拨单在途:" + lotNos[k];
            }
        }
        if (error == null) {
            error = overPlan(order, sums(rows, qtys));
        }
        if (error != null) {
            return Store.reply("1", error);
        }
        for (int k = 0; k < lotNos.length; k++) {
            JsonObject lot = store.lot(lotNos[k]);
            double qty = Store.parse(qtys[k]);
            record(store, transferNo, rows[k], lot, qty, "调出", Store.str(lot, "BinCode"), "", "");
            Store.setQty(lot, "LotQty", Store.qty(lot, "LotQty") - qty);
            Store.setQty(lot, "TransitQty", Store.qty(lot, "TransitQty") + qty);
            lot.addProperty("TransNo", Store.str(order, "TransferNo"));
            lot.addProperty("TransLine", rows[k]);
            if (Store.qty(lot, "LotQty") <= 0) {
                lot.addProperty("State", "transit");
                lot.addProperty("BinCode", "");
            }
            add(line(order, rows[k]), "OutQty", qty);
        }
        return Store.reply("0", "调拨成功");
    }

    /**
     * 一步调入 and 两步调入 (the same call): a lot in transit on the order is received out of transit,
     * any other lot is moved from its place in the source warehouse; both into the bin given.
     */
    public static String WareHouseTransIn(Store store, Map<String, String> params) {
        String transferNo = params.get("POCode");
        JsonObject order = store.find("transfers", "TransferNo", transferNo);
        String[] rows = Store.list(params.get("BarCodeRowList"));
        String[] lotNos = Store.list(params.get("BarCodeList"));
        String[] qtys = Store.list(params.get("BarCodeQtyList"));
        String[] bins = Store.list(params.get("BinCodeList"));
        String error = checkLines(order, transferNo, params, rows, lotNos, qtys);
        Map<String, Double> moved = new HashMap<>();
        for (int k = 0; error == null && k < lotNos.length; k++) {
            JsonObject lot = store.lot(lotNos[k]);
            JsonObject line = line(order, rows[k]);
            JsonObject bin = k < bins.length ? store.bin(bins[k]) : null;
            boolean receipt = lot != null && inTransit(lot, transferNo);
            double qty = Store.parse(qtys[k]);
            if (lot == null || !receipt && !CommonMethods.inStock(lot)) {
                error = "条码不在库:" + lotNos[k];
            } else if (bin == null || !Store.str(bin, "WHCode").equalsIgnoreCase(Store.str(line, "ToWHCode"))) {
                error = "库位不在目标仓库:" + (k < bins.length ? bins[k] : "");
            } else if (!receipt && !fromLine(lot, line)) {
                error = "条码的物料或仓库与调拨单第" + rows[k] + "行不符:" + lotNos[k];
            } else if (qty > Store.qty(lot, receipt ? "TransitQty" : "LotQty")) {
                error = "调入数量超出条码数量:" + lotNos[k];
            } else if (!receipt) {
                moved.merge(rows[k], qty, Double::sum);
            }
        }
        if (error == null) {
            error = overPlan(order, moved);
        }
        if (error != null) {
            return Store.reply("1", error);
        }
        for (int k = 0; k < lotNos.length; k++) {
            JsonObject lot = store.lot(lotNos[k]);
            JsonObject line = line(order, rows[k]);
            JsonObject bin = store.bin(bins[k]);
            double qty = Store.parse(qtys[k]);
            boolean receipt = inTransit(lot, transferNo);
            record(store, transferNo, rows[k], lot, qty, receipt ? "调入" : "一步调拨",
                    receipt ? "" : Store.str(lot, "BinCode"), Store.str(bin, "WHCode"), Store.str(bin, "BinCode"));
            Store.setQty(lot, receipt ? "TransitQty" : "LotQty", Store.qty(lot, receipt ? "TransitQty" : "LotQty") - qty);
            place(store, lot, qty, Store.str(bin, "WHCode"), Store.str(bin, "BinCode"));
            add(line, "InQty", qty);
        }
        for (Map.Entry<String, Double> entry : moved.entrySet()) {
            add(line(order, entry.getKey()), "OutQty", entry.getValue());
        }
        return Store.reply("0", "调拨成功");
    }

    /** The order, its lines and lists must agree: every lot on a line of the order, the lines' sums as sent. */
    private static String checkLines(JsonObject order, String transferNo, Map<String, String> params,
                                     String[] rows, String[] lotNos, String[] qtys) {
        if (order == null) {
            return "调拨单不存在:" + transferNo;
        }
        if (lotNos.length == 0 || rows.length != lotNos.length || qtys.length != lotNos.length) {
            return "没有可调拨的条码!";
        }
        for (String row : rows) {
            if (line(order, row) == null) {
                return "调拨单没有第" + row + "行";
            }
        }
        Map<String, Double> sums = sums(rows, qtys);
        String[] poRows = Store.list(params.get("PORowList"));
        String[] poQtys = Store.list(params.get("POQtyList"));
        for (int j = 0; j < poRows.length; j++) {
            Double sum = sums.remove(poRows[j]);
            if (j >= poQtys.length || sum == null || Math.abs(sum - Store.parse(poQtys[j])) > 1e-6) {
                return "第" + poRows[j] + "行数量与条码数量不符";
            }
        }
        return sums.isEmpty() ? null : "第" + sums.keySet().iterator().next() + "行数量与条码数量不符";
    }

    /** The quantities per line. */
    private static Map<String, Double> sums(String[] rows, String[] qtys) {
        Map<String, Double> sums = new HashMap<>();
        for (int k = 0; k < rows.length; k++) {
            sums.merge(rows[k], Store.parse(qtys[k]), Double::sum);
        }
        return sums;
    }

    /** Refuses quantities per line that would take what has left the source past the plan. */
    private static String overPlan(JsonObject order, Map<String, Double> sums) {
        for (Map.Entry<String, Double> entry : sums.entrySet()) {
            JsonObject line = line(order, entry.getKey());
            if (Store.qty(line, "OutQty") + entry.getValue() > Store.qty(line, "PlanQty") + 1e-6) {
                return "第" + entry.getKey() + "行调拨数量超出计划数量";
            }
        }
        return null;
    }

    /** Puts qty of the lot in stock at the bin: the lot row itself if it has no stock left elsewhere. */
    private static void place(Store store, JsonObject lot, double qty, String whCode, String binCode) {
        boolean here = Store.str(lot, "WHCode").equalsIgnoreCase(whCode) && Store.str(lot, "BinCode").equalsIgnoreCase(binCode);
        if (here || Store.qty(lot, "LotQty") <= 0) {
            Store.setQty(lot, "LotQty", (here ? Store.qty(lot, "LotQty") : 0) + qty);
            lot.addProperty("WHCode", whCode);
            lot.addProperty("BinCode", binCode);
            lot.addProperty("State", "stock");
        } else {
            JsonObject part = lot.deepCopy();
            for (String key : new String[]{"TransNo", "TransLine", "TransitQty"}) {
                part.remove(key);
            }
            Store.setQty(part, "LotQty", qty);
            part.addProperty("WHCode", whCode);
            part.addProperty("BinCode", binCode);
            part.addProperty("State", "stock");
            store.add("lots", part);
        }
        if (Store.qty(lot, "TransitQty") <= 0) {
            lot.remove("TransNo");
            lot.remove("TransLine");
            lot.remove("TransitQty");
        }
    }

    private static void record(Store store, String transferNo, String row, JsonObject lot, double qty,
                               String step, String fromBin, String toWHCode, String toBin) {
        JsonObject record = new JsonObject();
        record.addProperty("TransferNo", transferNo.trim().toUpperCase());
        record.addProperty("TransferLine", row);
        record.addProperty("Step", step);
        record.addProperty("LotNo", Store.str(lot, "LotNo"));
        Store.setQty(record, "Qty", qty);
        record.addProperty("FromWHCode", Store.str(lot, "WHCode"));
        record.addProperty("FromBin", fromBin);
        record.addProperty("ToWHCode", toWHCode);
        record.addProperty("ToBin", toBin);
        store.add("transferRecords", record);
    }

    /** The lot is of the line's item and in its source warehouse. */
    private static boolean fromLine(JsonObject lot, JsonObject line) {
        return Store.str(lot, "InvCode").equalsIgnoreCase(Store.str(line, "InvCode"))
                && Store.str(lot, "WHCode").equalsIgnoreCase(Store.str(line, "FromWHCode"));
    }

    private static boolean inTransit(JsonObject lot, String transferNo) {
        return transferNo != null && Store.str(lot, "TransNo").equalsIgnoreCase(transferNo.trim())
                && Store.qty(lot, "TransitQty") > 0;
    }

    private static void add(JsonObject line, String key, double qty) {
        Store.setQty(line, key, Store.qty(line, key) + qty);
    }

    private static JsonObject order(Store store, String transferNo) {
        JsonObject order = store.find("transfers", "TransferNo", transferNo);
        if (order == null) {
            throw new IllegalArgumentException("调拨单不存在:" + transferNo);
        }
        return order;
    }

    private static List<JsonObject> lines(JsonObject order) {
        List<JsonObject> lines = new ArrayList<>();
        order.getAsJsonArray("Lines").forEach(line -> lines.add(line.getAsJsonObject()));
        return lines;
    }

    private static JsonObject line(JsonObject order, String transferLine) {
        for (JsonObject line : lines(order)) {
            if (Store.str(line, "TransferLine").equals(transferLine.trim())) {
                return line;
            }
        }
        return null;
    }
}
