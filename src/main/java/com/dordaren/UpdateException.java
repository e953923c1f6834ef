/*
 * A checked exception that carries only a message, with no cause attached.
 */
package com.dordaren;

/** An update that cannot be installed, such as a bundle whose hash does not match. */
public class UpdateException extends Exception {
    public UpdateException(String message) {
        super(message);
    }
}
