/*
 * Data error reported while reading, carrying a message only.
 */
package app.script;

public class ReadException extends DataException {
    public ReadException(String message) {
        super(message);
    }
}
