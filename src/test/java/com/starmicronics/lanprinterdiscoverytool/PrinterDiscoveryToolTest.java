package com.starmicronics.lanprinterdiscoverytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Tests the window that PrinterDiscoveryTool.main opens: its layout (job 1) and how its table
 * shows results (job 3).
 */
public final class PrinterDiscoveryToolTest {
    private PrinterDiscoveryTool tool;

    /** Starts the program as a user does and returns the window that main() opened. */
    static PrinterDiscoveryTool openWindow() throws Exception {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        PrinterDiscoveryTool.main(new String[0]);
        // main() queues the window on the event thread; this waits until it is built and shown.
        SwingUtilities.invokeAndWait(() -> { });
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof PrinterDiscoveryTool && !before.contains(frame)) {
                return (PrinterDiscoveryTool) frame;
            }
        }
        throw new AssertionError("main() opened no PrinterDiscoveryTool window");
    }

    /** Returns the first component of the given type inside the container. */
    static <T extends Component> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Closes the window opened by the test. */
    @After
    public void closeWindow() throws Exception {
        if (tool != null) {
            SwingUtilities.invokeAndWait(tool::dispose);
        }
    }

    /** Job 1: the window has its title, the four columns in order, no rows and a Search button below it. */
    @Test
    public void opensWindowWithEmptyTableAndSearchButton() throws Exception {
        tool = openWindow();
        assertEquals("LAN Printer Discovery Tool Ver 2.0.0", tool.getTitle());
        JTable table = find(tool.getContentPane(), JTable.class);
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            columns.add(table.getColumnName(i));
        }
        assertEquals(Arrays.asList("IP Address", "MAC Address", "Printer Model", "Unique ID"), columns);
        assertEquals(0, table.getRowCount());
        BorderLayout layout = (BorderLayout) tool.getContentPane().getLayout();
        assertEquals("Search", ((JButton) layout.getLayoutComponent(BorderLayout.SOUTH)).getText());
    }

    /** Job 3: the IP column sorts by its octets as numbers, and no cell can be edited. */
    @Test
    public void sortsIpColumnNumericallyAndEditsNoCell() throws Exception {
        tool = openWindow();
        JTable table = find(tool.getContentPane(), JTable.class);
        List<Object> ips = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (String ip : new String[] {"10.0.0.10", "10.0.0.100", "9.1.1.1", "10.0.0.9"}) {
                tool.model.addRow(new Object[] {ip, "00:11:62:00:00:01", "Model", "ID"});
            }
            // What a click on the IP column's header does.
            table.getRowSorter().toggleSortOrder(0);
            for (int row = 0; row < table.getRowCount(); row++) {
                ips.add(table.getValueAt(row, 0));
                for (int column = 0; column < table.getColumnCount(); column++) {
                    assertFalse(table.isCellEditable(row, column));
                }
            }
        });
        assertEquals(Arrays.asList("9.1.1.1", "10.0.0.9", "10.0.0.10", "10.0.0.100"), ips);
    }
}
