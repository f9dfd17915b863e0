/*
 * Lets a test drive modal dialogs. handle starts a watcher thread that polls for a showing
 * JDialog, passes it to a handler on the event thread and then disposes it, which lets the blocked
 * action return. message and choose are handlers built on handle, while find and button search
 * component trees.
 */
package de.alsaren.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs an action that opens a modal dialog while another thread hands that dialog
 * to a handler on the event thread and then closes it.
 */
public class Dialogs {

    public static void handle(Runnable action, Consumer<JDialog> handler) throws Throwable {
        // Holds whatever the handler or watcher throws, so it can be rethrown on the test thread
        // after join and a failed assertion inside a handler fails the test.
        final Throwable[] failure = new Throwable[1];
        Thread watcher = new Thread(() -> {
            try {
                JDialog d = null;
                // Up to 400 polls 50 ms apart, about 20 s; if no dialog shows, the handler
                // receives null.
                for (int i = 0; d == null && i < 400; i++) {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing())
                            d = (JDialog) w;
                    Thread.sleep(50);
                }
                final JDialog dialog = d;
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        handler.accept(dialog);
                    } catch (Throwable t) {
                        failure[0] = t;
                    } finally {
                        // Disposing even after a failing handler keeps the modal call inside
                        // action from blocking forever.
                        if (dialog != null)
                            dialog.dispose();
                    }
                });
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        watcher.start();
        // Runs on the calling thread and blocks while the modal dialog is open.
        action.run();
        watcher.join();
        if (failure[0] != null)
            throw failure[0];
    }

    /** Runs the action and returns the message of the option dialog that it opens. */
    public static String message(Runnable action) throws Throwable {
        final Object[] msg = new Object[1];
        handle(action, d -> msg[0] = find(d, JOptionPane.class).get(0).getMessage());
        return (String) msg[0];
    }

    /** Runs the action and picks the given file in the file chooser that it opens. */
    public static JFileChooser choose(Runnable action, java.io.File file) throws Throwable {
        final JFileChooser[] chooser = new JFileChooser[1];
        handle(action, d -> {
            chooser[0] = find(d, JFileChooser.class).get(0);
            // approveSelection closes the chooser as if the file had been picked by hand.
            chooser[0].setSelectedFile(file);
            chooser[0].approveSelection();
        });
        return chooser[0];
    }

    public static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Depth-first, so results follow component order, with nested children listed right after
        // their parent.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container) child, type));
        }
        return found;
    }

    public static AbstractButton button(Container c, String textStart) {
        // A prefix match, so "Export" finds "Export Chart to Hill.jpg"; the first match in find
        // order wins.
        for (AbstractButton b : find(c, AbstractButton.class))
            if (b.getText() != null && b.getText().startsWith(textStart))
                return b;
        throw new AssertionError("No button " + textStart);
    }
}
