/*
 * Row model for a bin trace table (库位追溯信息). Each barcode row lists stock quantity, material
 * details, supplier, two descriptions, bin code, project number and lot number. Field names are
 * the same Chinese text as their column headers. With no accessors, these private fields can only
 * be set or read by reflection.
 */
package com.melnefen.icspda.entity;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.annotation.SmartTable;

@SmartTable(name = "库位追溯信息")
public class ZSSearchData {
    @SmartColumn(id = 1, name = "物料条码")
    private String 物料条码;
    @SmartColumn(id = 2, name = "库存数量")
    private String 库存数量;
    @SmartColumn(id = 3, name = "物料编码")
    private String 物料编码;
    @SmartColumn(id = 4, name = "物料名称")
    private String 物料名称;
    @SmartColumn(id = 5, name = "规格型号")
    private String 规格型号;
    @SmartColumn(id = 6, name = "供应商名称")
    private String 供应商名称;
    @SmartColumn(id = 7, name = "存货代码")
    private String 存货代码;
    @SmartColumn(id = 8, name = "描述1")
    private String 描述1;
    @SmartColumn(id = 9, name = "描述2")
    private String 描述2;
    @SmartColumn(id = 10, name = "库位代码")
    private String 库位代码;
    @SmartColumn(id = 11, name = "项目号")
    private String 项目号;
    @SmartColumn(id = 12, name = "批号")
    private String 批号;
}
