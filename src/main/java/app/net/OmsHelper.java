/*
 * Requests per-archive download URLs from a remote service and reports install metrics back to it,
 * through one shared singleton. requestDownloadLinks checks the login cookie and refreshes the
 * auth token, may drop the system proxy for a local cache, and posts a JSON body of file names
 * plus metadata. It then maps each returned filename back to its Archive. A service error for a
 * timed-out token triggers a token refresh and a recursive call of the same request, and other
 * failures become OmsServiceException. The session id from a successful request can be stored on
 * the instance, and postMetrics later sends it with the metrics.
 */
package app.net;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.MessageHandler;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import app.auth.AuthException;
import app.auth.AuthSessionHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;

public class OmsHelper {

	private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.network.OMSHelper");
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance,
	 * so sessionId is shared by every caller.
	 */
	private static final OmsHelper instance = new OmsHelper();
	/**
	 * Written by requestDownloadLinks when storeSessionId is true, and read by getSessionId and
	 * postMetrics; null until a request stores one.
	 */
	private String sessionId;
	
	private OmsHelper() {
	}
	
	public static OmsHelper getInstance() {
		return instance;
	}

	/**
	 * The session id of the last download-link request that stored it; postMetrics sends it.
	 */
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Returns a map from each requested Archive to its download URL. AuthException and socket or
	 * unknown-host exceptions reach the caller unchanged. Service errors, unreadable JSON and any
	 * other exception are wrapped in OmsServiceException. addonList and devices are iterated
	 * directly, so both must be non-null.
	 */
	public Map<Archive, URL> requestDownloadLinks(
			String edGUP,
			MessageHandler statusMH,
			Set<Archive> toDownload,
			String edition,
			InstallConsts.InstallType installType,
			String productVersion, 
			String defaultVersion,
			Set<String> devices, 
			Set<String> addonList,
			boolean storeSessionId) throws OmsServiceException, AuthException,
			UnknownHostException, HttpHostConnectException,
			NoRouteToHostException, SocketException {
		// The cookie check and token refresh run only when the session reports a login; otherwise
		// the body carries whatever token the session already holds.
		if (AuthSessionHolder.getInstance().getSession().isLoggedIn()) {
			// Step 1: check auth and cookie
			Cookie cookie = AuthSessionHolder.getInstance().getSession().getCookie();
			// An absent or already expired cookie fails with status 401 before any network call is
			// made.
			if (cookie == null || cookie.isExpired(new Date())) {
				// Not logged-in, bail out
				AuthException ae = new AuthException("Authentication error");
				ae.setStatusCode(401);
				logger.debug("Authentication error: cookie expired. " + ae.getMessage());
				throw ae;
			}
			
			try {
				// Refreshing here means the token read into the body below is current. Network
				// errors are rethrown as they are so callers can tell an unreachable host from a
				// rejected login, and any other failure becomes an AuthException with status -1.
				AuthSessionHolder.getInstance().getSession().refreshToken();
			} catch (AuthException e1) {
				throw e1;
			} catch (UnknownHostException  | SocketException e) {
				logger.debug("Unknown host error: " + LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST, true), e);				
				throw e;
			} catch (Exception e) {
				String message = MessageFormat.format("Authentication error: {0}", e.getMessage());
				AuthException ae = new AuthException(e.getMessage());
				ae.setStatusCode(-1);
				logger.debug(message);
				throw ae;
			}
		}
		
		// Bypass the proxy when downloading from a local cache
		boolean useLocalDownload = RuntimeUtilities.checkLocalCache(productVersion, defaultVersion);
		// Saves the current proxy properties and clears them, so the HTTP client created below
		// connects directly; ProxySettings.reapplySavedProxy can restore them.
		if(useLocalDownload){
			ProxySettings.captureSystemProxy();
		}
		
		// Step 2: prepare HTTP request
		Map<Archive, URL> archiveLinks = new HashMap<Archive, URL>();
		// Each file name is the archive name with edGUP appended, e.g. archive "core" with edGUP
		// "_x" sends "core_x". The set drops duplicates, so two archives with the same name
		// produce one entry.
		Set<String> files = new HashSet<String>();
		for (Archive archive : toDownload) {
			files.add(archive.getName() + edGUP);
		}
		JSONObject requestBody = new JSONObject();
		String token = AuthSessionHolder.getInstance().getSession().getToken();
		requestBody.put("token", token);
		JSONArray filesArray = new JSONArray();
		for (String archiveName : files) {
			filesArray.add(archiveName);
		}
		requestBody.put("files", filesArray);
		
		//request body  meta data
		LinkedHashMap<String, Object> metadata = new LinkedHashMap<String, Object>();
		
		// For a local cache the metadata names defaultVersion instead of productVersion.
		if(useLocalDownload){
			//Local cache requests the default version archive list from OMS
			metadata.put("product_version", defaultVersion); 
		}else{
			metadata.put("product_version", productVersion);
		}
		
		metadata.put("install_type", installType.name());
		
		metadata.put("edition", TextTimeVersionUtils.stripHtml(edition));
		// Carries the simple class name of the status handler, or the literal string "null" when
		// no handler is given.
		metadata.put("products", statusMH != null? statusMH.getClass().getSimpleName() : "null");
		metadata.put("platform", RuntimeUtilities.getInstallPlatform().name());
		// Sent only as a metadata value; this method opens a single request.
		int numConnections = 4;
		metadata.put("number_parallel", numConnections);
		JSONArray addonsJson = new JSONArray();
        JSONArray devicesJson = new JSONArray();
        for (String addonItem: addonList) {
        	addonsJson.add(addonItem);
        }
        for (String deviceItem: devices) {
        	devicesJson.add(deviceItem);
        }        
        metadata.put("add_ons", addonsJson);
        metadata.put("devices", devicesJson);
		requestBody.put("metadata", metadata);

		HttpPost httpPost = new HttpPost(RuntimeUtilities.InstallerSetting.OMSDownloadlinkURL.getValue());
		 StringEntity params =null;
		try {
			params = new StringEntity(requestBody.toString(), "UTF-8");
		} catch (UnsupportedCharsetException e) {
			logger.error("OMS downloadlink service request error", e);
		}
		params.setContentType("application/json");
		httpPost.setEntity(params);
		
		DefaultHttpClient httpClient = null;
		try {
			// Boolean.parseBoolean returns false for an absent or non-"true" value, so only an
			// explicit "true" selects the SSL client variant.
			if (Boolean.parseBoolean(RuntimeUtilities.InstallerSetting.BypassSSL.getValue())) {
				httpClient = HttpClientHelper.createSslClient();
			} else {
				httpClient = HttpClientHelper.createClient();
			}

			// Step 3: send the request and read the response
			HttpResponse resp = httpClient.execute(httpPost);
			String rspStatusCode = Integer.toString(resp.getStatusLine().getStatusCode());
			String rspReason = resp.getStatusLine().getReasonPhrase();
			logger.debug("OMS downloadlink (" + RuntimeUtilities.InstallerSetting.OMSDownloadlinkURL.getValue() + "), service rspStatusCode: " + rspStatusCode + " rspReason: " + rspReason);
					
			// The numeric status is mapped through HttpStatus. OK reads the body, NotFound is
			// reported as an unreachable host, and every other status becomes OmsServiceException
			// carrying the raw code.
			switch (HttpStatus.fromStatusCode(Integer.parseInt(
					rspStatusCode))) {
			case OK:
				//parse JSON response
	            JSONParser parser = new JSONParser();
	            JSONObject json = (JSONObject) parser.parse(new InputStreamReader(resp.getEntity().getContent()));
	            // The body's success flag decides between reading the download links and reading
	            // error_code and message.
	            boolean success = Boolean.parseBoolean(json.get("success").toString());
	            if(success){
	            	JSONObject downloadLinks = (JSONObject) json.get("downloads");
	            	String session_id = downloadLinks.get("session_id").toString();
	    			if(storeSessionId){
	    				this.sessionId = session_id ;
	    			}	    			
	    			JSONArray jArray = (JSONArray) downloadLinks.get("urls");
	    			for (int i = 0; i < jArray.size(); i++) {
	    				JSONObject downloadLink = (JSONObject) jArray.get(i);
	    				Archive archive = null;
	    				String filename = downloadLink.get("filename").toString();
	    				// Matching is case-insensitive against name plus edGUP, the same form that
	    				// was sent in files, so "CORE_X" in the response maps back to archive
	    				// "core".
	    				for (Archive match : toDownload) {
	    					if (filename.equalsIgnoreCase(match.getName() + edGUP)) {
	    						archive = match;
	    						break;
	    					}
	    				}
	    				// The link arrives URL-encoded and is decoded as ISO-8859-1 before being
	    				// turned into a URL. A malformed result lands in the generic handler below
	    				// and is reported as code 500.
	    				String value = URLDecoder.decode(downloadLink.get(
	    						"download_link").toString(),"ISO-8859-1");
	    				archiveLinks.put(archive, new URL(value) ); 
	    			}
	            }else{
	            	int errorCode = Integer.parseInt(json.get("error_code").toString());
	            	String errorMsg = json.get("message").toString();
	            	logger.debug(MessageFormat.format("OMS POST downloadlink failed. Error code : {0} Error message: {1}", errorCode, errorMsg));
	            	
	            	//renew the token if it timed out
	            	if(errorCode == OmsErrorCode.TimedOutToken.getCode()){
            			String newToken = null;

            			try {
							newToken = AuthSessionHolder.getInstance().getSession().refreshToken();
						} catch (AuthException e) {
							//propagate the exception
							throw e;
						} catch (Exception e) {
							String message = MessageFormat.format("Authentication error: {0}", e.getMessage());						
						    logger.error(message);						
						    // The wrapped exception keeps the service's error code, not an HTTP
						    // status.
						    throw new OmsServiceException(errorCode, e.getMessage(), e);
						}
            			if(newToken != null){
            				//try downloadlink request again after token renewal
    		    			archiveLinks = requestDownloadLinks(
    		    					edGUP,
    		    					statusMH,
    		    					toDownload,
    		    					edition,
    		    					installType,
    		    					productVersion, 
    		    					defaultVersion,
    		    					devices, 
    		    					addonList,
    		    					storeSessionId);
            			}	            		
	            	}else{
	            		String title = LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_ERROR_TITLE, true);
		            	String detail = formatLocalized(StaticLanguageBundleKey.DOWNLOAD_ERROR_OMS_MSG, new String[] { errorMsg });
		            	// FileNotFound replaces the server text with a localized not-all-files
		            	// message. ExportComplianceDenied and the user-not-active code use the
		            	// export-compliance message, and every other code keeps the generic
		            	// message with the server text.
		            	if (errorCode == OmsErrorCode.FileNotFound.getCode()) {
	    					detail = formatLocalized(StaticLanguageBundleKey.DOWNLOAD_ERROR_OMS_MSG, LocaleManager
	    							.getLocalizedString(
	    									StaticLanguageBundleKey.NOT_ALL_FILES_FOUND_OMS_MSG, true));
	    				}else if(errorCode == OmsErrorCode.ExportComplianceDenied.getCode() || errorCode == OmsErrorCode.EllarelUserNotActive.getCode()){
	    					detail = formatLocalized(StaticLanguageBundleKey.EXPORT_COMPLIANCE_DENIED_OMS_MSG, new String[] { errorMsg });
	    				}

	    				logger.error(title + " " + detail);
		            	throw new OmsServiceException(errorCode, detail);
	            	}
	            }
				break;
			case NotFound:
				// An HTTP 404 is thrown as UnknownHostException, which the handler below logs and
				// rethrows, so callers treat it like an unreachable host.
				throw new UnknownHostException("Could not reach: " + RuntimeUtilities.InstallerSetting.OMSDownloadlinkURL.getValue());
			default: 
				String error = "Unexpected Exception for: " + RuntimeUtilities.InstallerSetting.OMSDownloadlinkURL.getValue() + ", code: " + HttpStatus.fromStatusCode(Integer.parseInt(
                    rspStatusCode));
				logger.error(error);
				throw new OmsServiceException(Integer.parseInt(rspStatusCode),error);
			}
		}catch(AuthException ae){
			//propagate the exception
			throw ae;
		}catch (OmsServiceException oe) {		
			//propagate the exception
			throw oe;
		} catch (SocketException | UnknownHostException ce) {
			logger.error("Exception is encountered during OMS downloadlink request. ",ce);
			throw ce;
		} catch (ParseException pe) {
			logger.error("OMS downloadlink request error", pe);
			// Unreadable JSON is reported with the HttpStatus NotFound code.
			throw new OmsServiceException(HttpStatus.NotFound.getCode(), pe.getMessage(), pe);
		} catch (Exception e) {
			logger.error("OMS downloadlink request error", e);
			throw new OmsServiceException(500, e.getMessage(), e);
		} finally {
			// Each call shuts down its own client's connections on success or failure, including
			// the inner call made for a token retry.
			httpClient.getConnectionManager().shutdown();
		}	
		return archiveLinks;
	}
	
	/**
	 * The cast passes the varargs on as separate format arguments rather than as one array
	 * argument.
	 */
	private String formatLocalized(LanguageBundleKey key, String... params) {
		return LocaleManager.getLocalizedString(key, true, (Object[]) params);
	}
	
	/**
	 * Service error codes read from error_code in a failed response body; they are separate from
	 * HTTP statuses even where the numbers coincide.
	 */
	public enum OmsErrorCode {
		MissingRequiredToken(401),
		MissingRequiredFilenames(402),
		InvalidToken(403),
		TimedOutToken(404),
		UnknownEllarelUser(405),
		ExportComplianceDenied(406),
		WIVersionNotSupported(407),
		FileNotFound(408),
		ProductNotAvailable(409),
		EllarelUserNotActive(410),
		UnexpectedServerError(500);

		private int code;
		
		OmsErrorCode(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
	}
	
	/**
	 * Sends one metrics record tagged with the stored session id and returns nothing. Every
	 * Throwable raised while sending is logged at debug level and not rethrown.
	 */
	public void postMetrics(String downloadStatus,
			String installStatus,
			long started, 
			long completed, 
			long totalSize, 
			int totalDlFiles, 
			int totalFailedFiles,
			int totalRetries, 
			String downloadMessage){
		// Metrics are posted only when PayloadURL has no value; otherwise the method does nothing.
		if (RuntimeUtilities.InstallerSetting.PayloadURL.getValue() == null) {
			//request body 
			JSONObject requestBody = new JSONObject();
			
			requestBody.put("session_id", this.sessionId);
			LinkedHashMap<String, Object> metric = new LinkedHashMap<String, Object>();
			metric.put("download_status", downloadStatus);
			metric.put("install_status", installStatus);
			metric.put("started", started); 
			metric.put("completed", completed); 
			metric.put("total_size", totalSize);
			metric.put("total_dl_files", new Integer(totalDlFiles));
			metric.put("total_failed_files", new Integer(totalFailedFiles)); 
			metric.put("total_retries", new Integer(totalRetries));
			metric.put("message", downloadMessage); 
			requestBody.put("metric", metric);	
	
			HttpPost httpPost = new HttpPost(RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.OMSMetricURL));
			StringEntity params =null;
			try {
				params = new StringEntity(requestBody.toString(), "UTF-8");
			} catch (UnsupportedCharsetException e) {
				logger.error("OMS POST metric request error", e);
			}
			params.setContentType("application/json");
			httpPost.setEntity(params);
			
			DefaultHttpClient httpClient = null;
			BufferedReader reader = null;
			try {
				if (Boolean.parseBoolean(RuntimeUtilities.InstallerSetting
						.BypassSSL.getValue())) {
					httpClient =  HttpClientHelper.createSslClient();
				} else {
					httpClient = HttpClientHelper.createClient();
				}
	
				// send the request and read the response
				HttpResponse resp = httpClient.execute(httpPost);
				String rspStatusCode = Integer.toString(resp.getStatusLine().getStatusCode());
				String rspReason = resp.getStatusLine().getReasonPhrase();
				logger.debug("OMS Metric link (" + RuntimeUtilities.InstallerSetting.OMSMetricURL.getValue() + "), service rspStatusCode: " + rspStatusCode + " rspReason: " + rspReason);
				
				StringBuilder entityString = new StringBuilder();
				String line = "";
				// The body is read fully into text first, so it can be both parsed and logged on
				// success.
				reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
				while ((line = reader.readLine()) != null) {
					entityString.append(line).append("\n");
				}
			
		        JSONParser parser = new JSONParser();
		        JSONObject json = (JSONObject) parser.parse(entityString.toString());    
				if(! Boolean.parseBoolean(json.get("success").toString()) ){				
					int errorCode = Integer.parseInt(json.get("error_code").toString());
					String errorMsg = json.get("message").toString();
					logger.debug(MessageFormat.format("OMS POST metric failed. Error code : {0} Error message: {1}", errorCode, errorMsg));
				}
				else{
				    logger.debug(MessageFormat.format("OMS POST metric completed. posted : {0} response: {1}", httpPost.toString(), entityString.toString()));
				}	
			}catch (Throwable t) {
				logger.debug("OMS POST metric request error", t);
			} finally {
				try{
					// The reader is closed before the connections are shut down, and a close
					// failure is only logged.
					if (reader!=null)reader.close();
				}catch(IOException e){
					logger.debug("OMS POST metric request error", e);
				}
				httpClient.getConnectionManager().shutdown();
			}
		}
	}	
}
