/*
 * Base checked exception for installer failures, with a retryable flag that callers set and read.
 */
package app.net;

import java.io.IOException;

public class InstallerException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * False unless set; testConnection examines only retryable errors.
	 */
	private boolean retryable;

	public InstallerException(String message) {
		super(message);
	}

	public InstallerException(String message, IOException e) {
		super(message, e);
	}

	public boolean getRetryable() {
		return retryable;
	}

	public void setRetryable(boolean retryable) {
		this.retryable = retryable;
	}
	
}
