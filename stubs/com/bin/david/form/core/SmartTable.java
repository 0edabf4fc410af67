// Stand-in for the SmartTable library's table view, which no registry here serves. Written from
// the screens' calls: it draws the title, the header and one line for each row object, each cell
// showing the current value of its column's field; a tap on a row calls the TableData's
// OnRowClickListener. Like any view, it is changed on the main thread: new data asks for a new
// layout and a redraw at once.
package com.bin.david.form.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bin.david.form.annotation.SmartColumn;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmartTable<T> extends View {
    /** Height of every drawn line (title, sequence, header, rows), in pixels. */
    public static final int ROW_HEIGHT = 60;
    private static final int PADDING = 16;

    private final TableConfig config = new TableConfig();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile TableData<T> tableData;
    private volatile int selectedRow = -1;
    private float[] columnEnds = new float[0];

    public SmartTable(Context context) {
        super(context);
        paint.setTextSize(28);
    }

    public SmartTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(28);
    }

    public TableConfig getConfig() {
        return config;
    }

    public TableData<T> getTableData() {
        return tableData;
    }

    public void setTableData(TableData<T> tableData) {
        this.tableData = tableData;
        requestLayout();
        invalidate();
    }

    /** Builds the columns from the row class's annotations; an empty list changes nothing. */
    public TableData<T> setData(List<T> data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        Class<?> rowClass = data.get(0).getClass();
        com.bin.david.form.annotation.SmartTable table =
                rowClass.getAnnotation(com.bin.david.form.annotation.SmartTable.class);
        List<Field> fields = new ArrayList<>();
        for (Field field : rowClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(SmartColumn.class)) {
                fields.add(field);
            }
        }
        Collections.sort(fields, (a, b) -> Integer.compare(
                a.getAnnotation(SmartColumn.class).id(), b.getAnnotation(SmartColumn.class).id()));
        List<Column> columns = new ArrayList<>();
        for (Field field : fields) {
            columns.add(new Column<T>(field.getAnnotation(SmartColumn.class).name(), field.getName()));
        }
        TableData<T> tableData = new TableData<>(table == null ? "" : table.name(), data, columns);
        setTableData(tableData);
        return tableData;
    }

    /** Marks one row (its index among the row objects) with a background; -1 marks none. */
    public void setSelectedRow(int row) {
        selectedRow = row;
        postInvalidate();
    }

    private int headerLines() {
        return (config.showTableTitle ? 1 : 0) + (config.showXSequence ? 1 : 0) + 1;
    }

    private List<T> rows() {
        TableData<T> data = tableData;
        if (data == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(data.getT());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (headerLines() + rows().size()) * ROW_HEIGHT;
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TableData<T> data = tableData;
        if (data == null || data.getColumns() == null) {
            return;
        }
        List<T> rows = rows();
        List<Column> columns = data.getColumns();
        List<String[]> lines = new ArrayList<>();
        String[] header = new String[columns.size()];
        for (int c = 0; c < columns.size(); c++) {
            header[c] = columns.get(c).getColumnName();
        }
        lines.add(header);
        for (T row : rows) {
            String[] line = new String[columns.size()];
            for (int c = 0; c < columns.size(); c++) {
                line[c] = columns.get(c).format(row);
            }
            lines.add(line);
        }
        float sequenceWidth = config.showYSequence ? paint.measureText(String.valueOf(rows.size())) + 2 * PADDING : 0;
        float[] ends = new float[columns.size()];
        float x = sequenceWidth;
        for (int c = 0; c < columns.size(); c++) {
            float width = 0;
            for (String[] line : lines) {
                width = Math.max(width, paint.measureText(line[c]));
            }
            x += width + 2 * PADDING;
            ends[c] = x;
        }
        columnEnds = ends;

        float y = 0;
        paint.setColor(Color.BLACK);
        if (config.showTableTitle) {
            canvas.drawText(data.getTableName(), PADDING, y + ROW_HEIGHT * 0.7f, paint);
            y += ROW_HEIGHT;
        }
        if (config.showXSequence) {
            for (int c = 0; c < columns.size(); c++) {
                canvas.drawText(String.valueOf((char) ('A' + c % 26)), (c == 0 ? sequenceWidth : ends[c - 1]) + PADDING,
                        y + ROW_HEIGHT * 0.7f, paint);
            }
            y += ROW_HEIGHT;
        }
        for (int l = 0; l < lines.size(); l++) {
            if (l == 0 || l - 1 == selectedRow) {
                paint.setColor(l == 0 ? Color.LTGRAY : Color.YELLOW);
                canvas.drawRect(0, y, x, y + ROW_HEIGHT, paint);
            }
            paint.setColor(Color.BLACK);
            if (config.showYSequence && l > 0) {
                canvas.drawText(String.valueOf(l), PADDING, y + ROW_HEIGHT * 0.7f, paint);
            }
            String[] line = lines.get(l);
            for (int c = 0; c < line.length; c++) {
                canvas.drawText(line[c], (c == 0 ? sequenceWidth : ends[c - 1]) + PADDING, y + ROW_HEIGHT * 0.7f, paint);
            }
            canvas.drawLine(0, y + ROW_HEIGHT, x, y + ROW_HEIGHT, paint);
            y += ROW_HEIGHT;
        }
    }

    /**
     * Only a tap is handled: a down event is taken so the up arrives, and the up picks a row and a
     * column. This stub has no dragging or zooming, which the library's table handles through its
     * touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        TableData<T> data = tableData;
        int row = (int) (event.getY() / ROW_HEIGHT) - headerLines();
        if (data == null || row < 0 || row >= rows().size() || data.getColumns().isEmpty()) {
            return false;
        }
        int col = 0;
        while (col < columnEnds.length - 1 && event.getX() > columnEnds[col]) {
            col++;
        }
        Column column = data.getColumns().get(col);
        TableData<T> clickTable = column.getClickTable();
        if (clickTable == null || row >= clickTable.getT().size()) {
            return false;
        }
        clickTable.getOnRowClickListener().onClick(column, clickTable.getT().get(row), col, row);
        return true;
    }
}
