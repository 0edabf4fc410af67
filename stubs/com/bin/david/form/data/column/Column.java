// Stand-in for the SmartTable library's Column, which no registry here serves: a title, the name
// of the row object's field whose value the column shows, and the table whose row-tap listener it
// carries (kept when a new TableData is built from the same columns).
package com.bin.david.form.data.column;

import com.bin.david.form.data.table.TableData;

import java.lang.reflect.Field;

public class Column<T> {
    private final String columnName;
    private final String fieldName;
    private TableData<T> clickTable;

    public Column(String columnName, String fieldName) {
        this.columnName = columnName;
        this.fieldName = fieldName;
    }

    public String getColumnName() {
        return columnName;
    }

    public TableData<T> getClickTable() {
        return clickTable;
    }

    public void setClickTable(TableData<T> clickTable) {
        this.clickTable = clickTable;
    }

    /** The text of this column for one row: its field's current value, "" for null. */
    public String format(Object row) {
        for (Class<?> c = row.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(row);
                return value == null ? "" : value.toString();
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return "";
            }
        }
        return "";
    }
}
