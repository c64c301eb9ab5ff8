package app.net;

/**
 * A transfer that was interrupted before it completed; the download can be attempted again.
 */
public class TransferInterruptedException extends InstallerException {

	private static final long serialVersionUID = 1L;

	public TransferInterruptedException(String message) {
		super(message);
	}

}
