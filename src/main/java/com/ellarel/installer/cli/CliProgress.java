/*
 * Reports installer progress on standard output for the command-line run, choosing a style on each
 * call from the UseNewProgressBar setting. The older style starts an INFO line for a step when
 * value reaches max and adds dots for other nonzero values. The newer style turns the message key
 * into localized, HTML-stripped text and hands it to one shared background spinner thread, which
 * the first message creates. A result passed along with a message marks that step done. Finishing
 * stops the spinner, logs an outcome chosen by install type and exit code, and passes the exit
 * code to InstallerCLI.exitWithMessage.
 */
package com.ellarel.installer.cli;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallConsts.ProgressStep;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.AbstractTask;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import app.net.Callback;

import org.slf4j.Logger;

/**
 * Progress UI implementation for the CLI, which prints progress steps to the
 * standard output.
 */
public class CliProgress implements InstallListener, Callback {

	private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.cli.CLIProgress");
	/**
	 * Shared by every instance; printStep creates and starts it on first use, and
	 * onInstallFinished asks it to stop.
	 */
	private static ProgressSpinner spinner = null;

	// Package-private constructor to prevent instantiation from outside the package
	CliProgress() {
	}

	// TODO: (error handling) Implement this method if handling network errors is desired
	@Override
	public void invoke() {
		logger.warn("Connect Exception. Not implemented yet!");
		// Ends the run as a user abort for the type returned by getInstallType2, which also stops
		// the spinner and exits through onInstallFinished.
		onInstallFinished(InstallerFactory.getInstance(null).getInstallType2(), InstallConsts.ExitCode.UserAbort);
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	@Override
	public void logMessage(InstallConsts.ProgressStep step, int value, LanguageBundleKey str, int max, Object... args) {
		// With the new bar, value is ignored and the null result keeps the step animated; with the
		// old bar only step, value and max are used and the message key is dropped.
		if (RuntimeUtilities.InstallerSetting.UseNewProgressBar.getBoolean()) {
			printStep(step, null, str, max, args);
		} else {
			printStepProgress(step, value, max);
		}
	}

	@Override
	public void logMessageWithResult(InstallConsts.ProgressStep step, InstallListener.CallbackResult result, int value,
			LanguageBundleKey str, int max, Object... args) {
		// Same split as logMessage, but the result is passed on, and any non-null result marks the
		// current spinner line as done.
		if (RuntimeUtilities.InstallerSetting.UseNewProgressBar.getBoolean()) {
			printStep(step, result, str, max, args);
		} else {
			printStepProgress(step, value, max);
		}
	}

	/**
	 * Removes the markup the localized strings use for display, turns line breaks into spaces and
	 * trims; for example "<html>Copying<br>files</html>" becomes "Copying files". A null argument
	 * throws NullPointerException on the first replace.
	 */
	private static String stripHtml(String str) {
		String ret = str;

		ret = str.replace("<html>", "");
		ret = ret.replace("<br>", " ");
		ret = ret.replace("&lt;", "<");
		ret = ret.replace("</html>", "");
		ret = ret.replace("<div style=\"font-size: 10;\">", "");
		ret = ret.replace("</div>", "");
		ret = ret.replace('\n', ' ');
		ret = ret.trim();

		return ret;
	}

	@Override
	public void onInstallFinished(InstallConsts.InstallType type, InstallConsts.ExitCode exitCode) {
		// Stop is only requested: the spinner leaves its loop at its next 100 ms check, and this
		// method does not wait for it.
		if (spinner != null) {
			spinner.requestStop();
		}

		// On success the log shows the installer name with its HTML removed rather than a fixed
		// success text.
		if (exitCode == InstallConsts.ExitCode.OK) {
			String msg = InstallerFactory.getInstance(null).getInstallMode().getInstallerName();
			msg = TextTimeVersionUtils.stripHtml(msg);

			if (msg != null) {
				msg = msg.trim();
			}

			logger.info(msg);
		} else if (type.equals(InstallConsts.InstallType.Install)) {
			// When exiting is disabled, a failed install logs only the cleanup message for
			// UninstallIncomplete, and other codes log nothing here.
			if (!InstallerCLI.getExitDisabled()) {
				logger.error("The installation failed.");
			} else if (exitCode == InstallConsts.ExitCode.UninstallIncomplete) {
				// If cleanup script fail
				logger.info(
						LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLEANUP_MSG_BATCH, true));
			}
		} else if (type.equals(InstallConsts.InstallType.Uninstall)) {
			if (exitCode == InstallConsts.ExitCode.UninstallIncomplete) {
				// If cleanup script fail
				logger.info(LocaleManager.getLocalizednoHTMLString(
						StaticLanguageBundleKey.UNINSTALL_FINISH_INCOMPLETE_CLI_MSG, true));
			} else {
				logger.error("Uninstallation failed.");

			}
		} else {
			logger.info("Install process " + type.toString() + " completed with status " + exitCode.toString() + ".");
		}

		// Every branch ends here, so the exit path gets the received exit code with an empty
		// message.
		InstallerCLI.exitWithMessage("", exitCode, false, false);
	}

	private void printStepProgress(InstallConsts.ProgressStep step, int value, int max) {
		// value equal to max begins a new INFO line for the step, and dots for later nonzero
		// values continue that line. Once a stop is requested, no further dots are printed.
		if (value == max) {
			System.out.print("\n" + "INFO : " + step.toString() + "...");
			logger.debug(step.toString() + "...");
		} else if (value != 0 && !InstallerFactory.getInstance(null).isStopRequested()) {
			if (step == InstallConsts.ProgressStep.Download) {
				// When downloading a file, only print "." about 2 times in 100.
				double ranNum = (Math.random() * (100 - 0)) + 0;

				if (ranNum >= 98) {
					System.out.print(".");
				}

			} else {
				System.out.print(".");
			}
		}
	}

	@Override
	public void setInteractive(boolean flag) {
		logger.debug("Ignoring call to enable/disable cancel button.");
	}

	@Override
	public void onStep(ProgressStep step) {
		// no-op

	}

	@Override
	public void setProgressListener(final AbstractTask task) {
		// Logs the task's name and description, then runs the task on a new thread while this
		// caller prints a dot every second. Interrupts during the sleep are swallowed, so the call
		// returns only after the task thread ends.
		String taskDescription = task.getName() + ". " + task.getDescription();

		logger.info(taskDescription);

		final Thread thread = new Thread() {
			@Override
			public void run() {
				task.run();
			}
		};

		try {
			thread.join();
			thread.start();
		} catch (InterruptedException e) {
			// do nothing
		}

		while (thread.isAlive()) {
			try {
				System.out.print(".");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void finish() {
		// no-op
	}

	private void printStep(ProgressStep step, InstallListener.CallbackResult result, LanguageBundleKey str, int max,
			Object... args) {
		// setActive must come before start because run checks the flag on entry: in quiet mode the
		// loop exits at once, and update prints the lines itself.
		if (spinner == null) {
			spinner = new ProgressSpinner();
			spinner.setActive(RuntimeUtilities.InstallerSetting.QuiteProgressUseNewProgressBar.getBoolean());
			spinner.start();
			System.out.println();
		}

		// Messages start with a space; a null key still yields placeholder text, so the spinner
		// always receives a non-null string.
		String message = " ";

		if (str != null) {
			message += LocaleManager.getLocalizedString(str, true, args);
		} else {
			message += " WHAT?";
		}
		message = stripHtml(message);

		// Any non-null result, whatever its value, counts as done.
		spinner.update(message, (result != null), step);
	}

	/**
	 * Background thread that redraws one console line with a rotating symbol; update is called
	 * from the installer's side and swaps the message and step that the loop reads.
	 */
	private static class ProgressSpinner extends Thread {
		private String message = null;
		private String previousMessage = null;
		private ProgressStep step = ProgressStep.Starting;
		private char[] characters = new char[] { '|', '/', '-', '\\' };
		private boolean stopped = false;
		private boolean active = true;
		private boolean animated = true;

		@Override
		public void run() {
			// Index into characters, wrapped back to 0 after the fourth symbol.
			int i = 0;

			// The spinner only redraws while not in quiet (active) mode and not stopped
			while (!this.active && !this.stopped) {
				if (i >= this.characters.length) {
					i = 0;
				}

				// If new message is shorter than previous message clear to end of previous
				// message
				if ((this.message != null) && (this.previousMessage != null)
						&& (this.message.length() < this.previousMessage.length())) {
					String blank = " ";

					// Overwrites the longer old line with 21 more spaces than its length; a
					// 10-character previous message yields 31 spaces.
					for (int ii = 0; ii < (this.previousMessage.length() + 20); ++ii) {
						blank += " ";
					}
					System.out.print("\r" + blank);
				}

				if (this.message != null) {
					if (this.animated) {
						System.out.print("\r" + this.message + " " + this.characters[i++]);
					} else {
						this.message += "       ";
						System.out.print("\r" + this.message);
					}
				}

				// Remembered each tick so the next tick can tell whether the line needs clearing
				// and update can print the finished line.
				this.previousMessage = this.message;

				try {
					sleep(100);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}

		private synchronized void update(String newMessage, boolean done, ProgressStep newStep) {
			// A done call freezes the rotating symbol, and a later call with done false resumes
			// it.
			this.animated = !done;

			// The loop does not draw in quiet mode, so a changed message is printed here: the old
			// text first, then the new one on its own line.
			if ((this.active) && (this.message != null)) {
				if (!this.message.trim().equals(newMessage.trim())) {
					System.out.print("\r" + this.message + "        ");
					System.out.println(newMessage);
				}
			}

			boolean reset = false;

			// Moving to another step discards both messages, leaving the line blank until the next
			// update.
			if (newStep != this.step) {
				reset = true;
			}
			this.step = newStep;

			if (done == true) {
				// previousMessage is set only by the run loop, so in quiet mode no Done line
				// appears. Example: a previous " Copying" finished with the same text prints
				// "Copying (Done)" only; a different new text is also printed on the next line.
				if (this.previousMessage != null) {
					System.out.print("\r" + this.previousMessage.trim() + " (Done)                         \n");

					if ((newMessage != null) && (!newMessage.equals(this.previousMessage))) {
						System.out.println(newMessage.trim());
					}
				}

				newMessage = null;
				this.previousMessage = null;
			} else if (reset) {
				newMessage = null;
				this.previousMessage = null;
			}
			this.message = newMessage;
		}

		public void requestStop() {
			this.stopped = true;
		}

		public void setActive(boolean active) {
			this.active = active;
		}
	}
}
