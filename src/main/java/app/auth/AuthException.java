/*
 * Authentication error whose user-facing message comes from a status code, not from the text
 * passed in. getMessage maps the code to a localized string. Subclasses can change the text for
 * unauthorized codes by overriding getUnauthorizedMessage. The code starts at 200 and is set after
 * construction with setStatusCode.
 */
package app.auth;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;

public class AuthException extends Exception {

  private static final long serialVersionUID = 1L;
  /**
   * If never set, 200 maps to the AUTH_OK text.
   */
  private int statusCode = 200;

  /**
   * Constructor
   * 
   * @param message
   */
  public AuthException(String message) {
    super(message);
  }

  /**
   * Constructor
   * 
   * @param message
   * @param e
   */
  public AuthException(String message, Exception e) {
    super(message, e);
  }
  
  @Override
  public String getMessage() {
      // The constructor's message is still stored by the superclass but is not returned here;
      // callers see only the localized text for the status code.
      return buildMessage();
  }

  public void setStatusCode(int code) {
      statusCode = code;
  }
  
  public int getStatusCode() {
      return statusCode;
  }

  private String buildMessage() {
      String message = null;
      
      // 401 and 404 share the unauthorized text; any code not listed, for example 500, gets the
      // unknown-error text.
      switch (getStatusCode()) {
          case 200:    message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_OK, true);
                       break;
          case 401:
          case 404:    message = getUnauthorizedMessage();
                       break;
          case 412:    message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_WITH_TOKEN_FAILED_INTERNAL_ERR, true);
                       break;
          case 417:    message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_PASSWORD_EXPIRED, true);
                       break;
          case 418:    message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_ACCOUNT_DISABLED, true);
                       break;
          case 419:    message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_PENDING_ACTIVATION, true);
                       break;
          case 503:    message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_OMS_SYNC_FAILED, true);
                       break;
          case 204:    message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_UNEXPECTED_ERROR, true);
                       break;
          case 205:    message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_SSO_GENERATION_FAILED, true);
                       break;
          default:     message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_UNKNOWN, true);
                       break;
      }
      
      return message;
  }

  protected String getUnauthorizedMessage() {
      // Subclasses override this hook to swap in their own text for 401 and 404.
      return LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_UNAUTHORIZED, true);
  }

}
