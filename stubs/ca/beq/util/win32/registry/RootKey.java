/*
 * Stand-in for the Windows registry library (Windows-only, JNI, not served by any registry):
 * the root keys of the registry.
 */
package ca.beq.util.win32.registry;

public enum RootKey {
    HKEY_LOCAL_MACHINE
}
