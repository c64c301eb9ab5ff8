/*
 * Subclass of InstallerException for file transfer failures, built from a message and optionally
 * an IOException cause.
 */
package app.net;

import java.io.IOException;

public class FileTransferException extends InstallerException {

	private static final long serialVersionUID = 1L;

	public FileTransferException(String message) {
		super(message);
	}

	public FileTransferException(String message, IOException e) {
		super(message, e);
	}

}
