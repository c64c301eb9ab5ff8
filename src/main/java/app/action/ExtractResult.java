package app.action;

/**
 * Outcome of an action or of a workflow step: success flag, message and the cause of a failure.
 * An extraction that succeeded also carries the index of its archive (ARCHIVE_INDEX).
 */
public class ExtractResult {

    private final boolean success;
    private final String message;
    private final Throwable cause;
    private String archiveIndex;

    public ExtractResult(boolean success, String message) {
        this(success, message, null);
    }

    public ExtractResult(boolean success, String message, Throwable cause) {
        this.success = success;
        this.message = message;
        this.cause = cause;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }

    public String getArchiveIndex() {
        return archiveIndex;
    }

    public void setArchiveIndex(String archiveIndex) {
        this.archiveIndex = archiveIndex;
    }

    @Override
    public String toString() {
        return message;
    }
}
