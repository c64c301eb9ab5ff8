/*
 * Subclass of HttpException2 built from a message alone; its status starts at OK.
 */
package app.net;

public class HttpStatusException extends HttpException2 {

	private static final long serialVersionUID = 1L;

	public HttpStatusException(String message) {
		super(message);
	}

}
