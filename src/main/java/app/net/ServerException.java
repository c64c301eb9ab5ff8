/*
 * Subclass of InstallerException built from a message and optionally an IOException cause, so
 * callers can catch this case apart.
 */
package app.net;

import java.io.IOException;

public class ServerException extends InstallerException {

	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}

	public ServerException(String message, IOException e) {
		super(message, e);
	}

}
