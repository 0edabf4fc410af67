// Part of the web service stand-in (see PdaService): the methods of 到货确认 (POArriveConfirmActivity) and 采购上架 (POStockINActivity).
// Arrival notes are the table "asns": {"ASNNo", "VendorName", "WHCode", "PoType", "State" "open" or
// "confirmed", "ArriveNo", "Lines": [{"STLine", "InvCode", "PlanQty", "LotNo", "ReceiveQty"}]}, each
// line carrying one supplier lot. Lot states this adds: "arrived" (on an open note, not yet received),
// "received" (confirmed on arrival, not yet put away, in the note's warehouse and in no bin) and
// "refused" (its line was received with quantity 0). Records: "arrivals" (DocNo "DH…") of each
// confirmed note and "stockIns" (DocNo "SI…") of each put-away.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PurchaseMethods {

    private static JsonObject asn(Store store, String asnNo) {
        return store.find("asns", "ASNNo", asnNo);
    }

    private static JsonObject line(JsonObject asn, String stLine) {
        for (JsonElement each : asn.getAsJsonArray("Lines")) {
            if (Store.str(each.getAsJsonObject(), "STLine").equals(stLine.trim())) {
                return each.getAsJsonObject();
            }
        }
        return null;
    }

    /** Code "0" for an open arrival note; "1" for an unknown or already confirmed one. */
    public static String CheckASNNo(Store store, Map<String, String> params) {
        JsonObject asn = asn(store, params.get("BarCode"));
        if (asn == null) {
            return Store.reply("1", "到货单不存在:" + params.get("BarCode"));
        }
        if (!"open".equals(Store.str(asn, "State"))) {
            return Store.reply("1", "到货单已确认,到货单号:" + Store.str(asn, "ArriveNo"));
        }
        return Store.reply("0", "");
    }

    /** The note's lines, the received quantity "0" until the note is confirmed; [] for an unknown note. */
    public static String GetASNData(Store store, Map<String, String> params) {
        JsonArray rows = new JsonArray();
        JsonObject asn = asn(store, params.get("BarCode"));
        if (asn != null) {
            for (JsonElement each : asn.getAsJsonArray("Lines")) {
                JsonObject line = each.getAsJsonObject();
                JsonObject item = store.item(Store.str(line, "InvCode"));
                JsonObject row = new JsonObject();
                row.addProperty("STLine", Store.str(line, "STLine"));
                row.addProperty("INVCODE", Store.str(line, "InvCode"));
                row.addProperty("INVName", item == null ? "" : Store.str(item, "InvName"));
                row.addProperty("INVSTD", item == null ? "" : Store.str(item, "InvStd"));
                row.addProperty("PlanQTY", Store.str(line, "PlanQty"));
                row.addProperty("ReceiveQTY", line.has("ReceiveQty") ? Store.str(line, "ReceiveQty") : "0");
                rows.add(row);
            }
        }
        return Store.json(rows);
    }

    /**
     * Confirms the whole note: every line once, its item as on the note, 0 ≤ quantity ≤ planned.
     * Records the quantities and an arrival document (its number in Msg); each line's lot becomes
     * received with the quantity received, in the note's warehouse.
     */
    public static String ASNConfirm(Store store, Map<String, String> params) {
        JsonObject asn = asn(store, params.get("POCode"));
        if (asn == null) {
            return Store.reply("1", "到货单不存在:" + params.get("POCode"));
        }
        if (!"open".equals(Store.str(asn, "State"))) {
            return Store.reply("1", "到货单已确认,请勿重复提交!");
        }
        String[] rows = Store.list(params.get("PoRowList"));
        String[] qtys = Store.list(params.get("PoRowQtyList"));
        String[] invs = Store.list(params.get("InvCodeList"));
        if (rows.length != asn.getAsJsonArray("Lines").size() || qtys.length != rows.length || invs.length != rows.length) {
            return Store.reply("1", "提交的行与到货单的行不符!");
        }
        double[] received = new double[rows.length];
        Set<String> seen = new HashSet<>();
        for (int k = 0; k < rows.length; k++) {
            JsonObject line = line(asn, rows[k]);
            if (line == null || !seen.add(rows[k].trim())) {
                return Store.reply("1", "到货单没有行号或行号重复:" + rows[k]);
            }
            if (!Store.str(line, "InvCode").equalsIgnoreCase(invs[k].trim())) {
                return Store.reply("1", "行" + rows[k] + "物料不符:" + invs[k]);
            }
            try {
                received[k] = Store.parse(qtys[k]);
            } catch (NumberFormatException e) {
                return Store.reply("1", "行" + rows[k] + "数量无效:" + qtys[k]);
            }
            if (!(received[k] >= 0 && received[k] <= Store.qty(line, "PlanQty"))) {
                return Store.reply("1", "行" + rows[k] + "实收数量须在0与应收数量之间:" + qtys[k]);
            }
        }
        String docNo = store.nextNumber("DH", "arrivals");
        JsonArray docLines = new JsonArray();
        for (int k = 0; k < rows.length; k++) {
            JsonObject line = line(asn, rows[k]);
            Store.setQty(line, "ReceiveQty", received[k]);
            JsonObject lot = store.lot(Store.str(line, "LotNo"));
            if (lot != null) {
                lot.addProperty("State", received[k] > 0 ? "received" : "refused");
                Store.setQty(lot, "LotQty", received[k]);
                lot.addProperty("WHCode", Store.str(asn, "WHCode"));
                lot.addProperty("BinCode", "");
                lot.addProperty("PoType", Store.str(asn, "PoType"));
                lot.addProperty("ReceiveDate", LocalDate.now().toString());
            }
            JsonObject docLine = new JsonObject();
            docLine.addProperty("STLine", Store.str(line, "STLine"));
            docLine.addProperty("InvCode", Store.str(line, "InvCode"));
            docLine.addProperty("LotNo", Store.str(line, "LotNo"));
            Store.setQty(docLine, "Qty", received[k]);
            docLines.add(docLine);
        }
        asn.addProperty("State", "confirmed");
        asn.addProperty("ArriveNo", docNo);
        JsonObject doc = new JsonObject();
        doc.addProperty("DocNo", docNo);
        doc.addProperty("ASNNo", Store.str(asn, "ASNNo"));
        doc.addProperty("UserCode", params.getOrDefault("userCode", ""));
        doc.addProperty("Type", params.getOrDefault("Type", ""));
        doc.add("Lines", docLines);
        store.add("arrivals", doc);
        return Store.reply("0", docNo);
    }

    /** Why a lot cannot be put away, or null for a received lot not yet put away. */
    private static String notForStockIn(JsonObject lot, String lotNo) {
        if (lot == null) {
            return "条码不存在:" + lotNo;
        }
        switch (Store.str(lot, "State")) {
            case "received":
                return null;
            case "stock":
                return "条码已入库:" + lotNo;
            case "arrived":
                return "条码尚未到货确认:" + lotNo;
            default:
                return "条码不能上架:" + lotNo;
        }
    }

    /** Code "0" for a received lot not yet put away, "1" with the reason otherwise. */
    public static String CheckLotNoForStockIn(Store store, Map<String, String> params) {
        String lotNo = params.get("BarCode");
        String reason = notForStockIn(store.lot(lotNo), lotNo);
        return reason == null ? Store.reply("0", "") : Store.reply("1", reason);
    }

    /** The lot as the put-away table's row; [] for an unknown lot. */
    public static String GetLotDataForPO(Store store, Map<String, String> params) {
        JsonArray rows = new JsonArray();
        JsonObject lot = store.lot(params.get("BarCode"));
        if (lot != null) {
            JsonObject item = store.item(Store.str(lot, "InvCode"));
            JsonObject row = new JsonObject();
            row.addProperty("WHCode", Store.str(lot, "WHCode"));
            row.addProperty("Stack", Store.str(lot, "BinCode"));
            row.addProperty("LotNO", Store.str(lot, "LotNo"));
            row.addProperty("ItemCODE", Store.str(lot, "InvCode"));
            row.addProperty("INVNAME", item == null ? "" : Store.str(item, "InvName"));
            row.addProperty("INVSTD", item == null ? "" : Store.str(item, "InvStd"));
            row.addProperty("LOTQTY", Store.str(lot, "LotQty"));
            row.addProperty("INVUOM", item == null ? "" : Store.str(item, "InvUom"));
            row.addProperty("POType", Store.str(lot, "PoType"));
            rows.add(row);
        }
        return Store.json(rows);
    }

    /**
     * Puts each lot of barStr into the bin at the same place of stack, in that bin's warehouse, and
     * records the put-away; refuses the whole batch if any pair is wrong.
     */
    public static String storageIN(Store store, Map<String, String> params) {
        String[] lotNos = Store.list(params.get("barStr"));
        String[] bins = Store.list(params.get("stack"));
        if (lotNos.length == 0 || lotNos.length != bins.length) {
            return Store.reply("1", lotNos.length == 0 ? "没有要入库的条码!" : "条码与库位的数目不符!");
        }
        Set<String> seen = new HashSet<>();
        for (int k = 0; k < lotNos.length; k++) {
            if (store.bin(bins[k]) == null) {
                return Store.reply("1", "库位不存在:" + bins[k]);
            }
            String reason = notForStockIn(store.lot(lotNos[k]), lotNos[k]);
            if (reason == null && !seen.add(lotNos[k].trim().toUpperCase())) {
                reason = "条码重复:" + lotNos[k];
            }
            if (reason != null) {
                return Store.reply("1", reason);
            }
        }
        String docNo = store.nextNumber("SI", "stockIns");
        JsonArray docLines = new JsonArray();
        for (int k = 0; k < lotNos.length; k++) {
            JsonObject lot = store.lot(lotNos[k]);
            JsonObject bin = store.bin(bins[k]);
            lot.addProperty("State", "stock");
            lot.addProperty("BinCode", Store.str(bin, "BinCode"));
            lot.addProperty("WHCode", Store.str(bin, "WHCode"));
            JsonObject docLine = new JsonObject();
            docLine.addProperty("LotNo", Store.str(lot, "LotNo"));
            docLine.addProperty("InvCode", Store.str(lot, "InvCode"));
            docLine.addProperty("BinCode", Store.str(bin, "BinCode"));
            docLine.addProperty("WHCode", Store.str(bin, "WHCode"));
            Store.setQty(docLine, "Qty", Store.qty(lot, "LotQty"));
            docLines.add(docLine);
        }
        JsonObject doc = new JsonObject();
        doc.addProperty("DocNo", docNo);
        doc.addProperty("Type", params.getOrDefault("Type", ""));
        doc.addProperty("PoType", params.getOrDefault("PoType", ""));
        doc.addProperty("UserCode", params.getOrDefault("userCode", ""));
        doc.add("Lines", docLines);
        store.add("stockIns", doc);
        return Store.reply("0", docNo);
    }
}
