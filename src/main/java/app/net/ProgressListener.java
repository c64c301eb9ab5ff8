/*
 * Callback that a download reports to with its running read total and a completion flag.
 */
package app.net;

public interface ProgressListener {
	public void onProgress(long totalRead, boolean downloadCompleted);
}
