/*
 * Stand-in for the Windows registry library: the unchecked error of a registry access.
 */
package ca.beq.util.win32.registry;

public class RegistryException extends RuntimeException {

    public RegistryException(String message) {
        super(message);
    }
}
