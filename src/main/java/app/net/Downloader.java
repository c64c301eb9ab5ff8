/*
 * Downloads one remote file over HTTP or HTTPS into a local path; it does not resume partial
 * files. A local file of the expected length and checksum is reused, and anything else is deleted
 * and fetched from scratch. download() checks the existing file, opens the output stream and
 * registers a shutdown hook that closes it. It then gets a connection from openConnection() and
 * hands its body to readStream(), which copies it one buffer at a time. Progress goes to the
 * listener as byte deltas, with a negative total when progress is rolled back. Another thread may
 * pause or cancel through the synchronized setters, which wake the reading thread waiting on this
 * object.
 */
package app.net;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.MD5Checksum;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

/**
 * Class downloads a file from the given url.
 */
public class Downloader {
    private static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.network.Downloader");
    /**
     * Upper bound of one read is 20 MiB, or 20971520 bytes; readStream allocates a fresh array of
     * this size or smaller for every read.
     */
    private static final int BUFFER_SIZE = 20 * 1024 * 1024; //20M
    /**
     * Set only when the stream reaches end of data or an existing file is reused; it ends the read
     * loop.
     */
    private boolean complete = false;
    private final URL url;
    private final long contentLength;
    private final String expectedChecksum;
    /**
     * Opened by download() and closed by closeOutput(), called from the finally blocks or from the
     * shutdown hook.
     */
    private BufferedOutputStream outputStream;
    private String filePath;
    /**
     * Bytes counted toward this download; reset to zero on rollback and set to the file length
     * when an existing file is reused.
     */
    private long downloadedBytes = 0;
    /**
     * Outcome read by download() after readStream and the checksum check; verifyChecksum also
     * writes it as a side effect.
     */
    private boolean success = false;
    /**
     * These volatile flags are written under the object lock by the setters and read by the
     * downloading thread; the same lock serves the wait/notifyAll handshake.
     */
    private volatile boolean paused = false;
    private volatile boolean cancelled = false;
    /**
     * Milliseconds from the start of readStream, or from the last resume after a pause, to the
     * latest written buffer.
     */
    private long elapsedMillis;
    private boolean alreadyDownloaded = false;
    private final ProgressListener listener;
    /**
     * Closes the output file if the JVM exits mid-download; it is registered only while download()
     * holds an open stream.
     */
    private final Thread shutdownHook;
    public static final float UNKNOWN_ETA = -1f;

    /**
     * Creates a Downloader for the given url, checksum and an existing file.
     * @param url The remote file to download
     * @param checksum The checksum of the file to be downloaded
     * @param contentLength The length of the file
     * @param existingFile An existing file (which may be completely downloaded)
     * @param listener A progress listener to be notified after read each buffer
     */
    public Downloader(URL url, String checksum, long contentLength, File existingFile, ProgressListener listener) throws InstallerException {
        this.url = url;
        this.contentLength = contentLength;
        this.expectedChecksum = checksum;
        this.listener = listener;
        // Only the path is kept; the file itself is examined when download() runs, and setFilePath
        // can replace the path before then.
        this.filePath = existingFile.getAbsolutePath();

        shutdownHook = new Thread() {
            @Override
            public void run() {
                Downloader.this.closeOutput();
            }
        };
    }

    public boolean getPaused() {
        return paused;
    }

    public synchronized void setPaused(boolean value) {
        paused = value;
        // wakes the reader waiting in readStream
        notifyAll();
    }

    public boolean getCancelled() {
        return cancelled;
    }

    /**
     * Cancelling also wakes a paused reader, so the pause loop sees the flag and exits.
     */
    public synchronized void setCancelled(boolean value) {
        cancelled = value;
        notifyAll();
    }
    
    /**
     * Sets success and returns the checksum to report. When the TurnChecksumVerifOff setting has
     * any non-null value or the local cache is in use, no file is read: success becomes true and
     * the expected value is returned. Otherwise the MD5 hex of the file at filePath is compared
     * with the expected string; on an IOException success is false and null is returned.
     */
    private String verifyChecksum() {
        boolean turnOffChecksumVerification=(RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.TurnChecksumVerifOff)!=null);

        if (turnOffChecksumVerification || RuntimeUtilities.isUsingLocalCache()) {
            LOG.debug("Skipping checksum validation...");
            success = true;
            return expectedChecksum;
        }
        else {
            LOG.debug("Validate checksum...");
            String foundChecksumStr = null;
            try {
                foundChecksumStr = MD5Checksum.computeMd5Hex(filePath);
                success = foundChecksumStr.equals(expectedChecksum);
            } catch (IOException ioe) {
                LOG.debug("There was an error comparing checksum", ioe);
                success = false;
            }
            return foundChecksumStr;
        }
    }

    /**
     * Decides whether the download can be skipped. A file counts only if it exists, has exactly
     * contentLength bytes and passes verifyChecksum; for example, 10 bytes of a 100-byte file are
     * deleted and downloadedBytes restarts at 0. On reuse, downloadedBytes becomes the file
     * length, so progress and toString show the file as full.
     */
    private boolean checkExistingFile(File localFile) {
        if (localFile.exists() && this.getContentLength() == localFile.length()) {
            //verify checksum
            verifyChecksum();
        } else {
            this.success = false;
            complete = false;
        }
        
        // continue download from scratch
        if (!this.success) {
            LOG.debug("File not exists or incomplete file " +
                    localFile.getAbsolutePath() +
                    ",  deleting and starting download from scratch.");
            localFile.delete();
            downloadedBytes = 0;
            complete = false;
        } else {
             alreadyDownloaded = true;
             downloadedBytes = localFile.length();
            LOG.debug("No need to download. The file is already in " +
                    localFile.getAbsolutePath());
        }

        return success;

    }

    /**
     * The listener receives a byte delta, not a running total. This is the size of one read, the
     * whole file length when an existing file is reused, or a negative amount on rollback.
     */
    private void notifyProgress(long totalRead) {
        listener.onProgress(totalRead, complete);
    }

    /**
     * Returns true when the file is already valid or was fully fetched and verified, and false
     * after a cancel; other outcomes are thrown as exceptions.
     */
    public boolean download() throws InstallerException {
        File localFile = new File(this.filePath);
        
        LOG.debug("Download to " + localFile.getAbsolutePath());

        // A reused file is reported complete with its full length, and no connection is opened.
        if (checkExistingFile(localFile)) {
            complete = true;
            notifyProgress(downloadedBytes);
            return true;
        }

        try {
            // The FileOutputStream below truncates the file whether or not it already existed, so
            // writing always starts at byte zero.
            localFile.createNewFile();
        } catch (IOException ex) {
            throw new InstallerException("Error creating local file", ex);
        }

        try {
            outputStream = new BufferedOutputStream
                    (new FileOutputStream(localFile));
        } catch (FileNotFoundException ex) {
            throw new InstallerException("Error creating local file", ex);
        }
        // Registered only after the stream exists, so the hook always has something to close; the
        // finally block below removes it.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        
    	// open URL connection
    	java.net.HttpURLConnection connection=null;

        try {

            InputStream inputStream = null;

            connection = openConnection();
            // openConnection has already sent the request by reading a header and the response
            // code, so this connect() has no further effect, and the status check repeats the one
            // made there.
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                int responseCode = connection.getResponseCode();
                String msg =
                        MessageFormat.format("Http error is encountered when trying to download {0}.",
                                this.url);
                // Codes 500 and 503 become HttpStatusException and every other non-200 code
                // becomes HttpException2; both carry the code and are marked retryable.
                if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR || responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                    HttpStatusException ex = new HttpStatusException(msg);
                    ex.setStatusCode(responseCode);
                    ex.setRetryable(true);
                    throw ex;
                } else {
                    HttpException2 ex = new HttpException2(msg);
                    ex.setStatusCode(responseCode);
                    ex.setRetryable(true);
                    throw ex;
                }
            }

            inputStream = connection.getInputStream();
            // success stays false when no stream is returned, so download() then returns false.
            if (inputStream != null)
                success = readStream(inputStream);
        } catch (ConnectException ex) {
            // These socket and SSL exceptions are caught before the general IOException because
            // they are subclasses of it; each maps to its own retryable exception type.
            LOG.debug("Connect Exception while downloading file: " + url,
                    ex);
            NetworkTransferException ee =
                    new NetworkTransferException("Connect Exception while downloading file: " + url);
            ee.setRetryable(true);
            throw ee;
        } catch (SocketTimeoutException ex) {
            LOG.debug("Timeout Exception while downloading file: " + url,
                    ex);
            ServerException ee =
                    new ServerException("Timeout Exception while downloading file: " + url);
            ee.setRetryable(true);
            throw ee;
        } catch (SSLException ex) {
            LOG.debug("Https SSL Exception while downloading file: " + url,
                    ex);
            // SSL failures are reported with the localized certificate message instead of the
            // exception text.
            LOG.debug(LocaleManager.getLocalizedString(StaticLanguageBundleKey.SSL_CERTIFICATE_FAILED_MSG,
                    true));
            InstallerException ie = new InstallerException(LocaleManager.getLocalizedString(StaticLanguageBundleKey.SSL_CERTIFICATE_FAILED_MSG,
                    true));
            ie.setRetryable(true);
            throw ie;
        }

        catch (IOException ex) {
            String msg = "There is an error while downloading file: " + url;
            LOG.debug(msg, ex);
            InstallerException ie = new InstallerException(msg);
            ie.setRetryable(true);
            throw ie;
        } finally {
            // Runs on success, failure and cancel alike: it disconnects, closes the file and
            // unregisters the hook.
            if (connection != null) {
                connection.disconnect();
            }
            closeOutput();
            // removeShutdownHook throws IllegalStateException once the JVM is shutting down; the
            // hook then stays registered and calls closeOutput during shutdown.
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ex) {
                LOG.debug("Shutdown in progress, hook not removed", ex);
            }
        }

        return success;
    }

    /**
     * Tolerates a null stream and may be called more than once: from readStream, from download()
     * and from the shutdown hook.
     */
    private void closeOutput() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                LOG.error("IO Exception while closing local file stream: " +
                        outputStream, ex);
            }
        }
    }

    /**
     * Open the download connection. For https urls the default SSL socket
     * factory is used, unless SSL verification is bypassed by the settings.
     * @return the opened connection
     * @throws InstallerException
     */
    private HttpURLConnection openConnection() throws InstallerException {
        // Any URL not starting with "https:" takes the plain branch and gets a fixed browser
        // User-Agent header.
        String urlString = this.url.toString();
        HttpURLConnection connection = null;

        try {
            if (!urlString.startsWith("https:")) {
                // modify user agent for downloads originating from an HTTP server
                connection = (HttpURLConnection) this.url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
                LOG.debug("http download: " + this.url);
            } else {
              LOG.debug("https download: " + this.url);
              connection = (HttpsURLConnection) this.url.openConnection();
                if (!Boolean.parseBoolean(RuntimeUtilities.InstallerSetting.BypassSSL.getValue())) {
              SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
                  ((HttpsURLConnection)connection).setSSLSocketFactory(factory);
                } else {
                  ((HttpsURLConnection)connection).setSSLSocketFactory(HttpClientHelper.createSslSocketFactory());
                }
            }

            // Timeouts must be set before the next line, because reading a header field makes the
            // connection send the request.
            connection.setConnectTimeout(RuntimeUtilities.InstallerSetting.SocketConnectTimeout.getInt());
            connection.setReadTimeout(RuntimeUtilities.InstallerSetting.SocketReadTimeout.getInt());
            // Only logged; the length that sizes reads is the contentLength passed to the
            // constructor.
            String connectionLength = connection.getHeaderField("Content-Length");
            LOG.trace("connectionLength: " + connectionLength);

            // Checked here so a bad status fails before download() reads the body; codes map to
            // exception types the same way as in download().
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                int responseCode = connection.getResponseCode();
                String mesg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.HTTP_ERROR_LEADING_MSG, 
                    false, this.url);
                if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR || responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
					HttpStatusException ex = new HttpStatusException(mesg);
                    ex.setStatusCode(responseCode);
					ex.setRetryable(true);
					throw ex;
                } else {
                    HttpException2 ex = new HttpException2(mesg);
                    ex.setStatusCode(responseCode);
                    ex.setRetryable(true);
                    throw ex;
                }
            }
        } catch (MalformedURLException e) {
            LOG.debug("Download error, invalid download url: " + url, e);
            InstallerException ie = new InstallerException("Download error, invalid download url: " + url);
            ie.setRetryable(true);
            throw ie;
        } catch (UnknownHostException | NoRouteToHostException ex) {
            NetworkTransferException ie = new NetworkTransferException("UnknownHostException/NoRouteToHostException: " + url);
            ie.setRetryable(true);
            throw ie;
        } catch (SocketTimeoutException ex) {
            LOG.debug("Timeout Exception while downloading file: " + url, ex);
            ServerException ee = new ServerException("Timeout Exception while downloading file: " + url);
            ee.setRetryable(true);
            throw ee;
        } catch (ConnectException ex) {
            LOG.debug("Connect Exception while downloading file: " + url, ex);
            NetworkTransferException ee = new NetworkTransferException("Connect Exception while downloading file: " + url);
            ee.setRetryable(true);
            throw ee;
        } catch (InstallerException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        } catch (Exception e) {
            String msg = "There is an error while downloading file: " + url;
            LOG.debug(msg, e);
            InstallerException ie = new InstallerException(msg);
            ie.setRetryable(true);
            throw ie;
        }

        return connection;
    }

    /**
     * Copies the response body into outputStream until end of stream or cancellation, then closes
     * both streams. For a complete transfer with a known checksum, it then verifies the file.
     * Returns success, which is false after a cancel.
     */
    private boolean readStream(InputStream inputStream) throws InstallerException {
        int read;
        byte[] buffer;
        long currentMillis = System.currentTimeMillis();

        try {
            // complete is set only when read returns -1, so the loop never stops at contentLength
            // by itself; it needs the body to end.
            while (!complete && !cancelled) {
                // blocked if paused
                synchronized (this) {
                    // A while loop rather than an if, so a spurious wakeup, or a notify sent while
                    // still paused, leads to waiting again.
                    while (paused && !cancelled) {
                        LOG.debug("Got paused " + url);
                        try {
                            this.wait();
                            // reset timer after pause
                            currentMillis = System.currentTimeMillis();
                            LOG.debug("Checking unpaused " + url);
                        } catch (InterruptedException ex) {
                            // An interrupt restores the thread's interrupt flag and becomes a
                            // cancel, which ends both loops.
                            Thread.currentThread().interrupt();
                            cancelled = true;
                        }
                    }
                }

                synchronized (this) {
                    // Checked after the pause loop, so a cancel issued while paused stops before
                    // another read.
                    if (cancelled) {
                        LOG.info("Got Canceled " + url);
                        break;
                    }
                }

                long targetSize = -1;
                // do not check content length when using local cache
                if (!RuntimeUtilities.isUsingLocalCache()) {
                    targetSize = this.contentLength;
                }
                // Sizes the array to the bytes still expected when that fits in one buffer. For
                // example, contentLength 30000000 with 20971520 downloaded leaves 9028480, so the
                // array is 9028480 bytes. With no known target (-1 under the local cache), or once
                // downloadedBytes reaches the target, the full 20971520 is used.
                if (targetSize > downloadedBytes && targetSize - downloadedBytes <= BUFFER_SIZE) {
                    buffer = new byte[(int)(targetSize - downloadedBytes)];
                } else {
                    buffer = new byte[BUFFER_SIZE];
                }
                // read may return fewer bytes than the array holds; only the bytes actually read
                // are written and counted.
                read = inputStream.read(buffer);

                
                if (read == -1) {
                    this.complete = true;
                    this.success = true;
                    break;
                }

                outputStream.write(buffer, 0, read);
                // Flushed after each buffer, so bytes reported as progress have left the buffer.
                outputStream.flush();
                elapsedMillis = System.currentTimeMillis() - currentMillis;
                downloadedBytes += read;
                LOG.trace("Read bytes: " + read +
                        ", total downloaded: " +
                        this.downloadedBytes + ", file " + url);
                // Passes this buffer's byte count, not the running total.
                this.notifyProgress(read);
            }


        } catch (ConnectException ce) {
            // FileNotFoundException is caught before IOException because it is a subclass; these
            // two are marked retryable, while the general IOException case below is thrown without
            // that mark.
            LOG.debug("Connect Exception while downloading file: " + url,
                    ce);
            InstallerException ee =
                new InstallerException("Connect Exception while downloading file: " + url, ce);
            ee.setRetryable(true);
            //rollback progress
            success = false;
            throw ee;
        } catch (FileNotFoundException ce) {
            LOG.debug("RemoteFile:: " + url + " does not exits!", ce);
            InstallerException ee =
                new InstallerException("ConnectException while downloading file: " + url, ce);
            ee.setRetryable(true);
            success = false;
            throw ee;
        } 
        catch (IOException ex) {
            String msg = "There is an error while downloading file: " + this.url;
            LOG.debug(msg, ex);
            success = false;
            throw new InstallerException(msg);
        } finally {
            // Also reached on cancel, where success is still false, so a cancelled transfer
            // reports its bytes back as negative progress and zeroes the counter.
            if (!success) {
                rollbackProgress();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    LOG.debug("There is an error while closing remote file stream: " +
                        url, ex);
                }
            }
            // The file must be closed before the checksum step below reads it from disk.
            this.closeOutput();

        }
        
        // postponing checksum verification after download is complete    
        if (this.complete && this.success && this.expectedChecksum != null) {
            // On a mismatch, progress is rolled back and a retryable FileTransferException carries
            // the localized message with the file path. The file stays on disk until the next
            // download() call deletes it after it fails the length or checksum test.
            String foundChecksum = this.verifyChecksum();
            if(!this.success){ 
                String errorMsg = "Checksum failed, expected: " + this.expectedChecksum +
                " but was: " + foundChecksum +
                " for file " + this.url;
                LOG.error(errorMsg);
                String localizedError = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CHECKSUM_FAIL_MSG, 
                            true, filePath);
                FileTransferException ie = new FileTransferException(localizedError);
                ie.setRetryable(true);
                rollbackProgress();
                throw ie;
            }
        }

        if (this.complete && this.success) {
            LOG.debug("Successfully downloaded " + this.url +
                    ". Downloaded " + downloadedBytes + " bytes, " +
                    "elapsedTime: " + TextTimeVersionUtils.toDuration(elapsedMillis));
        }

        return this.success;
    }
    
    /**
     * Undoes reported progress: the listener gets minus the bytes counted so far, e.g. -5000 after
     * 5000 bytes, and the counter restarts at zero.
     */
    private void rollbackProgress() {
        notifyProgress(-1l * downloadedBytes);
        downloadedBytes=0;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getContentLength() {
        return contentLength;
    }

    public URL getUrl() {
        return url;
    }

    public void setFilePath(String path){
        this.filePath = path;
    }


    @Override
    public String toString() {
        // The percentage is downloaded over contentLength times 100 in float; e.g. 250 of 1000
        // gives 25.0.
        return url + " size: " + contentLength + " downloaded: " +
                downloadedBytes + " remaining time: " +
                this.getRemainingSeconds() + " sec, elapsed time: " +
                this.getElapsedMillis() + ", " +
                ((float)downloadedBytes / contentLength * 100) + " %";
    }

    

    public void setAlreadyDownloaded(boolean alreadyDownloaded) {
        this.alreadyDownloaded = alreadyDownloaded;
    }

    public boolean getAlreadyDownloaded() {
        return alreadyDownloaded;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    /**
     * The rate is in bytes per millisecond, so res is first in milliseconds. For example, 2000000
     * bytes in 4000 ms is 500 bytes/ms; with 8000000 bytes left, res is 16000 ms and 16.0 seconds
     * is returned. A result of one millisecond or less, including a negative one once more than
     * contentLength has been counted, gives UNKNOWN_ETA.
     */
    public float getRemainingSeconds() {
        float dSec = (float)downloadedBytes / (float)this.getElapsedMillis();
        float res = (float)(contentLength - downloadedBytes) / dSec;

        if ((int)res <= 1) {
            return UNKNOWN_ETA;
        }

        res /= 1000;

        return res;
    }
}
