/*
 * Holds a fixed valid flag and an optional message, null until set, that the validators fill in.
 */
package validators;

public class ValidationResult {
  private final boolean valid;

  private String message = null;

  public ValidationResult(boolean valid) {
    this.valid = valid;
  }

  public boolean isValid() {
    return this.valid;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
