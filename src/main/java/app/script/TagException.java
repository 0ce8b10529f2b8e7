/*
 * IOException subtype that carries only a detail message.
 */
package app.script;

import java.io.IOException;

public class TagException extends IOException {

	public TagException(String detailMessage) {
		super(detailMessage);
	}
}
