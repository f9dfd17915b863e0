/*
 * A Swing file-chooser filter configured through addExtension and setDescription; accept compares
 * the lowercased file name against each stored extension, and getDescription returns whatever text
 * was last set, which is null until setDescription is called.
 */
package de.alsaren.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files whose name ends in one of the added extensions, case ignored.
 */
public class ExampleFileFilter extends FileFilter {

    private final List<String> extensions = new ArrayList<String>();
    private String description;

    public void addExtension(String extension) {
        extensions.add(extension.toLowerCase());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        String name = f.getName().toLowerCase();
        for (String extension : extensions) {
            // The dot keeps a name such as "mygpx" from matching the extension "gpx".
            if (name.endsWith("." + extension))
                return true;
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
