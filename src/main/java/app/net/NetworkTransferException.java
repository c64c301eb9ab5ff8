/*
 * Subclass of InstallerException for network transfer failures, built from a message and
 * optionally an IOException cause.
 */
package app.net;

import java.io.IOException;

public class NetworkTransferException extends InstallerException {

	private static final long serialVersionUID = 1L;

	public NetworkTransferException(String message) {
		super(message);
	}

	public NetworkTransferException(String message, IOException e) {
		super(message, e);

	}

}
