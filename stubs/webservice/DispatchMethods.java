// Part of the web service stand-in (see PdaService): the methods of 销售发货 (DispatchListActivity).
// Sales orders are the table salesOrders: {"SOCode", "Lines": [{"VouchRow", "InvCode", "Quantity",
// "HasQuantity", "WHCode", "Batch", "OrderNo"}]}, HasQuantity being what is shipped so far. Lots ship
// from State "stock"; a lot shipped to its last piece keeps that State with LotQty 0. A lot packed in
// a carton or on a pallet names it in CartonNo or PalletNo. Each DispatchOut adds a record to
// dispatchRecords: {"DispatchNo", "SOCode", "UserCode", "UserName", "Type", "Lines": [{"VouchRow",
// "LotNo", "InvCode", "Qty"}]}.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class DispatchMethods {

    /** The order's lines as the app's DispatchListData, or [{}] for an unknown order. */
    public static String CheckSOCode(Store store, Map<String, String> params) {
        return IssueMethods.rows(store, store.find("salesOrders", "SOCode", params.get("SOCode")), "Batch");
    }

    /** Code "0" for a known lot, else "1" with a message. */
    public static String CheckLotNoForCartonIn(Store store, Map<String, String> params) {
        return store.lot(params.get("BarCode")) == null ? Store.reply("1", "条码不存在!") : Store.reply("0", "");
    }

    /** The lot with its stock (0 when all shipped), or [{}] if unknown or not received into stock. */
    public static String CheckLotnoForSO(Store store, Map<String, String> params) {
        JsonObject lot = store.lot(params.get("BarCode"));
        if (lot == null || !"stock".equals(Store.str(lot, "State"))) {
            return "[{}]";
        }
        JsonArray rows = new JsonArray();
        rows.add(store.lotDetail(lot));
        return Store.json(rows);
    }

    /** The carton's lots in stock; an unknown or empty carton is refused. */
    public static String GetLotDataForSOCarton(Store store, Map<String, String> params) {
        return packedLots(store, "CartonNo", params.get("BarCode"), "箱码不存在或无库存:");
    }

    /** The pallet's lots in stock, those in cartons on it too; an unknown or empty pallet is refused. */
    public static String GetLotDataForSOPallet(Store store, Map<String, String> params) {
        return packedLots(store, "PalletNo", params.get("BarCode"), "托盘码不存在或无库存:");
    }

    private static String packedLots(Store store, String key, String code, String unknown) {
        JsonArray rows = new JsonArray();
        for (JsonObject lot : store.table("lots")) {
            if (CommonMethods.inStock(lot) && Store.str(lot, key).equalsIgnoreCase(code.trim())) {
                rows.add(store.lotDetail(lot));
            }
        }
        if (rows.isEmpty()) {
            throw new IllegalArgumentException(unknown + code);
        }
        return Store.json(rows);
    }

    /** The carton's stock summed per material, project and batch (InvCode, OrderNo, Batch, LotQty). */
    public static String GetSumForSOCarton(Store store, Map<String, String> params) {
        Map<String, JsonObject> sums = new HashMap<>();
        JsonArray rows = new JsonArray();
        for (JsonObject lot : store.table("lots")) {
            if (CommonMethods.inStock(lot) && Store.str(lot, "CartonNo").equalsIgnoreCase(params.get("BarCode").trim())) {
                String key = Store.str(lot, "InvCode") + "|" + Store.str(lot, "OrderNo") + "|" + Store.str(lot, "Batch");
                JsonObject sum = sums.get(key);
                if (sum == null) {
                    sum = new JsonObject();
                    for (String field : new String[]{"InvCode", "OrderNo", "Batch"}) {
                        sum.addProperty(field, Store.str(lot, field));
                    }
                    sum.addProperty("LotQty", 0);
                    sums.put(key, sum);
                    rows.add(sum);
                }
                Store.setQty(sum, "LotQty", Store.qty(sum, "LotQty") + Store.qty(lot, "LotQty"));
            }
        }
        return Store.json(rows);
    }

    /**
     * Ships: POQtyList[i] onto order line PORowList[i], and BarCodeQtyList[j] of lot BarCodeList[j]
     * for line BarCodeRowList[j]. Each line's lots must add up to its quantity, stay within what the
     * line has open and what the lots hold. Msg "整单出库成功" once every line is fully shipped.
     */
    public static String DispatchOut(Store store, Map<String, String> params) {
        JsonObject order = store.find("salesOrders", "SOCode", params.get("POCode"));
        if (order == null) {
            return Store.reply("1", "销售订单不存在:" + params.get("POCode"));
        }
        String[] rows = Store.list(params.get("PORowList"));
        String[] rowQtys = Store.list(params.get("POQtyList"));
        String[] lotRows = Store.list(params.get("BarCodeRowList"));
        String[] lotNos = Store.list(params.get("BarCodeList"));
        String[] lotQtys = Store.list(params.get("BarCodeQtyList"));
        if (rows.length == 0 || lotNos.length == 0) {
            return Store.reply("1", "没有要发货的条码!");
        }
        if (rows.length != rowQtys.length || lotNos.length != lotRows.length || lotNos.length != lotQtys.length) {
            return Store.reply("1", "参数列表长度不一致!");
        }
        Map<String, Double> open = new HashMap<>();
        for (int i = 0; i < rows.length; i++) {
            JsonObject line = line(order, rows[i]);
            if (line == null) {
                return Store.reply("1", "销售订单行不存在:" + rows[i]);
            }
            double left = Store.qty(line, "Quantity") - Store.qty(line, "HasQuantity") - Store.parse(rowQtys[i]);
            if (Store.parse(rowQtys[i]) <= 0 || left < -1e-6) {
                return Store.reply("1", "第" + rows[i] + "行发货数量超出未发数量!");
            }
            open.merge(rows[i].trim(), Store.parse(rowQtys[i]), Double::sum);
        }
        Map<String, Double> taken = new HashMap<>();
        for (int j = 0; j < lotNos.length; j++) {
            JsonObject lot = store.lot(lotNos[j]);
            JsonObject line = line(order, lotRows[j]);
            if (lot == null || !CommonMethods.inStock(lot)) {
                return Store.reply("1", "条码不存在或无库存:" + lotNos[j]);
            }
            if (line == null || !Store.str(lot, "InvCode").equalsIgnoreCase(Store.str(line, "InvCode"))) {
                return Store.reply("1", "条码" + lotNos[j] + "与销售订单行" + lotRows[j] + "的物料不符!");
            }
            double qty = Store.parse(lotQtys[j]);
            if (taken.merge(Store.str(lot, "LotNo"), qty, Double::sum) > Store.qty(lot, "LotQty") + 1e-6) {
                return Store.reply("1", "条码" + lotNos[j] + "库存不足!");
            }
            open.merge(lotRows[j].trim(), -qty, Double::sum);
        }
        for (Map.Entry<String, Double> row : open.entrySet()) {
            if (Math.abs(row.getValue()) > 1e-6) {
                return Store.reply("1", "第" + row.getKey() + "行数量与条码数量不符!");
            }
        }

        for (int i = 0; i < rows.length; i++) {
            JsonObject line = line(order, rows[i]);
            Store.setQty(line, "HasQuantity", Store.qty(line, "HasQuantity") + Store.parse(rowQtys[i]));
        }
        JsonObject record = new JsonObject();
        record.addProperty("DispatchNo", store.nextNumber("FH", "dispatchRecords"));
        record.addProperty("SOCode", Store.str(order, "SOCode"));
        record.addProperty("UserCode", params.get("userCode"));
        record.addProperty("UserName", params.get("userName"));
        record.addProperty("Type", params.get("Type"));
        JsonArray recordLines = new JsonArray();
        for (int j = 0; j < lotNos.length; j++) {
            JsonObject lot = store.lot(lotNos[j]);
            Store.setQty(lot, "LotQty", Store.qty(lot, "LotQty") - Store.parse(lotQtys[j]));
            JsonObject recordLine = new JsonObject();
            recordLine.addProperty("VouchRow", lotRows[j].trim());
            recordLine.addProperty("LotNo", Store.str(lot, "LotNo"));
            recordLine.addProperty("InvCode", Store.str(lot, "InvCode"));
            Store.setQty(recordLine, "Qty", Store.parse(lotQtys[j]));
            recordLines.add(recordLine);
        }
        record.add("Lines", recordLines);
        store.add("dispatchRecords", record);

        boolean whole = true;
        for (JsonElement line : order.getAsJsonArray("Lines")) {
            whole &= Store.qty(line.getAsJsonObject(), "HasQuantity") >= Store.qty(line.getAsJsonObject(), "Quantity") - 1e-6;
        }
        return Store.reply("0", whole ? "整单出库成功" : "出库成功");
    }

    private static JsonObject line(JsonObject order, String vouchRow) {
        for (JsonElement line : order.getAsJsonArray("Lines")) {
            if (Store.str(line.getAsJsonObject(), "VouchRow").equalsIgnoreCase(vouchRow.trim())) {
                return line.getAsJsonObject();
            }
        }
        return null;
    }
}
