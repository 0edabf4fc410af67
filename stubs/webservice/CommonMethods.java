// Part of the web service stand-in (see PdaService): the methods that several screens share,
// the trace query's GetSearchData, the bin check and the FIFO check.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

public class CommonMethods {

    /** Lots in stock are in a bin with a quantity left. */
    static boolean inStock(JsonObject lot) {
        return "stock".equals(Store.str(lot, "State")) && Store.qty(lot, "LotQty") > 0;
    }

    /** The stock rows of a lot barcode, or of every lot in a bin; an unknown code is refused. */
    public static String GetSearchData(Store store, Map<String, String> params) {
        String code = params.get("BarCode");
        JsonArray rows = new JsonArray();
        JsonObject lot = store.lot(code);
        if (lot != null) {
            rows.add(searchRow(store, lot));
        } else if (store.bin(code) != null) {
            for (JsonObject each : store.table("lots")) {
                if (inStock(each) && Store.str(each, "BinCode").equalsIgnoreCase(code.trim())) {
                    rows.add(searchRow(store, each));
                }
            }
        } else {
            throw new IllegalArgumentException("条码或库位不存在:" + code);
        }
        return Store.json(rows);
    }

    private static JsonObject searchRow(Store store, JsonObject lot) {
        JsonObject item = store.item(Store.str(lot, "InvCode"));
        JsonObject row = new JsonObject();
        row.addProperty("物料条码", Store.str(lot, "LotNo"));
        row.addProperty("库存数量", inStock(lot) ? Store.str(lot, "LotQty") : "0");
        row.addProperty("物料编码", Store.str(lot, "InvCode"));
        row.addProperty("物料名称", item == null ? "" : Store.str(item, "InvName"));
        row.addProperty("规格型号", item == null ? "" : Store.str(item, "InvStd"));
        row.addProperty("供应商名称", Store.str(lot, "VendorName"));
        row.addProperty("存货代码", item == null ? "" : Store.str(item, "StockCode"));
        row.addProperty("描述1", item == null ? "" : Store.str(item, "Desc1"));
        row.addProperty("描述2", item == null ? "" : Store.str(item, "Desc2"));
        row.addProperty("库位代码", Store.str(lot, "BinCode"));
        row.addProperty("项目号", Store.str(lot, "OrderNo"));
        row.addProperty("批号", Store.str(lot, "Batch"));
        return row;
    }

    /** Code "0" with the bin's warehouse in Data, or "1" for an unknown bin. */
    public static String CheckStackCode(Store store, Map<String, String> params) {
        JsonObject bin = store.bin(params.get("StackCode"));
        return bin == null ? Store.reply("1", "库位不存在!") : Store.reply("0", "", Store.str(bin, "WHCode"));
    }

    /**
     * FIFO: "1" when no lot of the same item in stock was received before this one, else "2" (a
     * warning), or "3" where the item enforces FIFO.
     */
    public static String CanOut(Store store, Map<String, String> params) {
        JsonObject lot = store.lot(params.get("LotNO"));
        if (lot == null) {
            return "1";
        }
        for (JsonObject other : store.table("lots")) {
            if (other != lot && inStock(other) && Store.str(other, "InvCode").equalsIgnoreCase(Store.str(lot, "InvCode"))
                    && Store.str(other, "ReceiveDate").compareTo(Store.str(lot, "ReceiveDate")) < 0) {
                JsonObject item = store.item(Store.str(lot, "InvCode"));
                return item != null && item.has("FIFO") && item.get("FIFO").getAsBoolean() ? "3" : "2";
            }
        }
        return "1";
    }

    /** A lot for issuing out of stock: its LotDetail with the quantity in stock, or [{}] if unknown. */
    public static String CheckLotnoForReturn(Store store, Map<String, String> params) {
        JsonObject lot = store.lot(params.get("BarCode"));
        if (lot == null) {
            return "[{}]";
        }
        JsonObject detail = store.lotDetail(lot);
        if (!inStock(lot)) {
            detail.addProperty("LotQty", 0);
        }
        JsonArray rows = new JsonArray();
        rows.add(detail);
        return Store.json(rows);
    }
}
