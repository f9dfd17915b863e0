package de.alsaren.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an ini-style file of [section] headers followed by key=value or plain lines, such as an
 * HRM file.
 */
public class IniReader {

    private final Map<String, List<String>> sections = new HashMap<String, List<String>>();

    /**
     * Reads the whole file. A missing file throws FileNotFoundException.
     */
    public IniReader(String path) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(path));
        try {
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = in.readLine()) != null) {
                String t = line.trim();
                if (t.startsWith("[") && t.endsWith("]")) {
                    lines = new ArrayList<String>();
                    sections.put(t.substring(1, t.length() - 1), lines);
                } else if (t.length() > 0)
                    lines.add(line);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns the lines of a section in file order, blank lines left out; an unknown section
     * gives an empty list.
     */
    public List<String> getSection(String section) {
        List<String> lines = sections.get(section);
        return lines == null ? new ArrayList<String>() : lines;
    }

    public String getPropertyString(String section, String key, String def) {
        for (String line : getSection(section)) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equals(key))
                return line.substring(eq + 1).trim();
        }
        return def;
    }

    public int getPropertyInt(String section, String key, int def) {
        String value = getPropertyString(section, key, null);
        return value == null ? def : Integer.parseInt(value);
    }
}
