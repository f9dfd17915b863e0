/*
 * Checks the static Tools helpers one at a time: the file chooser with its filters and remembered
 * folder, and the workout info dialog with its chart export. It also covers distance and elevation
 * math, the byte writers and float conversions for workout files, dialog placement, and the
 * registry-backed settings.
 */
package de.alsaren.tools;

import static de.alsaren.tools.Dialogs.button;
import static de.alsaren.tools.Dialogs.choose;
import static de.alsaren.tools.Dialogs.find;
import static de.alsaren.tools.Dialogs.handle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.alsaren.createrlv.WorkoutEntry;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getFilePathFiltersAndRemembersFolder() throws Throwable {
        File f = tmp.newFile("x.gpx");
        File[] got = new File[1];
        // Picking x.gpx returns it, and the filter accepts gpx and HRM in any case but not txt.
        JFileChooser c = choose(() -> got[0] = Tools.getInstance().getFilePath(null, Tools.FILTER_GPX), f);
        assertEquals(f, got[0]);
        assertTrue(c.getFileFilter().accept(new File("x.gpx")));
        assertTrue(c.getFileFilter().accept(new File("x.HRM")));
        assertFalse(c.getFileFilter().accept(new File("x.txt")));
        assertEquals("GPX and HRM Files", c.getFileFilter().getDescription());

        // The next chooser opens in the folder of the last picked file, and cancelling gives null.
        handle(() -> got[0] = Tools.getInstance().getFilePath(null, Tools.FILTER_PGMF), d -> {
            JFileChooser second = find(d, JFileChooser.class).get(0);
            assertEquals(tmp.getRoot(), second.getCurrentDirectory());
            second.cancelSelection();
        });
        assertNull(got[0]);
    }

    @Test
    public void showWorkoutInfoExportsChart() throws Throwable {
        Vector<WorkoutEntry> entries = new Vector<WorkoutEntry>();
        entries.add(new WorkoutEntry(0, 200));
        entries.add(new WorkoutEntry(1.5, 260));
        entries.add(new WorkoutEntry(3, 230));
        // The charts folder does not exist yet, and the export is expected to create Pass.jpg
        // inside it.
        String path = tmp.getRoot() + "/charts/";
        StringBuilder labels = new StringBuilder();
        // Distance 3, ascent 60, descent 30, maximum 260 and minimum 200 pass straight from the
        // arguments into the labels.
        handle(() -> Tools.showWorkoutInfo(new JFrame(), path, "Pass", entries, 3, 60, 30, 260, 200), d -> {
            for (JLabel l : find(d, JLabel.class))
                labels.append(l.getText()).append(';');
            button(d, "Export Chart to Pass.jpg").doClick();
        });
        assertEquals("Total Distance;3.0 km;Total Ascent;60.0;Total Descent;30.0;"
                + "Maximum Altitude;260.0;Minimum Altitude;200.0;", labels.toString());
        assertTrue(ImageIO.read(new File(path + "Pass.jpg")).getWidth() > 100);
    }

    @Test
    public void getDistance() {
        // One degree of latitude at a fixed longitude is about 111.13 km, and identical points
        // give 0.
        assertEquals(111.13, Tools.getDistance(44.5, 7, 45.5, 7), 0.01);
        assertEquals(0, Tools.getDistance(45, 7, 45, 7), 0);
    }

    @Test
    public void smoothElevation() {
        double[] ele = {9, 9, 9, 9, 9, 100, 102, 110, 111, 112, 113, 114};
        double[] s = Tools.smoothElevation(ele, 12);
        // The leading 9s lie far below the later values, and the smoothed series is expected to
        // start at 100.
        assertEquals(100, s[0], 0);
        assertEquals(702.0 / 7, s[5], 1e-9);
        assertEquals(602.0 / 6, s[6], 1e-9);
        assertEquals(102, s[11], 0);
    }

    @Test
    public void workoutFileHelpers() throws Exception {
        File f = tmp.newFile("w.bin");
        RandomAccessFile r = new RandomAccessFile(f, "rw");
        Tools.writeName(r, "Ab", 4);
        Tools.writeType(r, (byte) 1, (byte) 2);
        // 0x0102 is written low byte first as 2, 1, 0, 0, and each data int takes one byte, so 255
        // reads back as -1.
        Tools.writeCount(r, 0x0102);
        Tools.writeData(r, new int[]{7, 255});
        r.close();
        assertArrayEquals(new byte[]{'A', 0, 'b', 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2, 2, 1, 0, 0, 7, -1},
                Files.readAllBytes(f.toPath()));
        // swap reverses the four bytes, and swapping the hex value back yields the float again,
        // whether the input was a float or a double.
        assertEquals(0x78563412, Tools.swap(0x12345678));
        assertEquals(2.8f, Tools.fromHexValue(Tools.swap(Tools.getHexValue(2.8f))), 0);
        assertEquals(-5f, Tools.fromHexValue(Tools.swap(Tools.getHexValue(-5.0))), 0);
        // The rounded form keeps one decimal, so 12.34 becomes 12.3.
        assertEquals(12.3f, Tools.fromHexValueRounded(Float.floatToIntBits(12.34f)), 0);
    }

    @Test
    public void centerWithin() {
        // Centering 600 by 300 on the rectangle at 100,100 sized 800 by 600 gives x = 100 + (800 -
        // 600) / 2 = 200 and y = 100 + (600 - 300) / 2 = 250.
        assertEquals(new Point(200, 250),
                Tools.centerWithin(new Rectangle(100, 100, 800, 600), new Dimension(600, 300), new Dimension(1920, 1080)));
    }

    @Test
    public void settings() {
        String path = "Software\\ToolsTest";
        Tools.setRegEntry(path, "name", "Ride");
        Tools.setRegInt(path, "count", 42);
        Tools.setRegDouble(path, "granularity", 0.05);
        Tools.setRegBoolean(path, "smooth", true);
        assertEquals("Ride", Tools.getRegEntry(path, "name", "x"));
        assertEquals(42, Tools.getRegInt(path, "count", 0));
        assertEquals(0.05, Tools.getRegDouble(path, "granularity", 0), 0);
        assertTrue(Tools.getRegBoolean(path, "smooth", false));
        // A missing value and a missing key both return the given default.
        assertEquals("x", Tools.getRegEntry(path, "other", "x"));
        assertEquals(7, Tools.getRegInt("Software\\Never", "count", 7));
        assertEquals(1.5, Tools.getRegDouble(path, "other", 1.5), 0);
        assertTrue(Tools.getRegBoolean(path, "other", true));
    }
}
