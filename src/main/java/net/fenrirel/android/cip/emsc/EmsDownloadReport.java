/*
 * Keeps a persistent log of release downloads, download failures and certificate states as a JSON
 * array in one private app file. Each public write method takes the static one-permit semaphore
 * and reloads the array from the file, so records written through other instances are seen. It
 * then builds a new array that drops the records it replaces and adds the new one, swaps it into
 * reports, rewrites the whole file and releases the permit in a finally block. recordCertificate
 * rewrites only when it changed something. The constructor does one locked load, and the read
 * methods use whatever the last load or write left in memory without locking or reloading.
 */
package net.fenrirel.android.cip.emsc;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Semaphore;

import net.fenrirel.android.cip.CertificateInfo;
import net.fenrirel.android.cip.DebugConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import net.fenrirel.android.cip.vpn.VpnBackend;
import net.fenrirel.android.cip.vpn.f.CipStatus;

public class EmsDownloadReport {

	/**
	 * Static, so every instance in the process shares it, and its single permit allows one
	 * load-modify-store at a time. Each successful acquireAndLoad must be matched by exactly one
	 * unlock.
	 */
	private static Semaphore lock = new Semaphore(1);
	
	private final static String KEY_STARTED = "started";
	private final static String KEY_COMPLETED = "completed";
	private final static String KEY_INTERRUPTIONS = "interruptions";
	private final static String KEY_FILE = "file";
	private final static String KEY_RELEASE_ID = "release_id";
	private final static String KEY_TYPE = "type";
	private final static String KEY_DATETIME = "datetime";
	private final static String KEY_URL = "url";
	private final static String KEY_MESSAGE = "message";
	private final static String KEY_VERSION = "version";
	private final static String REPORT_FILE = "EmsReport";
	private final static String TYPE_DOWNLOADED = "downloaded";
	private final static String TYPE_FAILED = "failed";
	private final static String KEY_CERT_SERIAL = "certificate_serial_number";
	private final static String KEY_CERT_STATE = "certificate_state";
	private final static String KEY_CERT_TIME = "certificate_time";
	private final static String KEY_CERT_NAME = "certificate_name";
	private final static String KEY_CERT_ISSUER = "certificate_issuer_name";
	private final static String KEY_CERT_EXPIRE = "certificate_expire";
	private final static String KEY_CERT_NOT_BEFORE = "certificate_not_before";
	private final static String KEY_CERT_VALID = "certificate_valid";
	File reportFile = null;
	/**
	 * Holds file records (keyed by file and type) and certificate records (keyed by serial number,
	 * with empty file and type). It is non-null after any completed load.
	 */
	private JSONArray reports = null;
	Context context = null;
	
	/**
	 * Loads the stored records once so the getters work at once. If the wait for the lock is
	 * interrupted, nothing is loaded and reports stays null.
	 */
	public EmsDownloadReport(Context localContext) {
		context = localContext;
		
		if (acquireAndLoad()) {
			unlock();
		}
	}
	
	/**
	 * Extract the URL's base filename
	 */
	private String baseName(String url) {
		String filename = url;

		int idx = filename.lastIndexOf("/");
		if (idx >= 0 && filename.length() > 1) {
			filename = filename.substring(idx + 1);
		}
		
		return filename;
	}
	
	/**
	 * True only when the new state's numeric code is strictly greater than the stored one, so
	 * repeating the same state never counts as later.
	 */
	private boolean isLaterState(String prevState, String currentState) {
		return CipStatus.stateCode(currentState) > CipStatus.stateCode(prevState);
	}
	
	/**
	 * File records have no serial key, so getString throws, the exception is swallowed and the
	 * record counts as not a certificate.
	 */
	private boolean hasSerialNumber(JSONObject jobj) {
		String serialNumber = null;
		
		try {
			serialNumber = jobj.getString(KEY_CERT_SERIAL);
		}catch (JSONException e) { 
		}
		
		return serialNumber != null;
	}
	
	/**
	 * Case-insensitive on both file name and type. Entries without a file key never match, and
	 * certificate records carry an empty file, so they match only an empty name.
	 */
	private boolean matchesFileAndType(JSONObject jobj, String thefile, String thetype) {
		String file = null; 
		String type = null;
		if (jobj.has(KEY_FILE)) {
			try {
				file = jobj.getString(KEY_FILE);
				type = jobj.getString(KEY_TYPE);
			}catch (JSONException jex) {
				if (DebugConfig.loggingEnabled){
					Log.e("SafeMove", "EMSDownloadReport match JSON exception " + jex.getLocalizedMessage());
				}
			}
			
			if ((file != null && file.equalsIgnoreCase(thefile)) &&
					(type != null && type.equalsIgnoreCase(thetype))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True means the stored record is to be replaced. That happens for the same serial with a
	 * higher state code, for the same serial under a different stored name, or for any different
	 * serial. A record is kept only if it has the same serial, a state that is not later and the
	 * same or no name.
	 */
	private boolean matchesCertificate(JSONObject jobj, CertificateInfo cert, String state) {
		String serialNumber = null;
		String previousState = null;
		String name = null;
		
		try {
			serialNumber = jobj.getString(KEY_CERT_SERIAL);
			previousState = jobj.getString(KEY_CERT_STATE);
			name = jobj.getString(KEY_CERT_NAME);
		}catch (JSONException jex) {
		}
		
		if (serialNumber == null)
			return false;
		
		if (cert.serialNumber.equals(serialNumber) && isLaterState(previousState, state) ||
				!cert.serialNumber.equals(serialNumber) ||
				(name != null && cert.serialNumber.equals(serialNumber) && !cert.summary.equals(name))) {
			return true;
		}
		
		return false;
	}

	
	/**
	 * Call only while holding the permit; a release without a matching acquire would let two
	 * writers in at once.
	 */
	private void unlock() {
		lock.release();
	}
	
	private String currentTimestamp() {
		String ret = null;
		// Formats as year, month, day, hour, minute and second digits followed by "Z", 15
		// characters in UTC, so the values sort as text in time order.
		Time time = new Time("UTC");
		time.setToNow();
		ret = time.format("%Y%m%d%H%M%SZ");
		
		return ret;
	}
			
	/**
	 * Returns true with the permit held and reports freshly loaded. Returns false when
	 * interrupted, with the permit not held, so callers must then skip both the work and unlock.
	 */
	private boolean acquireAndLoad() {
		try {
			lock.acquire();
			updateFromReport();
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Stores reports to file.
	 * Assumes that reports are correct.
	 */
	private void storeReport() {
		// Store report to file
		FileOutputStream os = null;
		
		try {
		    // The whole array is written each time rather than appended, so the file always holds
		    // exactly the in-memory list.
		    context.deleteFile(REPORT_FILE);
		    os = context.openFileOutput(REPORT_FILE, Context.MODE_PRIVATE);
		    os.write(reports.toString().getBytes("UTF8"));
		}catch(FileNotFoundException e){
			 Log.w("SafeMove", "FileNotFoundException at EMSDownloadReport.storeReport(): " +e.getLocalizedMessage());
		}
		catch (UnsupportedEncodingException e1) {
			if (DebugConfig.loggingEnabled){
				Log.e("SafeMove", "EMSDownloadReport UnsupportedEncodingException: " + e1.getLocalizedMessage());
			}
		}catch(IOException ioex) {
			if (DebugConfig.loggingEnabled){
				Log.e("SafeMove", "EMSDownloadReport IOException: " + ioex.getLocalizedMessage());
			}
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				
				}
			}
		}
		
	}
	
	/**
	 * Reads the whole file in 512-byte chunks and parses it as one JSON array. A missing file or
	 * failed read or parse leaves reports as it was, and null becomes an empty array.
	 */
	private void updateFromReport() {
		// Load report from file
		FileInputStream fis = null;
		
		try {
			fis = context.openFileInput(REPORT_FILE);
		}catch(FileNotFoundException e) {
			 Log.w("SafeMove", "FileNotFoundException at EMSDownloadReport.updateFromReport(): " +e.getLocalizedMessage());
		}
		
		if (fis != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
			byte[] buf = new byte[512];
			while (true) {
				// Starting at -1 makes an IOException end the loop like end of file, keeping the
				// bytes read so far.
				int read = -1;
				
				try {
					read = fis.read(buf);
				}catch(IOException iex) {
					if (DebugConfig.loggingEnabled){
						Log.e("SafeMove", "EMSDownloadReport IOException");
					}
				}
				
				if (read < 0)
					break;
				
				baos.write(buf, 0, read);
			}
			
			String json = null;
			try {
				json = new String(baos.toByteArray(), "UTF8");
			}catch(UnsupportedEncodingException uex) {
				if (DebugConfig.loggingEnabled){
					Log.e("SafeMove", "EMSDownloadReport UnsupportedEncodingException");
				}
			} finally {
				try {
					baos.close();
				}catch(IOException ioex) {
					
				}
			}
			
			if (json != null) {
				try {
					// On a parse failure reports keeps its previous in-memory value rather than
					// being cleared.
					reports = new JSONArray(json);
				}catch(JSONException jex) {
					if (DebugConfig.loggingEnabled){
						Log.e("SafeMove", "EMSDownloadReport new JSONObject exception " + jex.getLocalizedMessage());
					}
				}
			}
		}
					
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				
			}
		}
		
		// Guarantees the write methods always have an array to loop over, even on the first run
		// with no file.
		if (reports == null)
			reports = new JSONArray();
	}
	
	/**
	 * Returns file reports as JSON array string.
	 */
	public String getReportJson() {
		String res = "";
		
		if (reports != null)
			res = reports.toString();
		
		return res;
	}
	
	/**
	 * Replaces the downloaded record for this base name and release id with one that keeps its
	 * started time and interruption count and adds a completed time and the version. If no such
	 * record exists, nothing is added.
	 */
	public void markDownloaded(String filename, String releaseId, String version) {
		if (acquireAndLoad()) {
			try {
			filename = baseName(filename);
			String downloaded = currentTimestamp();
			JSONArray newList = new JSONArray();
			
			try {
				for (int i = 0; i < reports.length(); ++i) {
					if (matchesFileAndType(reports.getJSONObject(i), filename, TYPE_DOWNLOADED)) {
						String release = reports.getJSONObject(i).optString(KEY_RELEASE_ID, null);
						// A downloaded record for the same file but another or missing release id
						// is not copied into newList, so it is dropped here.
						if (release != null && release.equalsIgnoreCase(releaseId)) {
							String started = reports.getJSONObject(i).getString(KEY_STARTED);
							String interruptions = reports.getJSONObject(i).getString(KEY_INTERRUPTIONS);
							JSONObject json = new JSONObject();
							json.put(KEY_STARTED, started);
							json.put(KEY_COMPLETED, currentTimestamp());
							json.put(KEY_INTERRUPTIONS, interruptions);
							json.put(KEY_FILE, filename);
							json.put(KEY_RELEASE_ID, releaseId);
							json.put(KEY_VERSION, version);
							json.put(KEY_TYPE, TYPE_DOWNLOADED);
							
							newList.put(json);
						}
					}else{
						newList.put(reports.getJSONObject(i));
					}
				}
			}catch(JSONException jex) {
				if (DebugConfig.loggingEnabled){
					Log.e("SafeMove", "EMSDownloadReport JSON exception " + jex.getLocalizedMessage());
				}
			}
			
			reports = newList;
			storeReport();
			} finally {
				unlock();
			}
		}
	}
	
	/**
	 * Removes every downloaded record for this base name and appends one fresh record. When
	 * startedAtMs is positive and a record with the same release id exists, its started time is
	 * kept and its count goes up by one, for example "2" becomes "3". Otherwise started is now and
	 * the count is "0".
	 */
	public void recordInterruption(String filename, String releaseId, String version, long startedAtMs) {
		if (acquireAndLoad()) {
			try {
			filename = baseName(filename);
			String started = currentTimestamp();
			String interruptions = "0";
			JSONArray newList = new JSONArray();
			try {
				for (int i = 0; i < reports.length(); ++i) {
					if (matchesFileAndType(reports.getJSONObject(i), filename, TYPE_DOWNLOADED)) {
						String release = reports.getJSONObject(i).optString(KEY_RELEASE_ID, null);
						if (release != null && release.equalsIgnoreCase(releaseId)) {
							if (startedAtMs > 0) {
								started = reports.getJSONObject(i).getString(KEY_STARTED);
								interruptions = reports.getJSONObject(i).getString(KEY_INTERRUPTIONS);
								int i_int = 0;
								try{
									i_int = Integer.parseInt(interruptions);
								}catch(RuntimeException rex){
									if (DebugConfig.loggingEnabled){
										Log.e("SafeMove", "EMSDownloadReport getJSONArray exception " + rex.getLocalizedMessage());
									}
								}
								// An unparseable stored count is read as 0, so it becomes "1".
								interruptions = ""+(i_int + 1);
							}
						}
					}else{
						newList.put(reports.getJSONObject(i));
					}
				}
			}catch(JSONException jex) {
				if (DebugConfig.loggingEnabled){
					Log.e("SafeMove", "EMSDownloadReport JSON exception " + jex.getLocalizedMessage());
				}
			}

			try {
				JSONObject json = new JSONObject();
				json.put(KEY_STARTED, started);
				json.put(KEY_INTERRUPTIONS, interruptions);
				json.put(KEY_FILE, filename);
				json.put(KEY_RELEASE_ID, releaseId);
				json.put(KEY_VERSION, version);
				json.put(KEY_TYPE, TYPE_DOWNLOADED);
				newList.put(json);
			}catch(JSONException jex) {
				if (DebugConfig.loggingEnabled){
					Log.e("SafeMove", "EMSDownloadReport JSON exception " + jex.getLocalizedMessage());
				}
			}
			
			reports = newList;
			storeReport();
			} finally {
				unlock();
			}
		}
	}
	
	/**
	 * Keeps at most one failed record per base name by dropping the old ones first. A new one is
	 * added only when releaseId, url and message are all non-null, so passing a null message just
	 * clears that file's failure.
	 */
	public void recordFailure(String filename, String releaseId, String version, String url, String message) {
		
		if (acquireAndLoad()) {
			try {
			filename = baseName(filename);
			JSONArray newList = new JSONArray();
			
			try {
				for (int i = 0; i < reports.length(); ++i) {
					if (!matchesFileAndType(reports.getJSONObject(i), filename, TYPE_FAILED)) {
						newList.put(reports.getJSONObject(i));
					}
				}
			}catch(JSONException jex) {
				if (DebugConfig.loggingEnabled){
					Log.e("SafeMove", "EMSDownloadReport JSON exception " + jex.getLocalizedMessage());
				}
			}
			
			if ((releaseId != null) && (url != null) && (message != null)) {
				try {
					JSONObject json = new JSONObject();
					json.put(KEY_DATETIME, currentTimestamp());
					json.put(KEY_FILE, filename);
					json.put(KEY_RELEASE_ID, releaseId);
					json.put(KEY_VERSION, version);
					json.put(KEY_TYPE, TYPE_FAILED);
					json.put(KEY_URL, url);
					json.put(KEY_MESSAGE, message);
					newList.put(json);
				}catch(JSONException jex) {
					if (DebugConfig.loggingEnabled){
						Log.e("SafeMove", "EMSDownloadReport JSON exception " + jex.getLocalizedMessage());
					}
				}
			}
			
			reports = newList;
			storeReport();
			} finally {
				unlock();
			}
		}
	}
	
	/**
	 * Certificate records are replaced as matchesCertificate decides and a new record is appended
	 * when anything was replaced or no certificate record existed yet.
	 */
	public void recordCertificate(CertificateInfo cert, String state) {
		
		if (acquireAndLoad()) {
			try {
			JSONArray newList = new JSONArray();
			boolean updated = false;
			boolean existing = false;
			
			try {
				for (int i = 0; i < reports.length(); ++i) {
					if (hasSerialNumber(reports.getJSONObject(i))) {
						existing = true;
						if (matchesCertificate(reports.getJSONObject(i), cert, state)) {
							updated = true;
						} else {
							newList.put(reports.getJSONObject(i));
						}
					}else{
						newList.put(reports.getJSONObject(i));
					}
				}
			}catch(JSONException jex) {
				if (DebugConfig.loggingEnabled){
					Log.e("SafeMove", "EMSDownloadReport JSON exception " + jex.getLocalizedMessage());
				}
			}
			
			// With no certificate records, existing is false and the record is appended. If every
			// stored certificate record was kept, nothing is appended and the file is left
			// untouched.
			if (updated || !existing) {
				try {
					JSONObject json = new JSONObject();
					json.put(KEY_CERT_SERIAL, cert.serialNumber);
					json.put(KEY_CERT_STATE, state);
					json.put(KEY_CERT_TIME, currentTimestamp());
					json.put(KEY_CERT_NAME, cert.summary);
					json.put(KEY_CERT_ISSUER, cert.issuer);
					json.put(KEY_CERT_EXPIRE, cert.expiry);
					json.put(KEY_CERT_NOT_BEFORE, cert.notBefore);
					json.put(KEY_CERT_VALID, cert.valid);
					// Empty file and type keep this record out of the file-name matches used by
					// the download and failure methods.
					json.put(KEY_FILE, "");
					json.put(KEY_TYPE, "");
					newList.put(json);
				}catch(JSONException jex) {
					if (DebugConfig.loggingEnabled){
						Log.e("SafeMove", "EMSDownloadReport JSON exception " + jex.getLocalizedMessage());
					}
				}
				
				reports = newList;
				storeReport();
			}
			} finally {
				unlock();
			}
		}
	}
	
	/**
	 * Tells whether argument certificate exists in report with state code 2.
	 * Assumes certificate with null serial number is invalid.
	 */
	public boolean hasActiveCertificate(CertificateInfo cert) {
		boolean found = false;
		
		if (cert != null && cert.serialNumber != null) {
			try {
				for (int i = 0; i < reports.length(); ++i) {
					if (hasSerialNumber(reports.getJSONObject(i))) {
						
						String serialNumber = null;
						String state = null;
						try {
							serialNumber = reports.getJSONObject(i).getString(KEY_CERT_SERIAL);
							state = reports.getJSONObject(i).getString(KEY_CERT_STATE);
						}catch (JSONException jex) {
						}
						
						if (serialNumber != null && state != null) {
							// right certificate?
							if (cert.serialNumber.equals(serialNumber) ) {
								if (CipStatus.stateCode(state) == VpnBackend.STATE_CONNECTED) {
									found = true;
									
								}
							}
						}
					}
				}
			}catch(JSONException jex) {
				if (DebugConfig.loggingEnabled){
					Log.e("SafeMove", "EMSDownloadReport JSON exception " + jex.getLocalizedMessage());
				}
			}
		}
			
		return found;
	}
	
	/**
	 * Returns the live array rather than a copy. Each write swaps in a new array, so a reference
	 * held across a write no longer reflects the stored records.
	 */
	public JSONArray getReports() {
		return reports;
	}
}
