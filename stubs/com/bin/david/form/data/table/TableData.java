// Stand-in for the SmartTable library's TableData, which no registry here serves: a title, the
// row objects, the columns, and the listener that a row tap calls. The listener is handed to the
// columns, so a later TableData of the same columns still calls it, with this table's rows.
package com.bin.david.form.data.table;

import com.bin.david.form.data.column.Column;

import java.util.List;

public class TableData<T> {
    private final String tableName;
    private final List<T> t;
    private final List<Column> columns;
    private OnRowClickListener<T> onRowClickListener;

    public TableData(String tableName, List<T> t, List<Column> columns) {
        this.tableName = tableName;
        this.t = t;
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    public List<T> getT() {
        return t;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public OnRowClickListener<T> getOnRowClickListener() {
        return onRowClickListener;
    }

    public void setOnRowClickListener(OnRowClickListener<T> onRowClickListener) {
        this.onRowClickListener = onRowClickListener;
        for (Column column : columns) {
            column.setClickTable(this);
        }
    }

    public interface OnRowClickListener<T> {
        void onClick(Column column, T t, int col, int row);
    }
}
