/*
 * Draws an altitude-over-distance chart onto whatever Graphics it is given. paintComponent passes
 * the panel's own size, while paintInfo can also be called directly with any size, for example to
 * draw onto an image. It draws the axes first, then ten distance ticks and five altitude ticks,
 * then all entries as one polyline. The polyline is scaled between fixed margins using totalDist
 * and the altitude span.
 */
package de.alsaren.tools;

import de.alsaren.createrlv.WorkoutEntry;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The altitude chart of a course, drawn the same way on screen and into an exported image.
 */
public class InfoPanel extends JPanel {

    private final Vector<WorkoutEntry> entries;
    private final double totalDist, maxAlt, minAlt;

    public InfoPanel(Vector<WorkoutEntry> entries, double totalDist, double maxAlt, double minAlt) {
        this.entries = entries;
        this.totalDist = totalDist;
        this.maxAlt = maxAlt;
        this.minAlt = minAlt;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintInfo(g, getWidth(), getHeight());
    }

    public void paintInfo(Graphics g, int width, int height) {
        g.setColor(Color.black);
        g.drawLine(35, height - 25, width - 20, height - 25);
        g.drawLine(40, 20, 40, height - 20);
        // The plot area starts 40 px from the left and 25 px from the bottom.
        int xoff = (width - 60) / 10;
        int yoff = (height - 45) / 5;
        g.drawString("0.0km", 40 - g.getFontMetrics().stringWidth("0.0"), height - 5);
        for (int i = 1; i <= 10; i++) {
            g.drawLine(40 + i * xoff, height - 25, 40 + i * xoff, height - 20);
            // Each label is i tenths of totalDist, rounded to 0.1 km: with totalDist 3.0 and i =
            // 4, round(12.0) = 12 and 12 / 10 gives 1.2.
            String distText = Double.toString(1.0 * Math.round(totalDist * i) / 10);
            g.drawString(distText + "km", 40 + i * xoff - g.getFontMetrics().stringWidth(distText), height - 5);
        }
        long diffAlt = Math.round(maxAlt - minAlt);
        String label = Long.toString(Math.round(minAlt));
        g.drawString(label, 30 - g.getFontMetrics().stringWidth(label), height - 21);
        for (int i = 1; i <= 5; i++) {
            g.drawLine(35, height - 25 - i * yoff, 40, height - 25 - i * yoff);
            // Labels step by a fifth of the rounded span in long arithmetic, so a minimum of 200
            // and a span of 60 give 212, 224, 236, 248 and 260.
            label = Long.toString(Math.round(minAlt) + diffAlt * i / 5);
            g.drawString(label, 30 - g.getFontMetrics().stringWidth(label), height - 21 - i * yoff);
        }
        g.drawString("Alt [m]", 10, 10);
        g.setColor(new Color(102, 102, 153));
        int[] x = new int[entries.size()];
        int[] y = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            WorkoutEntry e = entries.get(i);
            // Maps distance 0 to x = 40 and totalDist to x = width - 20, matching the tick
            // positions above.
            x[i] = (int) Math.round(e.distance * (width - 60) / totalDist) + 40;
            y[i] = height - 25 - (int) Math.round((e.altitude - minAlt) * (height - 45) / diffAlt);
        }
        g.drawPolyline(x, y, x.length);
    }
}
