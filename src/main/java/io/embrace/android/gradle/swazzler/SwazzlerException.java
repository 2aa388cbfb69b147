/*
 * An unchecked exception that keeps both a message and the failure that caused it.
 */
package io.embrace.android.gradle.swazzler;

public class SwazzlerException extends RuntimeException {

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
