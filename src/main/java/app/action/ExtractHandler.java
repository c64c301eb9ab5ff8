/*
 * Extracts a batch of archives in parallel on a ForkJoinPool sized by the core count and an
 * optional setting, reporting through one shared ExtractProgressHandler and an InstallListener.
 * execute splits the archives into a plain queue and a symlink queue, runs the plain queue first,
 * and runs the symlink queue only if that succeeded with no cancel. It then reports a localized
 * done, cancel or failure message with the elapsed time. runExtraction submits each task, waits on
 * the futures in order, and removes each confirmed archive from the caller's list. Any failure
 * calls abortExtraction, which cancels the work and stops the pool.
 */
package app.action;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import org.slf4j.Logger;

/**
 * Handler for running extraction actions.
 * Schedules the actions to ForkJoinPool
 * Uses {@code InstallListener} objects to update the progress.
 *
 */
public class ExtractHandler extends ActionHandler {
	/**
	 * A setting equal to this value turns off the core cap.
	 */
	public static final String IGNORE_CORES_OPTION = "IGNORE_MAX_NUMBER_OF_DEFAULT_CORES_FOR_EXTRACTION";
	private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.action.ExtractActionHandler");
	private List<ExtractTask> extractionQueue;
	private List<ExtractTask> symlinkQueue;
	private ForkJoinPool pool;
	/**
	 * Futures of the current runExtraction only; the list is refilled each run and read by
	 * abortExtraction under abortLock.
	 */
	private List<Future<ExtractResult>> futures = new LinkedList<Future<ExtractResult>>();
	/**
	 * Reset by each execute call so that abortExtraction acts at most once per call.
	 */
	private boolean aborted = false;
	private static final Object abortLock = new Object();
	/**
	 * Created on the first execute and reused afterwards; later calls only refresh it, so totals
	 * from the first batch stay.
	 */
	private ExtractProgressHandler progress;
	private boolean canceled = false;
	private InstallConsts.ProgressStep actionType = InstallConsts.ProgressStep.Extract;

	@Override
	public ExtractResult execute(List<Parameter[]> archives, InstallListener installListener){
		// Starts from the machine's core count and caps it with the setting. For example, 8 cores
		// with a setting of "4" gives 4, a setting of "16" keeps 8, and a setting that does not
		// parse falls back to the setting's default value.
		int maxCores = RuntimeUtilities.getCoresCount();
		aborted = false;
		int fileCount = 0;
		long archiveSize = 0;
		boolean sizeFound;
		boolean filesFound;
		if (startTime <= 0){
			startTime = System.currentTimeMillis();
		}
		String coreVal = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.MaxNumOfCoresForExtraction);
		if(!IGNORE_CORES_OPTION.equals(coreVal)){
			try{
				int coreLimitCustom = Integer.parseInt(coreVal);
				if(maxCores> coreLimitCustom){
					maxCores = coreLimitCustom;
				}
			}catch(Throwable th){
				String coreLimitDefaultStr = RuntimeUtilities.InstallerSetting.MaxNumOfCoresForExtraction.getDefaultValue();
				try{
					int coreLimitDefault = Integer.parseInt(coreLimitDefaultStr);
					if(maxCores > coreLimitDefault){
						maxCores = coreLimitDefault;
					}
				}catch(Throwable th2){
				}
			}
		}
		logger.debug("Using " + maxCores + " cores to extract archives.");
		// A pool from an earlier execute is stopped before a new one replaces it.
		if (this.pool != null){
			this.pool.shutdownNow();
		}
		this.pool = new ForkJoinPool(maxCores);
		this.extractionQueue = new ArrayList<>();
		this.symlinkQueue = new ArrayList<>();
		if (progress == null){
			// find the total file count and archive size
			for (Parameter[] archive : archives){
				sizeFound = false;
				filesFound = false;
				for (Parameter param : archive){
					if (param.getName().equals("NUM_OF_FILES_IN_ARCHIVE")){
						fileCount += (int) param.getValue();
						if (sizeFound && filesFound)
							break;
					}
					else if (param.getName().equals("ARCHIVE_SIZE")){
						archiveSize += (long) param.getValue();
						if (sizeFound && filesFound)
							break;
					}
				}
			}
			this.progress = new ExtractProgressHandler(fileCount, archiveSize, installListener,getActionType());
		}
		else{
			progress.refreshProgress();
		}

		//Separate archives that contain symlink files
		Boolean isSymlink;
		// An archive whose ARCHIVE_ISSYMLINK is true goes to the second queue; any other archive
		// goes to the first.
		for(Parameter[] archive : archives){
			isSymlink = false;
			for(Parameter param : archive){
				if (param.getName().equals("ARCHIVE_ISSYMLINK")){
					isSymlink = (Boolean) param.getValue();
					break;
				}
			}
			ExtractTask archiveExtractor = new ExtractTask(progress, archive);
			if(!isSymlink)
				this.extractionQueue.add(archiveExtractor);
			else
				this.symlinkQueue.add(archiveExtractor);
		}

		logger.debug("Start to extract archives without symlink files. Totally " + this.extractionQueue.size() + " archives.");
		ExtractResult extractResult = runExtraction(extractionQueue, archives);

		// Symlink archives are extracted only after all plain archives have succeeded.
		if(extractResult.isSuccess() && !canceled){
			logger.debug("Start to extract archives with symlink files. Totally " + this.symlinkQueue.size() + " archives.");
			extractResult = runExtraction(symlinkQueue, archives);
		}
		boolean result = extractResult.isSuccess();
		String message = extractResult.getMessage();

		endTime = System.currentTimeMillis();
		logger.debug("Extracted all archives in " + (endTime - startTime)/1000 + " seconds");
		TextTimeVersionUtils.Duration extractDuration = TextTimeVersionUtils.toDuration(endTime - startTime);
		logger.debug("Extracted all archives in " + extractDuration.toString());
		// The resource averages are logged only when the average CPU usage is above zero.
		if (ExtractTask.getAverageCpuUsage() > 0){
			logger.debug("During extraction, the average memory usage for system is: " +
					ExtractTask.getAverageMemoryUsage() + " MB. The average cpu usage for system is: "
					+ ExtractTask.getAverageCpuUsage() + "%");
		}
		Object[] args;
		LanguageBundleKey doneMessage;
		LanguageBundleKey resultMessage;
		// Running tasks may finish, but no new work is accepted; after an abort the pool is
		// already shut down.
		pool.shutdown();
		doneMessage = getActionType() == InstallConsts.ProgressStep.Extract ? StaticLanguageBundleKey.DONE_EXTRACTING_ARCHIVES:
				StaticLanguageBundleKey.DONE_EXTRACTING_UPDATE_ARCHIVES;
		resultMessage = result ? doneMessage : StaticLanguageBundleKey.FAILED_EXTRACTING_ARCHIVES;
		// Picks the time argument. For example, 1 h 5 min uses HOURS_MINS, exactly one minute uses
		// ONE_MINUTE, two or more minutes use MINUTES, and under a minute uses SECS with no
		// number.
		if (extractDuration.getHours() > 0){
			String formatedTimeKey = LocaleManager.getLocalizedString(
					new DynamicLanguageBundleKey("HOURS_MINS", extractDuration.getHours(), extractDuration.getMinutes()), true);

			args = new Object[]{formatedTimeKey};
		} else if (extractDuration.getMinutes() == 1){
			String formatedTimeKey = LocaleManager.getLocalizedString(
					new DynamicLanguageBundleKey("ONE_MINUTE"), true);
			args = new Object[]{formatedTimeKey};
		} else if (extractDuration.getMinutes() > 1){
			String formatedTimeKey = LocaleManager.getLocalizedString(
					new DynamicLanguageBundleKey("MINUTES", extractDuration.getMinutes()), true);
			args = new Object[]{formatedTimeKey};
		} else {
			String formatedTimeKey = LocaleManager.getLocalizedString(
				new DynamicLanguageBundleKey("SECS"), true);
			args = new Object[]{formatedTimeKey};
		}
		// A cancelled run can still arrive here with result true, because runExtraction leaves
		// result unchanged when it stops for a cancel.
		if (result){
			installListener.onStep(getActionType());
			if(!canceled){
				installListener.logMessageWithResult(getActionType(), InstallListener.CallbackResult.OK, progress.totalFiles, resultMessage,  0, args);
			}
			else{
				installListener.logMessageWithResult(getActionType(), InstallListener.CallbackResult.Canceled, progress.totalFiles, StaticLanguageBundleKey.CANCEL_EXTRACTING_ARCHIVES,  0, args);
			}

		} else {
			installListener.logMessageWithResult(getActionType(), InstallListener.CallbackResult.Error, progress.totalFiles, resultMessage,  0, args);
		}
		return new ExtractResult(result, result? "Extraction done" : message);
	}

	public void setActionType(InstallConsts.ProgressStep type){
		this.actionType = type;
	}

	public InstallConsts.ProgressStep getActionType(){
		return this.actionType;
	}

	private ExtractResult runExtraction(List<ExtractTask> archivesQueue, List<Parameter[]> archives){
		// Submitting under abortLock ensures that a concurrent abort sees either no futures or all
		// of them.
		synchronized (abortLock){
			futures.clear();
			for (ExtractTask archiveExtractor : archivesQueue){
				Future<ExtractResult> future = this.pool.submit(archiveExtractor);
				futures.add(future);
			}
		}

		boolean result = true;
		String message = "There was an error extracting files.";
		// Waits in submission order. A null or failed result aborts and stops waiting; a cancel
		// stops waiting but leaves result true; a CancellationException is skipped; an
		// ExecutionException aborts and keeps looping, so the rest typically end as cancellations.
		for (Future<ExtractResult> future : futures){
			try {
				ExtractResult extractResult = future.get();
				if (!canceled){
					if (extractResult == null){
						abortExtraction();
						message = "There was an undetermined error extracting files.";
						logger.error(message);
						result = false;
						break;
					}
					if (extractResult.isSuccess()){
						boolean matchingArchive = false;
						Iterator<Parameter[]> it = archives.iterator();
						while (!matchingArchive && it.hasNext()){
							Parameter [] arguments = it.next();
							for (Parameter param : arguments){
								if (param.getName().equals("ARCHIVE_INDEX")){
									// The success result carries the archive index. The matching
									// entry is removed from the caller's list, so that list ends
									// up holding archives not confirmed as extracted.
									if (param.getValue().equals(extractResult.getArchiveIndex())){
										matchingArchive = true;
										it.remove();
									}
								}
							}
						}
						if (!matchingArchive){
							logger.debug("Could not find a matching archive id: " + extractResult);
						}
					} else {
						abortExtraction();
						if (extractResult.getCause() != null){
							logger.error("There was an error extracting files " + extractResult.getCause().getMessage());
						}
						else{
							logger.error("There was an error extracting files " + extractResult.getMessage());
						}
						message = extractResult.getMessage();
						result = false;
						break;
					}
				} else {
					logger.debug("Extraction canceled.");
					break;
				}
			} catch (InterruptedException e) {
				logger.warn("InterruptedException.", e);
				result = false;
				// Restores the interrupt flag that get() cleared, so callers can still see it.
				Thread.currentThread().interrupt();
				break;
			} catch (CancellationException e){
				logger.debug("CancellationException. extraction is cancelled.");
			} catch (ExecutionException e) {
				logger.error("FATAL ExecutionException, will cancel all archive extractions.", e);
				abortExtraction();
				result = false;
			}
		}
		return new ExtractResult(result, result ? "Extraction done" : message);
	}

	/**
	 * Marks every task in the plain queue as canceled, cancels unfinished futures with
	 * interruption, and stops the pool at once; tasks in the symlink queue are reached only
	 * through their futures.
	 */
	private void abortExtraction(){
		synchronized (abortLock){
			// Runs once per execute call, since aborted is reset at its start.
			if (!aborted){
				aborted = true;
				if (extractionQueue != null){
					for (ExtractTask extractWorker : extractionQueue){
						extractWorker.setCanceled(true);
					}
					if (futures != null){
						for (Future<ExtractResult> f : futures){
							if (!f.isDone()){
								f.cancel(true);
							}
						}
					}
				}
				this.pool.shutdownNow();
			}
		}
	}

	@Override
	public void cancel(){
		canceled = true;
		abortExtraction();
	}
}
