// Part of the web service stand-in (see PdaService): the methods of 其他入库 (OtherINActivity) and 移库扫描 (OPTransferActivity).
// Lot State "new": a labelled lot that has never been received (no bin yet); 其他入库 takes it into
// stock in a bin. Records: table "otherIns" (one per 其他入库 submit), "stackTransfers" (one per 移库).
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OtherMethods {

    /** Code "0" for a lot that may be received by 其他入库 (a new lot), else "1" with the reason. */
    public static String CheckLotNoForOtherIN(Store store, Map<String, String> params) {
        JsonObject lot = store.lot(params.get("BarCode"));
        if (lot == null) {
            return Store.reply("1", "条码不存在!");
        }
        String refusal = notNew(lot);
        return refusal == null ? Store.reply("0", "") : Store.reply("1", refusal + "!");
    }

    /** Why a lot can't be received by 其他入库, or null for a new lot. */
    private static String notNew(JsonObject lot) {
        if ("new".equals(Store.str(lot, "State"))) {
            return null;
        }
        return "stock".equals(Store.str(lot, "State")) ? "条码已入库" : "条码状态不允许其他入库";
    }

    /** The lot as an array of one LotDetail; an unknown barcode is refused. */
    public static String GetLotDataForOtherIN(Store store, Map<String, String> params) {
        JsonObject lot = store.lot(params.get("BarCode"));
        if (lot == null) {
            throw new IllegalArgumentException("条码不存在:" + params.get("BarCode"));
        }
        JsonArray rows = new JsonArray();
        rows.add(store.lotDetail(lot));
        return Store.json(rows);
    }

    /** Puts each new lot i of BarCodeList into stock in bin i of BinCodeList, all or none, and records it. */
    public static String OtherIN(Store store, Map<String, String> params) {
        String[] lotNos = Store.list(params.get("BarCodeList"));
        String[] binCodes = Store.list(params.get("BinCodeList"));
        if (lotNos.length == 0) {
            return Store.reply("1", "请先扫描条码!");
        }
        if (binCodes.length != lotNos.length) {
            return Store.reply("1", "条码与库位的个数不符!");
        }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < lotNos.length; i++) {
            JsonObject lot = store.lot(lotNos[i]);
            if (lot == null || !seen.add(Store.str(lot, "LotNo"))) {
                return Store.reply("1", "条码不存在或重复:" + lotNos[i]);
            }
            if (notNew(lot) != null) {
                return Store.reply("1", notNew(lot) + ":" + lotNos[i]);
            }
            if (store.bin(binCodes[i]) == null) {
                return Store.reply("1", "库位不存在:" + binCodes[i]);
            }
        }
        JsonObject record = record(store, params, "QTRK", "otherIns");
        for (int i = 0; i < lotNos.length; i++) {
            JsonObject lot = store.lot(lotNos[i]);
            JsonObject bin = store.bin(binCodes[i]);
            lot.addProperty("BinCode", Store.str(bin, "BinCode"));
            lot.addProperty("WHCode", Store.str(bin, "WHCode"));
            lot.addProperty("ReceiveDate", LocalDate.now().toString());
            lot.addProperty("State", "stock");
            JsonObject line = new JsonObject();
            line.addProperty("LotNo", Store.str(lot, "LotNo"));
            line.addProperty("BinCode", Store.str(bin, "BinCode"));
            line.addProperty("WHCode", Store.str(bin, "WHCode"));
            line.addProperty("Qty", Store.qty(lot, "LotQty"));
            record.getAsJsonArray("Lines").add(line);
        }
        store.add("otherIns", record);
        return Store.reply("0", "", Store.str(record, "DocNo"));
    }

    /** A lot in stock as an array of one LotDetail, [{}] for an unknown barcode; a lot not in stock is refused. */
    public static String CheckLotnoForStackTrans(Store store, Map<String, String> params) {
        JsonObject lot = store.lot(params.get("BarCode"));
        if (lot == null) {
            return "[{}]";
        }
        if (!CommonMethods.inStock(lot)) {
            throw new IllegalArgumentException("条码不在库存中:" + Store.str(lot, "LotNo"));
        }
        JsonArray rows = new JsonArray();
        rows.add(store.lotDetail(lot));
        return Store.json(rows);
    }

    /**
     * Moves each whole lot i of BarCodeList from bin i of OldBinCodeList to bin i of NewBinCodeList,
     * all or none, and records it. Each lot must stand in stock in its old bin with quantity i.
     */
    public static String StackTransfer(Store store, Map<String, String> params) {
        String[] oldBins = Store.list(params.get("OldBinCodeList"));
        String[] newBins = Store.list(params.get("NewBinCodeList"));
        String[] lotNos = Store.list(params.get("BarCodeList"));
        String[] qtys = Store.list(params.get("BarCodeQtyList"));
        if (lotNos.length == 0) {
            return Store.reply("1", "请先扫描条码!");
        }
        if (oldBins.length != lotNos.length || newBins.length != lotNos.length || qtys.length != lotNos.length) {
            return Store.reply("1", "条码、库位与数量的个数不符!");
        }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < lotNos.length; i++) {
            JsonObject lot = store.lot(lotNos[i]);
            if (lot == null || !seen.add(Store.str(lot, "LotNo"))) {
                return Store.reply("1", "条码不存在或重复:" + lotNos[i]);
            }
            if (!CommonMethods.inStock(lot) || !Store.str(lot, "BinCode").equalsIgnoreCase(oldBins[i].trim())) {
                return Store.reply("1", "条码" + lotNos[i] + "不在库位" + oldBins[i] + "中!");
            }
            if (Store.parse(qtys[i]) != Store.qty(lot, "LotQty")) {
                return Store.reply("1", "条码" + lotNos[i] + "的数量" + qtys[i] + "与库存数量不符!");
            }
            JsonObject bin = store.bin(newBins[i]);
            if (bin == null || Store.str(bin, "BinCode").equalsIgnoreCase(Store.str(lot, "BinCode"))) {
                return Store.reply("1", "目标库位不存在或与原库位相同:" + newBins[i]);
            }
        }
        JsonObject record = record(store, params, "YK", "stackTransfers");
        for (int i = 0; i < lotNos.length; i++) {
            JsonObject lot = store.lot(lotNos[i]);
            JsonObject bin = store.bin(newBins[i]);
            JsonObject line = new JsonObject();
            line.addProperty("LotNo", Store.str(lot, "LotNo"));
            line.addProperty("OldBinCode", Store.str(lot, "BinCode"));
            line.addProperty("NewBinCode", Store.str(bin, "BinCode"));
            line.addProperty("Qty", Store.qty(lot, "LotQty"));
            record.getAsJsonArray("Lines").add(line);
            lot.addProperty("BinCode", Store.str(bin, "BinCode"));
            lot.addProperty("WHCode", Store.str(bin, "WHCode"));
        }
        store.add("stackTransfers", record);
        return Store.reply("0", "", Store.str(record, "DocNo"));
    }

    /** A new record of a submit: its number, type, user and work point, and no lines yet. */
    private static JsonObject record(Store store, Map<String, String> params, String prefix, String table) {
        JsonObject record = new JsonObject();
        record.addProperty("DocNo", store.nextNumber(prefix, table));
        record.addProperty("Type", params.get("Type"));
        record.addProperty("UserCode", params.get("userCode"));
        record.addProperty("UserName", params.get("userName"));
        record.addProperty("WorkPoint", params.get("workPoint"));
        record.add("Lines", new JsonArray());
        return record;
    }
}
