/*
 * Shared helpers for a workout and route tool: a file chooser that remembers the last folder, a
 * modal workout summary dialog that can save its chart as a JPEG, clamped centering, a distance
 * formula, elevation smoothing, little-endian binary writers, and Windows registry settings stored
 * as strings under HKEY_LOCAL_MACHINE. Only getFilePath needs the singleton, because the instance
 * holds the last chosen folder between calls; every other member is static. The binary writers and
 * getHexValue swap bytes before calling DataOutput methods, so values land on disk least
 * significant byte first. Each registry getter returns the caller's default when the key, the
 * value or the read fails.
 */
package de.alsaren.tools;

import ca.beq.util.win32.registry.RegistryException;
import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import de.alsaren.createrlv.WorkoutEntry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Tools {

    /**
     * Mode codes for getFilePath, which compares them one by one; a value outside 0 to 4 adds no
     * extension and no description to the filter.
     */
    public static final int FILTER_PGMF = 0;
    public static final int FILTER_GPX = 1;
    public static final int FILTER_XML = 2;
    public static final int FILTER_RDD = 3;
    public static final int FILTER_AVI = 4;

    /**
     * Built eagerly when the class loads, so getInstance always returns this same object and every
     * caller shares currentDir.
     */
    private static final Tools instance = new Tools();

    /**
     * Parent folder of the last approved selection; it stays null until the first approval, and
     * then the chooser opens there.
     */
    private String currentDir = null;

    private Tools() {
    }

    public static Tools getInstance() {
        return instance;
    }

    /**
     * Builds a new chooser on each call, sets one filter chosen by mode, and shows an Open dialog
     * over comp. It returns the selected File on approval and null on cancel or close.
     */
    public File getFilePath(Component comp, int mode) {
        JFileChooser chooser = new JFileChooser();
        if (currentDir != null)
            chooser.setCurrentDirectory(new File(currentDir));
        ExampleFileFilter filter = new ExampleFileFilter();
        if (mode == FILTER_PGMF) {
            filter.addExtension("pgmf");
            filter.setDescription("PGMF Files");
        } else if (mode == FILTER_GPX) {
            filter.addExtension("gpx");
            filter.addExtension("hrm");
            filter.setDescription("GPX and HRM Files");
        } else if (mode == FILTER_XML) {
            filter.addExtension("xml");
            filter.addExtension("trk");
            filter.setDescription("GPS tracks");
        } else if (mode == FILTER_RDD) {
            filter.addExtension("rdd");
            filter.setDescription("RLV Description Data");
        } else if (mode == FILTER_AVI) {
            filter.addExtension("avi");
            filter.setDescription("Video files");
        }
        chooser.setFileFilter(filter);
        int returnVal = chooser.showOpenDialog(comp);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The folder is saved only on approval, so a cancelled dialog leaves the next start
            // folder unchanged.
            currentDir = chooser.getSelectedFile().getParent();
            return chooser.getSelectedFile();
        } else
            return null;
    }

    /**
     * Builds a modal dialog: a two-row grid of totals, the InfoPanel chart below them, then Close
     * and Export buttons. Row 4 holds the chart; it spans all six columns and has weight 1.0 in
     * both directions, so it takes any extra space when the dialog is resized. Because the dialog
     * is modal, show() at the end blocks until Close disposes it.
     */
    public static void showWorkoutInfo(Frame owner, final String path, final String name,
                                       Vector<WorkoutEntry> workoutEntries,
                                       double totalDist, double totalAsc, double totalDesc, double maxAlt, double minAlt) {
        final JDialog dialog = new JDialog(owner, "Workout Information", true);
        dialog.setSize(600, 300);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle parentBounds = owner.getBounds();
        // The 600x300 size must be set first, because centerWithin reads dialog.getSize() to place
        // it over the owner frame.
        dialog.setLocation(Tools.centerWithin(parentBounds, dialog.getSize(), screenSize));
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.add(new JLabel("Total Distance"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 0, 0), 0, 0));
        // Distance is rounded to one decimal: 12.345 becomes round(123.45) = 123, divided by 10
        // gives 12.3, shown as "12.3 km".
        panel.add(new JLabel(Double.toString(1.0 * Math.round(totalDist * 10) / 10) + " km"),
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 0, 20), 0, 0));
        panel.add(new JLabel("Total Ascent"),
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 0, 0), 0, 0));
        // Math.round gives a long, and Double.toString widens it back to double, so 250.4 shows as
        // "250.0". This label and the other three values have no unit.
        panel.add(new JLabel(Double.toString(Math.round(totalAsc))),
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 0, 20), 0, 0));
        panel.add(new JLabel("Total Descent"),
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 0, 0), 0, 0));
        panel.add(new JLabel(Double.toString(Math.round(totalDesc))),
                new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 0, 0), 0, 0));
        panel.add(new JLabel("Maximum Altitude"),
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 0, 0), 0, 0));
        panel.add(new JLabel(Double.toString(Math.round(maxAlt))),
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 0, 6), 0, 0));
        panel.add(new JLabel("Minimum Altitude"),
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 0, 6), 0, 0));
        panel.add(new JLabel(Double.toString(Math.round(minAlt))),
                new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 0, 0), 0, 0));

        final InfoPanel infoPanel = new InfoPanel(workoutEntries, totalDist, maxAlt, minAlt);

        panel.add(infoPanel,
                new GridBagConstraints(0, 4, 6, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new Insets(12, 0, 0, 6), 0, 0));
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        panel.add(close,
                new GridBagConstraints(0, 11, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(6, 6, 6, 0), 0, 0));
        JButton export = new JButton("Export Chart to JPG");
        // An empty title leaves the button disabled, because the title becomes the JPEG file name.
        if (name.equals("")) {
            export.setEnabled(false);
            export.setToolTipText("Select a Workout Title to enable export");
        } else {
            export.setText("Export Chart to " + name + ".jpg");
        }
        export.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    String filename = name + ".jpg";
                    // path and filename are joined with no separator, so path must already end
                    // with one for the file to land inside that folder.
                    File file = new File(path + filename);
                    if (file.exists()) {
                        int res = JOptionPane.showOptionDialog(dialog, "This JPG already exists. Should it be overwritten?",
                                "Confirm file overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                                new String[]{"Overwrite", "Cancel"}, "Overwrite");
                        if (res != JOptionPane.YES_OPTION)
                            return;
                        // Reached only after the user picks Overwrite; any other choice, including
                        // closing the prompt, returns without writing.
                        file.delete();
                    }
                    File out = new File(path);
                    // mkdir creates only the last folder level and its result is ignored; if the
                    // folder still is not there, the FileOutputStream below fails with
                    // FileNotFoundException and that message is shown.
                    out.mkdir();
                    try (FileOutputStream f = new FileOutputStream(path + filename)) {
                        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(f);
                        // The image takes the chart's current on-screen size, so the JPEG matches
                        // what the dialog shows. It is drawn off-screen: a fill with a fixed
                        // background color, then paintInfo paints the chart on top.
                        BufferedImage bi = new BufferedImage(infoPanel.getWidth(), infoPanel.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
                        Graphics graphics = bi.createGraphics();
                        graphics.setColor(new Color(224, 223, 227));
                        graphics.fillRect(0, 0, infoPanel.getWidth(), infoPanel.getHeight());
                        infoPanel.paintInfo(graphics, infoPanel.getWidth(), infoPanel.getHeight());
                        encoder.encode(bi);
                    }
                } catch (FileNotFoundException e1) {
                    JOptionPane.showMessageDialog(dialog, e1.getLocalizedMessage());
                } catch (ImageFormatException e1) {
                    JOptionPane.showMessageDialog(dialog, e1.getLocalizedMessage());
                } catch (IOException e1) {
                    JOptionPane.showMessageDialog(dialog, e1.getLocalizedMessage());
                }
            }
        });
        panel.add(export,
                new GridBagConstraints(1, 11, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(6, 6, 6, 6), 0, 0));
        dialog.getContentPane().add(panel);
        dialog.show();
    }

    /**
     * Centers a box of the given size on the parent's center, then pulls it back on screen.
     * Example: parent (100,100,800,600), size 600x300, screen 1024x768 gives center (500,400) and
     * origin (200,250), with no clamping. The left and top checks run first, so a box larger than
     * the screen ends up aligned to the right and bottom edges, with a negative origin.
     */
    public static Point centerWithin(Rectangle parentBounds, Dimension size, Dimension screenSize) {
        int cx = parentBounds.x + parentBounds.width / 2;
        int cy = parentBounds.y + parentBounds.height / 2;
        cx -= size.width / 2;
        cy -= size.height / 2;
        if (cx < 0)
            cx = 0;
        if (cy < 0)
            cy = 0;
        if (cx + size.width > screenSize.width)
            cx = screenSize.width - size.width;
        if (cy + size.height > screenSize.height)
            cy = screenSize.height - size.height;
        return new Point(cx, cy);
    }

    /**
     * Arguments are in degrees and are converted to radians. F and G are half the sum and half the
     * difference of the first and third arguments; l is half the difference of the second and
     * fourth. w is half the central angle, so 2*w*a gives a spherical distance in km. The last
     * expression corrects it with the flattening f, using weights H1 and H2 built from R.
     */
    public static double getDistance(double b1, double l1, double b2, double l2) {
        b1 = Math.toRadians(b1);
        l1 = Math.toRadians(l1);
        b2 = Math.toRadians(b2);
        l2 = Math.toRadians(l2);
        double f = 0.003352811; // Abplattung
        double a = 6378.14; // groß Halbachse in km
        double F = (b1 + b2) / 2;
        double G = (b1 - b2) / 2;
        double l = (l1 - l2) / 2;
        double S = Math.sin(G) * Math.sin(G) * Math.cos(l) * Math.cos(l) + Math.cos(F) * Math.cos(F) * Math.sin(l) * Math.sin(l);
        double C = Math.cos(G) * Math.cos(G) * Math.cos(l) * Math.cos(l) + Math.sin(F) * Math.sin(F) * Math.sin(l) * Math.sin(l);
        double w = Math.atan(Math.sqrt(S / C));
        // Equal points give S = 0 and w = 0; returning here avoids the 0/0 in R and the division
        // by S in H2.
        if (w == 0)
            return 0.0;
        double R = (Math.sqrt(S * C)) / w;
        double D = 2 * w * a;
        double H1 = (3 * R - 1) / (2 * C);
        double H2 = (3 * R + 1) / (2 * S);
        double dist = D * (1 + f * H1 * Math.sin(F) * Math.sin(F) * Math.cos(G) * Math.cos(G) - f * H2 * Math.cos(F) * Math.cos(F)
                * Math.sin(G) * Math.sin(G));
        return dist;

    }

    /**
     * Requires at least count entries in ele and count of at least 6, since ele[5] and ele[count -
     * 6] are read. The first five and last five results copy ele[5] and ele[count - 6]. Every
     * other point averages itself with up to five neighbors on each side. Neighbors are taken
     * outward only while each step to the next one is under 5, and the walk stops at the first
     * larger jump.
     */
    public static double[] smoothElevation(double[] ele, int count) {
        double[] _ele = new double[count];
        for (int i = 0; i < count; i++) {
            if (i < 5) {
                _ele[i] = ele[5];
                // This also writes into the caller's array. Later middle points then read these
                // copies: at i = 5, the entries ele[0..4] all equal ele[5], so all five left
                // neighbors join the average.
                ele[i] = ele[5];
            } else if (i > count - 6) {
                _ele[i] = ele[count - 6];
                // The tail is overwritten only after all middle points are done, so middle points
                // near the end still read the original tail values.
                ele[i] = ele[count - 6];
            } else {
                int num = 1;
                _ele[i] = ele[i];
                // Example: ele[i] = 102, ele[i-1] = 100, ele[i-2] = 110. The value 100 joins (a
                // step of 2), but 110 stops the left walk (a step of 10). The left sum so far is
                // 202 with num = 2.
                if (Math.abs(ele[i - 1] - ele[i]) < 5) {
                    _ele[i] += ele[i - 1];
                    num++;
                    if (Math.abs(ele[i - 2] - ele[i - 1]) < 5) {
                        _ele[i] += ele[i - 2];
                        num++;
                        if (Math.abs(ele[i - 3] - ele[i - 2]) < 5) {
                            _ele[i] += ele[i - 3];
                            num++;
                            if (Math.abs(ele[i - 4] - ele[i - 3]) < 5) {
                                _ele[i] += ele[i - 4];
                                num++;
                                if (Math.abs(ele[i - 5] - ele[i - 4]) < 5) {
                                    _ele[i] += ele[i - 5];
                                    num++;
                                }
                            }
                        }
                    }
                }
                if (Math.abs(ele[i + 1] - ele[i]) < 5) {
                    _ele[i] += ele[i + 1];
                    num++;
                    if (Math.abs(ele[i + 2] - ele[i + 1]) < 5) {
                        _ele[i] += ele[i + 2];
                        num++;
                        if (Math.abs(ele[i + 3] - ele[i + 2]) < 5) {
                            _ele[i] += ele[i + 3];
                            num++;
                            if (Math.abs(ele[i + 4] - ele[i + 3]) < 5) {
                                _ele[i] += ele[i + 4];
                                num++;
                                if (Math.abs(ele[i + 5] - ele[i + 4]) < 5) {
                                    _ele[i] += ele[i + 5];
                                    num++;
                                }
                            }
                        }
                    }
                }
                // num counts the point itself plus every neighbor added, so it ranges from 1 to
                // 11.
                _ele[i] /= num;
            }
        }
        return _ele;
    }

    /**
     * writeByte keeps only the low 8 bits of each int, so 0x1FF is written as 0xFF.
     */
    public static void writeData(RandomAccessFile f, int[] data) throws IOException {
        for (int i = 0; i < data.length; i++)
            f.writeByte(data[i]);
    }

    /**
     * Writes each byte followed by a zero byte, then pads with zero pairs up to maxlen, which
     * takes 2*maxlen bytes for single-byte text. The bytes use the platform default charset, so a
     * character that encodes to several bytes takes several two-byte slots.
     */
    public static void writeName(RandomAccessFile f, String name, int maxlen) throws IOException {
        byte[] bs = name.substring(0, Math.min(name.length(), maxlen)).getBytes();
        for (int i = 0; i < bs.length; i++) {
            f.write(bs[i]);
            f.write(0);
        }
        for (int i = bs.length; i < maxlen; i++) {
            f.write(0);
            f.write(0);
        }
    }

    /**
     * Always writes 7 bytes: two zeros, meas, three zeros, scale.
     */
    public static void writeType(RandomAccessFile f, byte meas, byte scale) throws IOException {
        f.write(0);
        f.write(0);
        f.write(meas);
        f.write(0);
        f.write(0);
        f.write(0);
        f.write(scale);
    }

    public static void writeCount(RandomAccessFile f, int size) throws IOException {
        // writeInt writes big-endian, so swapping first stores the count little-endian: 258
        // (0x00000102) becomes the bytes 02 01 00 00.
        f.writeInt(swap(size));
    }

    /**
     * Reads the int's bits as an IEEE float with no byte swap, so the caller must pass bits
     * already in native order.
     */
    public static float fromHexValue(int value) {
        return Float.intBitsToFloat(value);
    }

    public static float fromHexValueRounded(int value) {
        // Rounds to one decimal: 3.14159 becomes round(31.4159) = 31, then 3.1.
        return 1.0f * Math.round(Tools.fromHexValue(value) * 10) / 10;
    }

    public static int getHexValue(double d) {
        // The swapped bits are meant for writeInt: 1.0 has bits 0x3F800000, swap gives 0x0000803F,
        // and writeInt writes 00 00 80 3F, a little-endian float.
        return swap(Float.floatToIntBits((float) d));
    }

    public static int getHexValue(float f) {
        return swap(Float.floatToIntBits(f));
    }

    /**
     * Reverses the four bytes: 0x12345678 becomes 0x78563412, and swapping twice gives the
     * original back. The mask on the >> 24 byte drops the sign extension of negative values.
     */
    public static int swap(int value) {
        int b1 = (value >> 0) & 0xff;
        int b2 = (value >> 8) & 0xff;
        int b3 = (value >> 16) & 0xff;
        int b4 = (value >> 24) & 0xff;
        return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }

    /**
     * Set a string to the Windows Registry.
     *
     * @param path  Registry Path
     * @param key   Entry name
     * @param value String to save
     */
    public static void setRegEntry(String path, String key, String value) {
        // Creates the key path if it is absent and stores the string under key. The int, double
        // and boolean setters below do the same after turning the value into text, so the matching
        // getters parse it back.
        RegistryKey r = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, path);
        if (r != null) {
            if (!r.exists())
                r.create();
            RegistryValue v = new RegistryValue(key, value);
            r.setValue(v);
        }
    }

    /**
     * Set an integer to the Windows Registry.
     *
     * @param path  Registry Path
     * @param key   Entry name
     * @param value int to save
     */
    public static void setRegInt(String path, String key, int value) {
        RegistryKey r = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, path);
        if (r != null) {
            if (!r.exists())
                r.create();
            RegistryValue v = new RegistryValue(key, Integer.toString(value));
            r.setValue(v);
        }
    }

    /**
     * Set a double to the Windows Registry.
     *
     * @param path  Registry Path
     * @param key   Entry name
     * @param value double to save
     */
    public static void setRegDouble(String path, String key, double value) {
        RegistryKey r = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, path);
        if (r != null) {
            if (!r.exists())
                r.create();
            RegistryValue v = new RegistryValue(key, Double.toString(value));
            r.setValue(v);
        }
    }

    /**
     * Stores "true" or "false", which getRegBoolean reads back with Boolean.parseBoolean.
     */
    public static void setRegBoolean(String path, String key, boolean value) {
        RegistryKey r = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, path);
        if (r != null) {
            if (!r.exists())
                r.create();
            RegistryValue v = new RegistryValue(key, Boolean.toString(value));
            r.setValue(v);
        }
    }

    /**
     * Get a string from the Windows Registry.
     *
     * @param path    Registry Path
     * @param key     Entry name
     * @param def     Default value
     * @return value from Registry or default
     */
    public static String getRegEntry(String path, String key, String def) {
        try {
            RegistryKey r = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, path);
            // The default is returned when the key path or the named value is absent. A
            // RegistryException thrown while reading also returns it.
            if ((r != null) && (r.exists()) && r.hasValue(key)) {
                RegistryValue v = r.getValue(key);
                return v.getData().toString();
            } else
                return def;
        } catch (RegistryException e) {
            return def;
        }
    }

    /**
     * Get an integer from the Windows Registry.
     *
     * @param path    Registry Path
     * @param key     Entry name
     * @param def     Default value
     * @return value from Registry or default
     */
    public static int getRegInt(String path, String key, int def) {
        try {
            RegistryKey r = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, path);
            if ((r != null) && (r.exists()) && r.hasValue(key)) {
                RegistryValue v = r.getValue(key);
                // The stored text must be a plain decimal integer, as Integer.toString writes in
                // setRegInt.
                return Integer.parseInt(v.getData().toString());
            } else
                return def;
        } catch (RegistryException e) {
            return def;
        }
    }

    /**
     * Get a double from the Windows Registry.
     *
     * @param path    Registry Path
     * @param key     Entry name
     * @param def     Default value
     * @return value from Registry or default
     */
    public static double getRegDouble(String path, String key, double def) {
        try {
            RegistryKey r = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, path);
            if ((r != null) && (r.exists()) && r.hasValue(key)) {
                RegistryValue v = r.getValue(key);
                // Text from Double.toString in setRegDouble parses back to the same double.
                return Double.parseDouble(v.getData().toString());
            } else
                return def;
        } catch (RegistryException e) {
            return def;
        }
    }

    public static boolean getRegBoolean(String path, String key, boolean def) {
        try {
            RegistryKey r = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, path);
            if ((r != null) && (r.exists()) && r.hasValue(key)) {
                RegistryValue v = r.getValue(key);
                // Any stored text other than "true" (ignoring case) reads as false, not as def;
                // def is used only when the value is absent or the read fails.
                return Boolean.parseBoolean(v.getData().toString());
            } else
                return def;
        } catch (RegistryException e) {
            return def;
        }
    }
}
