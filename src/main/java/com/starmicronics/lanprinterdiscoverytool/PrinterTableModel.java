package com.starmicronics.lanprinterdiscoverytool;

import javax.swing.table.DefaultTableModel;

/** 
 * Custom TableModel for the PrinterDiscoveryTool. Prevents 
 * cells from being editable. 
 */
final class PrinterTableModel extends DefaultTableModel {
    private PrinterDiscoveryTool tool;

    /** Constructor for PrinterTableModel. Initializes the 
     *  table model with the specified column names and 
     *  no rows. */
    PrinterTableModel(PrinterDiscoveryTool tool, Object[] columnNames, int rowCount) {
        // Always passes 0 rows, whatever rowCount is.
        super(columnNames, 0);
        this.tool = tool;
    }

    /** Override to prevent cells from being edited.
     *  All cells in this table model are non-editable. */
    @Override
    public final boolean isCellEditable(int row, int column) {
        // Every cell returns false, so double-clicking never opens an editor.
        return false;
    }
}
