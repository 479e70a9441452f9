/*
 * Checked exception that carries only a message, with no cause.
 */
package ru.valvaria.a2fa.tools;

public class IdenticalAccountException extends Exception {
    public IdenticalAccountException(String message) {
        super(message);
    }
}
