package com.starmicronics.lanprinterdiscoverytool;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

/**
 * A tool to discover LAN printers on the network.
 */
public class PrinterDiscoveryTool extends JFrame {
    PrinterTableModel model;
    private JTable table;
    private JButton searchButton;

    /** Main method to launch the application. Initializes
     * and displays the PrinterDiscoveryTool window. */
    public static void main(String[] args) {
        // Swing components must be created on the event dispatch thread, so construction and
        // display are queued there instead of running on the main thread.
        SwingUtilities.invokeLater(() -> new PrinterDiscoveryTool().setVisible(true));
    }

    /** Constructor for PrinterDiscoveryTool. Initializes the UI
     *  components including the table and search button. */
    public PrinterDiscoveryTool() {
        // Initialize main window properties
        setTitle("LAN Printer Discovery Tool Ver 2.0.0");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(600, 400);
        setLocationRelativeTo(null);
        setLayout(new BorderLayout());

        // Initialize table with columns including Unique ID
        String[] columnNames = {"IP Address", "MAC Address", "Printer Model", "Unique ID"};
        // The row-count argument is ignored by PrinterTableModel, so the table always starts empty
        // and is filled only by DiscoveryWorker.
        model = new PrinterTableModel(this, columnNames, 0);
        table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);

        // Set custom comparator for IP addresses (column 0)
        TableRowSorter<PrinterTableModel> sorter = new TableRowSorter<>(model);
        sorter.setComparator(0, (o1, o2) -> {
            String ip1 = o1.toString();
            String ip2 = o2.toString();

            // Split IP addresses into octets
            String[] octets1 = ip1.split("\\.");
            String[] octets2 = ip2.split("\\.");

            // Compare each octet numerically
            for (int i = 0; i < 4; i++) {
                // Each value must be a dotted string with at least four numeric parts, or parsing
                // throws.
                int num1 = Integer.parseInt(octets1[i]);
                int num2 = Integer.parseInt(octets2[i]);

                if (num1 != num2) {
                    return Integer.compare(num1, num2);
                }
            }
            // All four octets are equal; any parts after the fourth are ignored.
            return 0;
        });
        table.setRowSorter(sorter);
        add(new JScrollPane(table), BorderLayout.CENTER);

        // Initialize search button
        searchButton = new JButton("Search");
        // The width of 0 has no effect because BorderLayout stretches a SOUTH component to the
        // frame width; only the height of 40 is used.
        searchButton.setPreferredSize(new Dimension(0, 40)); // Increase button height
        searchButton.addActionListener(new SearchButtonListener(this));
        add(searchButton, BorderLayout.SOUTH);
    }
}
