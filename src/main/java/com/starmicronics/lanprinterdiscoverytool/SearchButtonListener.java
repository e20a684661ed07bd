package com.starmicronics.lanprinterdiscoverytool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/** 
 * Handles the ActionEvent for the search button. When the 
 * button is pressed, it initiates a search for printers 
 * and updates the table with the results. 
 */
final class SearchButtonListener implements ActionListener {
    private PrinterDiscoveryTool tool;

    /** Constructor for SearchButtonListener. Initializes
     *  the listener with a reference to the main tool. */
    SearchButtonListener(PrinterDiscoveryTool tool) {
        this.tool = tool;
    }

    /** Called when the search button is clicked. Shows a
     *  progress dialog and starts the search in a background 
     *  thread. */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // Create progress dialog
        JDialog progressDialog = new JDialog(tool, "", true);
        // The dialog is modal, so it also blocks input to the frame and Search cannot be pressed
        // again while a search runs.
        JLabel progressLabel = new JLabel("Searching Printers...", SwingConstants.CENTER);
        progressDialog.getContentPane().add(progressLabel);
        progressDialog.setSize(300, 100);
        progressDialog.setLocationRelativeTo(tool);
        // The user cannot close the dialog; only DiscoveryWorker.done() disposes it.
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Run search in background
        DiscoveryWorker worker = new DiscoveryWorker(tool, progressDialog);
        // Must start before setVisible(true), which blocks here until the modal dialog is
        // disposed.
        worker.execute();

        // Show progress dialog
        progressDialog.setVisible(true);
    }
}
