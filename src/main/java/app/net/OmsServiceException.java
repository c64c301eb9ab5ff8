/*
 * Checked exception holding a numeric code, either a service error code or an HTTP status, plus
 * detail text that is also the exception message.
 */
package app.net;

public class OmsServiceException extends Exception{
	private static final long serialVersionUID = 1L;
	final private int errorCode;
	final private String detail;
	
	public OmsServiceException(int errorCode, String detail) {
		this(errorCode, detail, null);
	}
	
	public OmsServiceException(int errorCode, String detail, Throwable t) {
		super(detail, t);
		this.errorCode = errorCode;
		this.detail = detail;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
	public String getDetail() {
		return this.detail;
	}
}
