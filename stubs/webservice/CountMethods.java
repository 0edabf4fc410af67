// Part of the web service stand-in (see PdaService): the methods of 盘点扫描 (ICSCheckInActivity).
// Count sheets are the table "counts": {"CheckNo", "WorkPoint", "WHCode" (the warehouse counted),
// "Type" ("adjust": a count corrects the lot's LotQty; "record": it is only recorded), "State"
// ("open" or "closed"), "Lines": [{"LotNo", "BookQty", "CheckQty", "UserCode", "UserName", "Time"}]}.
// A sheet covers the lots of its warehouse; a lot's book quantity is its LotQty while in stock, else 0.
// A lot already counted on a sheet is counted again only as a correction (EditType "修正").
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class CountMethods {

    /** The count sheet of the work point, or null. */
    private static JsonObject sheet(Store store, String checkNo, String workPoint) {
        JsonObject sheet = store.find("counts", "CheckNo", checkNo);
        return sheet != null && Store.str(sheet, "WorkPoint").equals(workPoint) ? sheet : null;
    }

    /** The open count sheet of the work point; a missing or closed one is refused. */
    private static JsonObject openSheet(Store store, String checkNo, String workPoint) {
        JsonObject sheet = sheet(store, checkNo, workPoint);
        if (sheet == null || !"open".equals(Store.str(sheet, "State"))) {
            throw new IllegalArgumentException("盘点单号不存在或已关闭:" + checkNo);
        }
        return sheet;
    }

    private static boolean inScope(JsonObject sheet, JsonObject lot) {
        return lot != null && Store.str(lot, "WHCode").equalsIgnoreCase(Store.str(sheet, "WHCode"));
    }

    private static String bookQty(JsonObject lot) {
        double qty = CommonMethods.inStock(lot) ? Store.qty(lot, "LotQty") : 0;
        return BigDecimal.valueOf(qty).stripTrailingZeros().toPlainString();
    }

    /** A lot as the screen's OpTransferData row. */
    private static JsonObject row(Store store, JsonObject lot) {
        JsonObject item = store.item(Store.str(lot, "InvCode"));
        JsonObject row = new JsonObject();
        row.addProperty("WHCode", Store.str(lot, "WHCode"));
        row.addProperty("BinCode", Store.str(lot, "BinCode"));
        row.addProperty("BarCode", Store.str(lot, "LotNo"));
        row.addProperty("InvCode", Store.str(lot, "InvCode"));
        for (String key : new String[]{"InvName", "InvStd", "InvUom"}) {
            row.addProperty(key, item == null ? "" : Store.str(item, key));
        }
        row.addProperty("LotQty", bookQty(lot));
        row.addProperty("CheckQty", "");
        row.addProperty("OrderNo", Store.str(lot, "OrderNo"));
        return row;
    }

    /** Code "0" for an open count sheet of the work point, else "1". */
    public static String CheckCheckNo(Store store, Map<String, String> params) {
        JsonObject sheet = sheet(store, params.get("CheckNo"), params.get("WorkPointCode"));
        if (sheet == null) {
            return Store.reply("1", "盘点单号不存在!");
        }
        return "open".equals(Store.str(sheet, "State")) ? Store.reply("0", "") : Store.reply("1", "盘点单已关闭!");
    }

    /** The lot's row with its book quantity, or [{}] for a lot unknown or outside the sheet's warehouse. */
    public static String CheckLotnoForCheck(Store store, Map<String, String> params) {
        JsonObject sheet = openSheet(store, params.get("CheckNo"), params.get("WorkPointCode"));
        JsonObject lot = store.lot(params.get("BarCode"));
        if (!inScope(sheet, lot)) {
            return "[{}]";
        }
        JsonArray rows = new JsonArray();
        rows.add(row(store, lot));
        return Store.json(rows);
    }

    public static String CheckCartonnoForCheck(Store store, Map<String, String> params) {
        return packed(store, params, "CartonNo");
    }

    public static String CheckPalletnoForCheck(Store store, Map<String, String> params) {
        return packed(store, params, "PalletNo");
    }

    /** The rows of the sheet's lots in stock in the carton or pallet (key), or [{}] if there are none. */
    private static String packed(Store store, Map<String, String> params, String key) {
        JsonObject sheet = openSheet(store, params.get("CheckNo"), params.get("WorkPointCode"));
        String code = params.get("BarCode").trim();
        JsonArray rows = new JsonArray();
        for (JsonObject lot : store.table("lots")) {
            if (inScope(sheet, lot) && CommonMethods.inStock(lot) && Store.str(lot, key).equalsIgnoreCase(code)) {
                rows.add(row(store, lot));
            }
        }
        return rows.isEmpty() ? "[{}]" : Store.json(rows);
    }

    private static JsonObject line(JsonArray lines, String lotNo) {
        for (int i = 0; i < lines.size(); i++) {
            JsonObject line = lines.get(i).getAsJsonObject();
            if (Store.str(line, "LotNo").equals(lotNo)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Records each lot's counted quantity on the sheet (with its book quantity, the user and the
     * time) and, on an "adjust" sheet, sets the lot's LotQty to it. Nothing changes unless every
     * line is accepted.
     */
    public static String CheckIn(Store store, Map<String, String> params) {
        JsonObject sheet = sheet(store, params.get("CheckNo"), params.get("workPoint"));
        if (sheet == null || !"open".equals(Store.str(sheet, "State"))) {
            return Store.reply("1", "盘点单号不存在或已关闭!");
        }
        String[] codes = Store.list(params.get("BarCodeList"));
        String[] qtys = Store.list(params.get("BarCodeQtyList"));
        if (codes.length == 0 || codes.length != qtys.length) {
            return Store.reply("1", "条码与数量不符!");
        }
        if (!sheet.has("Lines")) {
            sheet.add("Lines", new JsonArray());
        }
        JsonArray lines = sheet.getAsJsonArray("Lines");
        boolean correct = "修正".equals(params.get("EditType"));
        JsonObject[] lots = new JsonObject[codes.length];
        double[] counted = new double[codes.length];
        for (int i = 0; i < codes.length; i++) {
            lots[i] = store.lot(codes[i]);
            if (!inScope(sheet, lots[i])) {
                return Store.reply("1", "条码不在盘点范围:" + codes[i]);
            }
            try {
                counted[i] = Store.parse(qtys[i]);
            } catch (NumberFormatException e) {
                counted[i] = Double.NaN;
            }
            if (!(counted[i] >= 0)) {
                return Store.reply("1", "实盘数量有误:" + codes[i]);
            }
            if (!correct && line(lines, Store.str(lots[i], "LotNo")) != null) {
                return Store.reply("1", "条码已盘点,修正请勾选修正:" + codes[i]);
            }
        }
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        for (int i = 0; i < codes.length; i++) {
            JsonObject line = line(lines, Store.str(lots[i], "LotNo"));
            if (line == null) {
                line = new JsonObject();
                line.addProperty("LotNo", Store.str(lots[i], "LotNo"));
                Store.setQty(line, "BookQty", Store.parse(bookQty(lots[i])));
                lines.add(line);
            }
            Store.setQty(line, "CheckQty", counted[i]);
            line.addProperty("UserCode", params.get("userCode"));
            line.addProperty("UserName", params.get("userName"));
            line.addProperty("Time", time);
            if ("adjust".equals(Store.str(sheet, "Type"))) {
                Store.setQty(lots[i], "LotQty", counted[i]);
                if (counted[i] > 0) {
                    lots[i].addProperty("State", "stock");
                }
            }
        }
        return Store.reply("0", "盘点成功!");
    }
}
