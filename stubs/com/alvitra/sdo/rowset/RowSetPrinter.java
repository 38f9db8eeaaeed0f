/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.rowset;

import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

/** Prints rows as a text table: a header line, a rule, then one line per row, columns padded to their widest value. */
public class RowSetPrinter {
    private PrintStream out = System.out;

    public void setPrintStream(PrintStream out) {
        this.out = out;
    }

    public void print(RowSet rowSet) {
        printTable(rowSet.getRowMetaData(), rowSet.getData());
    }

    public void print(Row row) {
        printTable(row.getRowMetaData(), Collections.singletonList(row.getValues()));
    }

    public void print(RowArray rowArray) {
        printTable(rowArray.getRowMetaData(), rowArray.getRows());
    }

    private void printTable(RowMetaData meta, List<Object[]> rows) {
        String[] names = meta.getColumnNames();
        int[] widths = new int[names.length];
        for (int i = 0; i < names.length; i++) widths[i] = String.valueOf(names[i]).length();
        for (Object[] row : rows)
            for (int i = 0; i < names.length && i < row.length; i++)
                widths[i] = Math.max(widths[i], String.valueOf(row[i]).length());
        out.println(line(names, widths));
        StringBuilder rule = new StringBuilder();
        for (int i = 0; i < widths.length; i++) {
            if (i > 0) rule.append("-+-");
            for (int j = 0; j < widths[i]; j++) rule.append('-');
        }
        out.println(rule);
        for (Object[] row : rows) out.println(line(row, widths));
        out.flush();
    }

    private static String line(Object[] values, int[] widths) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < widths.length; i++) {
            if (i > 0) text.append(" | ");
            String value = i < values.length ? String.valueOf(values[i]) : "";
            text.append(value);
            if (i < widths.length - 1)
                for (int j = value.length(); j < widths[i]; j++) text.append(' ');
        }
        return text.toString();
    }
}
