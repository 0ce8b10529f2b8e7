/*
 * Checked exception for data errors, with an optional wrapped cause.
 */
package app.script;

public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Exception innerException) {
        super(message, innerException);
    }
}
