/*
 * Drives the PGMF window end to end. Each test builds a fresh frame and fills its title, type and
 * text fields, or picks input files through the Dialogs helpers. It then presses buttons or calls
 * the conversion methods and checks the text area, fields or bytes written under the output
 * folder. All tests share that folder in the working directory, so setUp empties it and tearDown
 * disposes every frame left open.
 */
package de.alsaren.pgmf;

import static de.alsaren.tools.Dialogs.button;
import static de.alsaren.tools.Dialogs.choose;
import static de.alsaren.tools.Dialogs.find;
import static de.alsaren.tools.Dialogs.handle;
import static de.alsaren.tools.Dialogs.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class PGMFTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A dialog that no test expects blocks its test, which then fails here. */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    PGMF p;

    @Before
    public void setUp() throws Exception {
        // Clearing the folder first lets createWorkoutRules check that nothing was written at all.
        File out = new File("output");
        if (out.exists())
            for (File f : out.listFiles())
                f.delete();
        out.delete();
        p = new PGMF();
        // Smoothing is turned off so the expected texts follow the raw elevations of the generated
        // tracks.
        p.smooth.setSelected(false);
    }

    @After
    public void tearDown() {
        // Listeners are removed before dispose so that disposing a frame runs none of the window
        // handlers it registered.
        for (Frame f : Frame.getFrames()) {
            for (WindowListener l : f.getWindowListeners())
                f.removeWindowListener(l);
            f.dispose();
        }
    }

    ByteBuffer read(String path) throws Exception {
        // Little-endian, so getInt and getFloat return the counts and values the assertions
        // expect, such as a count of 2.
        return ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }

    String gpx(int count) {
        StringBuilder sb = new StringBuilder("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>");
        // Points lie 0.0009 degrees of latitude apart, about 100 m at 111.13 km per degree, and
        // elevations cycle through 100, 105, 105, 95, so four points make steps rising 5 m,
        // staying level, and falling 10 m.
        double[] ele = {100, 105, 105, 95};
        for (int i = 0; i < count; i++)
            sb.append("<trkpt lat=\"" + (45 + i * 0.0009) + "\" lon=\"7\"><ele>" + ele[i % 4] + "</ele></trkpt>");
        return sb.append("</trkseg></trk></gpx>").toString();
    }

    @Test
    public void mainOpensWindow() throws Exception {
        PGMF.main(new String[0]);
        PGMF f = null;
        for (Frame w : Frame.getFrames())
            if (w instanceof PGMF && w.isShowing())
                f = (PGMF) w;
        // The loop below only asserts that each button exists, because button throws when no text
        // matches.
        assertEquals(500, f.getWidth());
        assertEquals(620, f.getHeight());
        for (String b : new String[]{"Convert Workout", "Convert GPX", "Create Workout", "Show Workout", "Exit", "Cosmos"})
            button(f, b);
    }

    @Test
    public void typeShowsItsFormat() {
        String[] descs = {p.descDS, p.descDH, p.descDW, p.descTS, p.descTH, p.descTW};
        for (int i = 5; i >= 0; i--) {
            p.type.setSelectedIndex(i);
            assertEquals(descs[i], p.desc.getText());
        }
    }

    @Test
    public void createWorkoutWritesBothTrainerFiles() throws Exception {
        p.title.setText("Ride");
        p.ta.setText("100,2.8\n300,-5\n");
        button(p, "Create Workout").doClick();
        ByteBuffer b = read("output/Ride.pgmf");
        // Two text lines give a 102-byte header plus 12 bytes per segment, and the first 24 bytes
        // must equal p.header.
        assertEquals(102 + 24, b.limit());
        for (int i = 0; i < 24; i++)
            assertEquals((byte) p.header[i], b.get(i));
        // The test checks R at 24, a zero at 25, e at 30 and a zero at 32, so each title character
        // takes two bytes.
        assertEquals('R', b.get(24));
        assertEquals(0, b.get(25));
        assertEquals('e', b.get(30));
        assertEquals(0, b.get(32));
        // Bytes 58 and 62 are 1 here and 0 in the Cosmos file below, and the int at 94 is the
        // segment count.
        assertEquals(1, b.get(58));
        assertEquals(1, b.get(62));
        assertEquals((byte) 252, b.get(90));
        assertEquals(2, b.getInt(94));
        assertEquals(12, b.get(98));
        // Each segment holds two floats at offsets 102 and 106, and the next segment starts at
        // 114.
        assertEquals(100f, b.getFloat(102), 0);
        assertEquals(2.8f, b.getFloat(106), 0);
        assertEquals(64, b.get(110));
        assertEquals(300f, b.getFloat(114), 0);
        assertEquals(-5f, b.getFloat(118), 0);
        // The info button is enabled after this type-0 workout and disabled after the type-5 one
        // below.
        assertTrue(p.info.isEnabled());

        button(p, "Cosmos").doClick();
        p.type.setSelectedIndex(5);
        // 10:05 is stored as 10 * 60 + 5 = 605.
        p.ta.setText("10:05,170\n");
        button(p, "Create Workout").doClick();
        b = read("output/Ride.pgm");
        assertEquals(102 + 12, b.limit());
        assertEquals(0, b.get(58));
        assertEquals(0, b.get(62));
        assertEquals(1, b.getInt(94));
        assertEquals(605f, b.getFloat(102), 0);
        assertEquals(170f, b.getFloat(106), 0);
        assertFalse(p.info.isEnabled());
    }

    @Test
    public void createWorkoutRules() throws Throwable {
        p.ta.setText("100,2.8\n");
        assertEquals("No workout title or text file selected.", message(p::convertToFile));
        assertFalse(new File("output").exists());

        p.title.setText("Long");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 120; i++)
            sb.append("100,1\n");
        p.ta.setText(sb.toString());
        button(p, "Cosmos").doClick();
        // 120 lines exceed the limit; after the warning the file is still written, holding 99
        // segments.
        assertTrue(message(p::convertToFile).startsWith("Text file contains more than 99 segments."));
        ByteBuffer b = read("output/Long.pgm");
        assertEquals(99, b.getInt(94));
        assertEquals(102 + 99 * 12, b.limit());

        // Cancel on the overwrite question leaves the file as it was.
        p.ta.setText("100,1\n");
        // message closes the question without choosing an option, which leaves the 99-segment file
        // unchanged.
        assertEquals("This workout already exists. Should it be overwritten?", message(p::convertToFile));
        assertEquals(99, read("output/Long.pgm").getInt(94));
        // Choosing Overwrite replaces it with the one-segment workout.
        handle(p::convertToFile, d -> find(d, JOptionPane.class).get(0).setValue("Overwrite"));
        assertEquals(1, read("output/Long.pgm").getInt(94));
    }

    @Test
    public void convertWorkoutToText() throws Throwable {
        // Writes Ride.pgmf as type 0 and Ride.pgm as type 3, so a fresh window can read both back.
        p.title.setText("Ride");
        p.ta.setText("100,2.8\n300,-5\n");
        p.convertToFile();
        p.type.setSelectedIndex(3);
        p.ta.setText("10:05,2\n10:00,-1.5\n");
        button(p, "Cosmos").doClick();
        p.convertToFile();

        PGMF q = new PGMF();
        // Reading sets the title and type from the file and prints each segment as two numbers
        // separated by a comma and a space.
        choose(button(q, "Convert Workout")::doClick, new File("output/Ride.pgmf"));
        assertEquals("Ride", q.title.getText());
        assertEquals(0, q.type.getSelectedIndex());
        assertEquals("100.0, 2.8\n300.0, -5.0\n", q.ta.getText());
        assertTrue(q.info.isEnabled());

        q.convertFromFile("output/Ride.pgm");
        assertEquals(3, q.type.getSelectedIndex());
        // Time-based types print durations back as minutes:seconds.
        assertEquals("10:05, 2.0\n10:00, -1.5\n", q.ta.getText());
        assertFalse(q.info.isEnabled());
    }

    @Test
    public void convertGpx() throws Throwable {
        // With granularity 90, each 100 m step of gpx(4) is expected as its own line, and loading
        // resets type 3 to 0.
        File f = file("track.gpx", gpx(4));
        p.granuTf.setText("90");
        p.type.setSelectedIndex(3);
        choose(button(p, "Convert GPX")::doClick, f);
        assertEquals(0, p.type.getSelectedIndex());
        assertEquals("100.0, 5.0\n100.0, 0.0\n100.0, -10.0\n", p.ta.getText());
        assertEquals(0.3, p.totalDist, 0.001);
        assertEquals(105, p.maxAlt, 0);

        p.granuTf.setText("fifty");
        assertEquals("Please enter a valid granularity.", message(button(p, "Convert GPX")::doClick));
    }

    @Test
    public void gpxForSecondTrainerIsCutBelow100Lines() throws Exception {
        File f = file("long.gpx", gpx(150));
        button(p, "Cosmos").doClick();
        // The value is set directly, bypassing the field. For the Cosmos type, the 149 steps are
        // expected to end as 74 lines, under 99, with the field then showing 150.
        p.granularity = 0.05;
        p.convertFromGPX(f.getPath());
        assertEquals("150", p.granuTf.getText());
        assertEquals(74, p.ta.getText().split("\n").length);
    }

    @Test
    public void convertHrm() throws Throwable {
        // Convert GPX also accepts an HRM file; its three data rows are expected to give two
        // lines.
        File f = file("ride.hrm", "[Params]\r\nSMode=111000100\r\nInterval=5\r\n\r\n[HRData]\r\n"
                + "120\t720\t80\t100\r\n121\t720\t80\t110\r\n122\t360\t80\t110\r\n\r\n");
        p.granuTf.setText("40");
        choose(button(p, "Convert GPX")::doClick, f);
        assertEquals("100.0, 10.0\n50.0, 0.0\n", p.ta.getText());
    }

    @Test
    public void hrmModes() throws Throwable {
        // A different SMode with three columns per row, where two rows give one line.
        p.granularity = 0.04;
        File f = file("a.hrm", "[Params]\r\nSMode=101000100\r\nInterval=10\r\n[HRData]\r\n"
                + "120\t360\t200\r\n120\t360\t201\r\n");
        p.convertFromHRM(f.getPath());
        assertEquals("100.0, 1.0\n", p.ta.getText());

        File g = file("b.hrm", "[Params]\r\nSMode=000000000\r\n[HRData]\r\n120\r\n");
        assertEquals("HRM file contains no speed or altitude data.", message(() -> p.convertFromHRM(g.getPath())));
    }

    /**
     * Fills a 100 m climb at 5 and a 200 m descent at -5, then calls getLenSlp and setWorkoutInfo,
     * which the info dialog values below rely on.
     */
    void hill(String name) {
        p.title.setText(name);
        p.ta.setText("100,5\n200,-5\n");
        p.getLenSlp();
        p.setWorkoutInfo();
    }

    @Test
    public void showWorkoutInformation() throws Throwable {
        hill("");
        List<String> labels = new ArrayList<String>();
        handle(p.info::doClick, d -> {
            for (JLabel l : find(d, JLabel.class))
                labels.add(l.getText());
            // With an empty title, the export button is disabled.
            assertFalse(button(d, "Export").isEnabled());
        });
        // Climbing 5 m over 100 m and dropping 10 m over 200 m gives ascent 5 and descent 10, and
        // the profile is expected to span 0 to 10.
        assertEquals(Arrays.asList("Total Distance", "0.3 km", "Total Ascent", "5.0", "Total Descent", "10.0",
                "Maximum Altitude", "10.0", "Minimum Altitude", "0.0"), labels);
    }

    @Test
    public void exportChart() throws Throwable {
        hill("Hill");
        // The export button's text carries the title, and the chart is written to output/Hill.jpg.
        handle(p.info::doClick, d -> button(d, "Export Chart to Hill.jpg").doClick());
        assertTrue(ImageIO.read(new File("output/Hill.jpg")).getWidth() > 100);
    }

    @Test
    public void dropGpxOnTextArea() throws Exception {
        File f = file("drop.gpx", gpx(4));
        p.granuTf.setText("90");
        DropTarget dt = p.ta.getDropTarget();
        // A file-list transfer, plus a drop event that returns it, replaces a real drag, and drop
        // is called on the text area's DropTarget directly.
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return true;
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(f);
            }
        };
        dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(1, 1),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() {
                return t;
            }

            public DataFlavor[] getCurrentDataFlavors() {
                return t.getTransferDataFlavors();
            }
        });
        // A dropped GPX file gives the same text as Convert GPX does in convertGpx.
        assertEquals("100.0, 5.0\n100.0, 0.0\n100.0, -10.0\n", p.ta.getText());
    }
}
