/*
 * Stand-in for the Windows registry library: a registry key. Keys and their values are kept in
 * memory for the life of the process; nothing is written to a real registry.
 */
package ca.beq.util.win32.registry;

import java.util.HashMap;
import java.util.Map;

public class RegistryKey {

    private static final Map<String, Map<String, RegistryValue>> keys = new HashMap<String, Map<String, RegistryValue>>();

    private final String id;

    public RegistryKey(RootKey root, String path) {
        id = root + "\\" + path;
    }

    public boolean exists() {
        synchronized (keys) {
            return keys.containsKey(id);
        }
    }

    public void create() {
        synchronized (keys) {
            if (keys.containsKey(id))
                throw new RegistryException("Key already exists: " + id);
            keys.put(id, new HashMap<String, RegistryValue>());
        }
    }

    public boolean hasValue(String name) {
        synchronized (keys) {
            return exists() && keys.get(id).containsKey(name);
        }
    }

    public RegistryValue getValue(String name) {
        synchronized (keys) {
            if (!hasValue(name))
                throw new RegistryException("No value " + name + " in " + id);
            return keys.get(id).get(name);
        }
    }

    public void setValue(RegistryValue value) {
        synchronized (keys) {
            if (!exists())
                throw new RegistryException("No key " + id);
            keys.get(id).put(value.name, value);
        }
    }
}
