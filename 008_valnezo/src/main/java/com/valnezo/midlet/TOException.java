/*
 * Checked exception for the application that carries only a message text.
 */
package com.valnezo.midlet;

/** Application-specific Exception */
public class TOException extends Exception {
    public TOException (final String exceptionText) {
        super(exceptionText);
    }
}
