package com.starmicronics.lanprinterdiscoverytool;

import com.starmicronics.lanprinterdiscoverytool.probe.PrinterInfo;
import com.starmicronics.lanprinterdiscoverytool.probe.PrinterSearch;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingWorker;

/** 
 * Background worker for discovering printers on the network. 
 * Performs the search operation in a separate thread and 
 * updates the UI upon completion. 
 */
final class DiscoveryWorker extends SwingWorker<List<PrinterInfo>, Void> {
    private PrinterDiscoveryTool tool;
    private JDialog dialog;

    /** Constructor for DiscoveryWorker. Initializes the worker 
     *  with references to the main tool and the progress dialog. */
    DiscoveryWorker(PrinterDiscoveryTool tool, JDialog dialog) {
        this.tool = tool;
        this.dialog = dialog;
    }

    /** Executes the printer discovery in the background. 
     *  Returns a list of discovered printers. */
    @Override
    protected final List<PrinterInfo> doInBackground() {
        // Runs off the event thread; searchPrinters returns only after every interface's
        // one-second collection window has ended.
        return PrinterSearch.searchPrinters();
    }

    /** Called when the background task completes. Updates the
     *  table with the discovered printers and closes the progress 
     *  dialog. */
    @Override
    protected final void done() {
        try {
            // done() runs on the event dispatch thread, so the table model can be changed here.
            // get() rethrows a failure from the search, which leaves the old rows in place.
            List<PrinterInfo> printers = get();
            // Clears earlier results so each search replaces the table contents instead of
            // appending to them.
            tool.model.setRowCount(0); // Clear existing entries

            // Add discovered printers to the table, including the ID
            for (PrinterInfo printer : printers) {
                Object[] row = {
                    printer.getIp(),
                    printer.getMac(),
                    printer.getModel(),
                    printer.getUniqueId()
                };
                tool.model.addRow(row);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Disposed in finally so the modal dialog closes even if reading results fails;
            // otherwise the window would stay blocked.
            dialog.dispose();
        }
    }
}
