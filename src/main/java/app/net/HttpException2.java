/*
 * Installer error that carries an HTTP status and appends a localized description of it to its
 * message. Callers pass the raw code to setStatusCode, which folds it into a small set of
 * statuses. getMessage and getStatusText then map that status to a localized string.
 */
package app.net;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;

import java.io.IOException;
import java.text.MessageFormat;

public class HttpException2 extends InstallerException {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays OK until setStatusCode is called, so an exception with no code reports the OK text.
	 */
	HttpStatus status = HttpStatus.OK;

	public HttpException2(String message) {
		super(message);
	}

	public HttpException2(String message, IOException e) {
		super(message, e);
	}

	@Override
	public String getMessage() {
		// The result is the base message, one space, then the localized status text, so a base of
		// Download failed with status 404 ends in the not-found string.
		return MessageFormat.format("{0} {1}", super.getMessage(), getStatusText());
	}

	/**
	 * Codes with no case of their own, such as 400 or 429, fall to the default and are treated
	 * like 200, as are 100 and 201.
	 */
	public void setStatusCode(int code) {
		switch (code) {
		case 100:
		case 200:
		case 201:
			status = HttpStatus.OK;
			break;
		case 401:
			status = HttpStatus.Unauthorized;
			break;
		case 403:
			status = HttpStatus.Forbidden;
			break;
		case 404:
			status = HttpStatus.NotFound;
			break;
		case 407:
			status = HttpStatus.ProxyAuthenticationRequired;
			break;
		case 408:
			status = HttpStatus.RequestTimeout;
			break;
		case 410:
			status = HttpStatus.Gone;
			break;
		case 413:
			status = HttpStatus.RequestEntityTooLarge;
			break;
		case 500:
			status = HttpStatus.InternalServerError;
			break;
		case 501:
			status = HttpStatus.NotImplemented;
			break;
		case 502:
			status = HttpStatus.BadGateway;
			break;
		case 503:
			status = HttpStatus.ServiceUnavailable;
			break;
		case 504:
			status = HttpStatus.GatewayTimeout;
			break;
		case 505:
			status = HttpStatus.HttpVersionNotSupported;
			break;
		default:
			status = HttpStatus.OK;
		}

	}

	public HttpStatus getStatus() {
		return status;
	}

	/**
	 * Some statuses share one text: 407 reuses the unauthorized string and 410 the not-found
	 * string.
	 */
	public String getStatusText() {
		String message = null;
		switch (getStatus()) {
		case OK:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_OK, true);
			break;
		case ProxyAuthenticationRequired:
		case Unauthorized:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_UNAUTHORIZED, true);
			break;
		case Forbidden:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_FORBIDDEN, true);
			break;
		case Gone:
		case NotFound:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_NOT_FOUND, true);
			break;
		case RequestTimeout:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_REQUEST_TIMEOUT, true);
			break;
		case RequestEntityTooLarge:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_REQUEST_ENTITY_TOO_LARGE, true);
			break;
		case InternalServerError:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_INTERNAL_SERVER_ERROR, true);
			break;
		case NotImplemented:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_NOT_IMPLEMENTED, true);
			break;
		case BadGateway:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_BAD_GATEWAY, true);
			break;
		case ServiceUnavailable:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_SERVICE_UNAVAILABLE, true);
			break;
		case GatewayTimeout:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_GATEWAY_TIMEOUT, true);
			break;
		case HttpVersionNotSupported:
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_VERSION_NOT_SUPPORTED, true);
			break;
		default:
			// Reached only by a status that has no case above.
			message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_UNKNOWN, true);
		}
		return message;
	}

}
