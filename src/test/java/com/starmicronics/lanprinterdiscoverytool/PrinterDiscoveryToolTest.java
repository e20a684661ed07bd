package com.starmicronics.lanprinterdiscoverytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Tests the window that PrinterDiscoveryTool.main opens: its layout (job 1), the search (job 2)
 * and how its table shows results (job 3).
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

    /** Returns the button below the table of the window. */
    private JButton searchButton() {
        BorderLayout layout = (BorderLayout) tool.getContentPane().getLayout();
        return (JButton) layout.getLayoutComponent(BorderLayout.SOUTH);
    }

    /** Closes the window opened by the test. */
    @After
    public void closeWindow() throws Exception {
        if (tool != null) {
            SwingUtilities.invokeAndWait(tool::dispose);
        }
    }

    /**
     * Job 1: the window has its title, the four columns in order, no rows and a Search button
     * below it.
     */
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
        assertEquals("Search", searchButton().getText());
    }

    /**
     * Job 2: Search shows the modal "Searching Printers..." dialog and then lists the two
     * stand-in printers of the test LAN, each once with the unique ID of its 4.0.0 reply; a
     * second search replaces the rows.
     */
    @Test
    public void searchListsPrintersOfTestLan() throws Exception {
        // The search broadcasts on every interface, so it runs only inside the test LAN.
        Path lan = Paths.get("/run/netns/lpdt-app");
        assertTrue("not inside the test LAN of stubs/testlan.sh",
                Files.exists(lan) && Files.isSameFile(lan, Paths.get("/proc/self/ns/net")));
        tool = openWindow();
        JButton search = searchButton();
        List<List<Object>> printers = Arrays.asList(
                Arrays.asList("192.168.77.2", "02:00:00:77:00:02", "Stand-In Model 1", "STANDIN-0001"),
                Arrays.asList("192.168.77.3", "02:00:00:77:00:03", "Stand-In Model 2", "STANDIN-0002"));
        for (int i = 0; i < 2; i++) {
            SwingUtilities.invokeLater(search::doClick);
            JDialog dialog = waitForDialog(true);
            assertTrue(dialog.isModal());
            assertEquals("Searching Printers...", find(dialog.getContentPane(), JLabel.class).getText());
            waitForDialog(false);
            List<List<Object>> rows = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Object row : tool.model.getDataVector()) {
                    rows.add(new ArrayList<Object>((List<?>) row));
                }
            });
            rows.sort(Comparator.comparing(row -> row.get(0).toString()));
            assertEquals(printers, rows);
        }
    }

    /** Waits up to ten seconds until a dialog of the window is showing, or none is. */
    private JDialog waitForDialog(boolean showing) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            JDialog shown = null;
            for (Window window : tool.getOwnedWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    shown = (JDialog) window;
                }
            }
            if ((shown != null) == showing) {
                return shown;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(showing ? "no dialog opened" : "the dialog did not close");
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
