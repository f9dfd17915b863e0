/*
 * Stand-in for the Windows registry library: a named string value of a registry key.
 */
package ca.beq.util.win32.registry;

public class RegistryValue {

    final String name;
    final String data;

    public RegistryValue(String name, String data) {
        this.name = name;
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
