/*
 * IOException subtype that carries only a detail message.
 */
package app.script;

import java.io.IOException;

public class WriteException extends IOException {

	public WriteException(String detailMessage) {
		super(detailMessage);
	}

}
