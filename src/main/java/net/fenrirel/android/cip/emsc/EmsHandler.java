/*
 * Polls an EMS server for a release list and brings local files up to date: the app's APK, a
 * config XML, policy and extras XMLs, and .safemove configuration packages. solicit() checks
 * roaming and network type, allows one worker thread named EMSThread at a time, then under a
 * partial wake lock asks EmsClient for the release XML and parses it with ReleaseXmlHandler. Each
 * release's version or release id is compared with values kept in default SharedPreferences, and
 * newer files are fetched through fetchUrl, fetchBytes or the resumable downloadFile, written
 * under the app's files directory and reported to the EmsDownloadReport. Stored versions are
 * updated so later runs skip those releases, and another solicit is requested from UpdaterService
 * whenever a newer release was seen or the response was empty. The static helpers use the
 * appContext set by the most recently constructed instance, so an instance must exist before they
 * run.
 */
package net.fenrirel.android.cip.emsc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fenrirel.android.cip.ErrorReporter;
import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.SafeMoveKeyStore;
import net.fenrirel.android.cip.SafeMoveUtils;
import net.fenrirel.android.cip.StatusListener;
import net.fenrirel.android.cip.UpdaterService;
import net.fenrirel.android.cip.XmlValidator;
import net.fenrirel.android.cip.ConfigImporter;
import net.fenrirel.android.cip.config.ConfigStore;

import org.xml.sax.SAXException;

/**
 * Responsible for connecting and interpreting the EMS server response
 */
// this handler did: (1) .apk update, (2) config update 3)policy update 4)extras update
public class EmsHandler {
  /**
   * Static, so every instance and all static helpers share the context of the most recently
   * constructed handler; applyPolicyFiles and saveConfFile dereference it and depend on a
   * constructor having run first.
   */
  private static Context appContext;
  /**
   * Receives the VPN certificate report at the start of each run, plus interruption, download and
   * failure events for every release that is fetched.
   */
  private EmsDownloadReport statusReporter;
  private static final String THREAD_NAME = "EMSThread";
  /**
   * Assigned inside the worker thread on every run, before isVersionNewer and isReleaseIdChanged
   * read it; versions are stored under keys such as "CONFIG.XML", with the release id under the
   * same key plus "-releaseId".
   */
  SharedPreferences prefs = null;
  /**
   * Created only while null, and set back to null by the ImportEventHandler callbacks, so at most
   * one importer is held at a time.
   */
  ConfigImporter importTask = null;
  BroadcastReceiver statusReceiver;
  /**
   * Written by statusReceiver on the main thread and read by the worker thread for the certificate
   * report; stays null until a VPN status broadcast arrives.
   */
  Bundle extras;
  /**
   * Installed version name, compared in solicit() with the version embedded in APK file names.
   */
  private String lastApkVersion;
  ImportEventHandler importEventHandler;

  /**
   * Registers for VPN status broadcasts and queries the current status.
   */
  public EmsHandler(Context context, EmsDownloadReport reporter) { 
	  // The receiver only keeps the extras of the latest status broadcast; a null intent leaves
	  // the previous extras in place.
	  this.statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				extras = intent.getExtras();
			}
		}  
	  };
	    appContext = context;
	    try {
	        lastApkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        // With an empty installed version, compareVersions ranks any APK version as newer, so
	        // an APK release is then always downloaded.
	        lastApkVersion = "";
	    }
	    this.importEventHandler = new ImportEventHandler();
	    this.statusReporter = reporter;
        // The receiver is registered before the query is sent, so the status answer to that query
        // is already caught by it.
        IntentFilter ifil = new IntentFilter("net.fenrirel.cip.ACTION_VPN_STATUS");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(statusReceiver, ifil);
        Intent statusIntent = new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(statusIntent);
	  }

  /**
   * Fetches a URL and returns the body as a string, or an empty string on failure.
   */
  private String fetchUrl(String url) {
	  // Reads the whole body one character at a time, decoded as UTF-8, and returns it as one
	  // string; callers treat the empty result as no data.
	  HttpURLConnection conn = null;
    Reader is = null;
    String response = "";
    try {
      URL u = new URL(url);
      conn = (HttpURLConnection) u.openConnection();
      conn.connect();
      
      is = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

      StringBuffer contents = new StringBuffer();
      int c;
      while ((c = is.read()) != -1)
        contents.append((char) c);
      response = contents.toString();
      
    } catch (Exception e) {
      // Any failure, including a malformed URL, a failed connect or an HTTP error status (where
      // getInputStream throws), ends up here and yields the empty string.
      AppLogger.logDebug(e.getMessage());
      response = "";
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
	// Disconnecting after the reader is closed releases the connection even when reading failed
	// part way.
	if (conn != null) {
		conn.disconnect();
	}
    }
    return response;
  }

  /**
   * Generate a new EMS solicit operation
   */
  private void scheduleSolicit(int time, String logMessage) {
	  // Only hands the delay to UpdaterService as an extra of ACTION_EMS_SOLICIT; this method
	  // neither waits nor schedules anything itself.
	  Intent i = new Intent(appContext, UpdaterService.class);
	  i.setAction("ACTION_EMS_SOLICIT");
	  i.putExtra("EXTRA_EMS_SOLICIT_TIME", time);
	  appContext.startService(i);

	  if (DebugConfig.loggingEnabled) {
		  Log.i("SafeMove", logMessage);
	  }
	}

  /**
   * Apply policy files obtained as plain byte arrays.
   */
  public static void applyPolicyFiles(final Map<String, byte[]> filesData) {
    if (DebugConfig.loggingEnabled) {
      Log.i("SafeMove", "Applying IpSec policy files");
    }
    // Files go to the esa-config directory under the app's private files directory, which is
    // created on first use.
    File ipSecConfigDir = new File(appContext.getFilesDir(), "esa-config");
    if (!ipSecConfigDir.exists()) {
    	if (DebugConfig.loggingEnabled) {
    		Log.i("SafeMove", "Creating IpSec policy folder [conf]");
      }
      if (!ipSecConfigDir.mkdir()) {
        Log.e("SafeMove", "fail to create conf dir");
      }    	
    }
    // Each map key names a file and each value is written as that file's full content; a write
    // failure is logged and the loop moves on to the next entry.
    for (Map.Entry<String, byte[]> fileName : filesData.entrySet()) {
      int fileNameIndex = 0;
      // True whenever the key contains a slash anywhere, not only at its start; only the part
      // after the last slash is kept.
      boolean fileNameStartsWithSlash = fileName.getKey().lastIndexOf('/') >= 0 ? true : false;
      if (fileNameStartsWithSlash) {
    	  fileNameIndex = fileName.getKey().lastIndexOf('/')+1;
      }
      // Example: key "a/b/Policy.xml" has its last slash at index 3, so the name starts at 4 and
      // becomes "Policy.xml".
      String myFileName = fileName.getKey().substring(fileNameIndex);
      if (DebugConfig.loggingEnabled) {
        Log.i("SafeMove", "Processing file " + myFileName);
      }
      FileOutputStream out = null;
      try {
        File dir = new File(appContext.getFilesDir(), "/esa-config/");
        // Lower-casing with the English locale keeps file names the same on devices whose default
        // locale changes case rules; "Policy.xml" is written as "policy.xml", overwriting any
        // existing file.
        final File file = new File(dir.toString(), myFileName.toLowerCase(Locale.ENGLISH).toString());
        out = new FileOutputStream(file);
        out.write(fileName.getValue(), 0, fileName.getValue().length);
      } catch (IOException iox) {
    	  Log.e("SafeMove", "Fail write to file: " + iox.getMessage());
      } finally {
        if (out != null) {
          try {
        	  out.close();
          } catch (IOException ie) {
        	  Log.e("SafeMove", "Fail to close file: " + ie.getMessage());
          }
        }
      }
    }
    if (DebugConfig.loggingEnabled) {
    	Log.i("SafeMove", "IpSec policy apply complete");
    }
  }
  
  /**
   * Uncompress a file to a target directory
   * 
   * @param zipFile     The zip file to extract
   * @param targetDir   The target directory
   * 
   * @return True if the operation was successful.
   */
  public static boolean unzip(final File zipFile, final String targetDir) {
      ZipFile zf = null;
      try {
          zf = new ZipFile(zipFile);
          // remove the existing target first
          File old = new File(targetDir);
          // File.delete removes only a file or an empty directory, so an existing non-empty target
          // stays and its entries are overwritten in place.
          old.delete();
          Enumeration<? extends ZipEntry> zfe = zf.entries();
          while (zfe.hasMoreElements()) {
              // An exception from any entry stops the loop and returns false; entries extracted
              // before it remain on disk.
              extractEntry(zf, zfe.nextElement(), targetDir);
          }
          return true;
      } catch (Exception e) {
      	Log.e("SafeMove", "Error while extracting file " + zipFile + ": " + e.getMessage());
          return false;
      } finally {
          if (zf != null) {
              try {
                  zf.close();
              } catch (IOException e) {
                  Log.e("SafeMove", "Error while closing file " + zipFile + ": " + e.getMessage());
              }
          }
      }
  }

  /**
   * extractEntry - Extracts one entry from a ZipFile.
   * @param zf        The ZipFile object.
   * @param ze        The ZipEntry.
   * @param targetDir The directory to place it in.  
   */
  private static void extractEntry(final ZipFile zf, final ZipEntry ze, final String targetDir) 
										throws IOException {

      // Directory entries are optional in a zip, so file entries also create their parent
      // directories below.
      if (ze.isDirectory()) {
          // make directory - we're not guaranteed to get these
          File dirs = resolveEntry(targetDir, ze.getName());
          dirs.mkdirs();
          
      } else {
          // Every destination goes through resolveEntry, so an entry name that resolves outside
          // targetDir throws and aborts the whole unzip.
          File dst = resolveEntry(targetDir, ze.getName());
          // ensure directory
          if (!dst.getParentFile().exists()) {
              dst.getParentFile().mkdirs();
          }
          InputStream in = zf.getInputStream(ze);
          OutputStream out = new FileOutputStream(dst);
          try {
              byte[] buffer = new byte[4096];
              int len;
              // Copies in 4096-byte chunks until read returns -1; a read of 0 bytes just writes
              // nothing and continues.
              while((len = in.read(buffer)) >= 0) {
                  out.write(buffer, 0, len);
              }
          } finally {
              // we must always close the output file
              out.close();
              in.close();
          }
      }
  }

  /**
   * Resolves a zip entry name against the target directory and makes sure
   * the result lies inside that directory.
   */
  private static File resolveEntry(final String targetDir, final String name) throws IOException {
      File dst = new File(targetDir, name);
      // Canonical paths resolve ".." and symbolic links before the comparison.
      String base = new File(targetDir, "").getCanonicalPath();
      // The trailing separator stops a sibling such as "/data/xy" from passing as inside
      // "/data/x".
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      String path = dst.getCanonicalPath();
      // Example: target "/data/x" with name "../y" resolves to "/data/y", which is neither the
      // base nor under "/data/x/", so it is rejected; name "a/b" resolves to "/data/x/a/b" and
      // passes.
      if (!path.equals(base) && !path.startsWith(prefix)) {
          throw new IOException("Zip entry outside of target directory: " + name);
      }
      return dst;
  }
    
  /**
   * Compares two dotted version strings part by part.
   */
  private static int compareVersions(String a, String b) {
      // Returns negative, zero or positive like compareTo. Parts are compared as integers when
      // both parse, so "1.10" beats "1.9"; otherwise as strings, so "" against "1" is negative.
      String[] av = a.split("\\.");
      String[] bv = b.split("\\.");
      for (int n = 0; n < Math.min(av.length, bv.length); n++) {
          int c;
          try {
              c = Integer.valueOf(av[n].trim()).compareTo(Integer.valueOf(bv[n].trim()));
          } catch (NumberFormatException e) {
              c = av[n].compareTo(bv[n]);
          }
          if (c != 0) {
              return c;
          }
      }
      // When all shared parts are equal the longer string counts as newer: "1.2" against "1.2.0"
      // gives 2 - 3 = -1.
      return av.length - bv.length;
  }

  /**
   * Validates the xml and, if it is valid, stores its version and release id.
   */
  private boolean validateAndSave(SharedPreferences prefs, String version, String prefName, String content, String releaseId) {
    // Only the preference entries are written here, with a synchronous commit; the caller writes
    // the file afterwards and removes these keys again if that write fails.
    if (XmlValidator.isValidXml(content)) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(prefName, version);
      editor.putString(prefName+"-releaseId", releaseId);
      editor.commit();
      return true;
    } else {
    	if (DebugConfig.loggingEnabled) {
    		Log.e("SafeMove", "validateAndSave failed for the xml associated with key: " + prefName + " version: " + version );
    	}
    	return false;
    }
  }


   /**
   * Saves file to the conf folder.
   */
  protected static boolean saveConfFile(final String fileName, byte[] data) {
    // Returns true only when the file was opened and fully written; the conf directory is created
    // on first use.
    boolean isSaved = false;
    File iPsecConfigDir = new File(appContext.getFilesDir() + "/conf/");
    if (!iPsecConfigDir.exists()) {
    	if (DebugConfig.loggingEnabled) {
    		Log.i("SafeMove", "Creating IpSec policy folder [conf]");
    	}
      if (!iPsecConfigDir.mkdir() && DebugConfig.loggingEnabled) {
        Log.e("SafeMove", "fail to create conf dir");
      }    	
    }
    FileOutputStream fos = null;
    try {
      	// The name is lower-cased with the English locale, so "POLICY.XML" is stored as
      	// conf/policy.xml.
      	fos = new FileOutputStream(new File(appContext.getFilesDir() 
      			+ "/conf/" + fileName.toLowerCase(Locale.ENGLISH)));
    } catch (FileNotFoundException e) {
    	if (DebugConfig.loggingEnabled) {
    		Log.e("SafeMove", "EMSHandler copyFile FileNotFoundException:" + fileName);
      }
    }
    if (fos != null) {
      try {
        fos.write(data, 0, data.length);
        isSaved = true;
      } catch (IOException e) {
    	  if (DebugConfig.loggingEnabled) {
    		  Log.e("SafeMove", "EMSHandler copyFile could not write file:" + fileName);
    	  }
      } finally {
        try {
          fos.close();
        } catch (IOException e) {
        	if (DebugConfig.loggingEnabled) {
        		Log.e("SafeMove", "EMSHandler copyFile fos.close fail:" + fileName);
        	}
        }
      }
    }
    return isSaved;
  }
    
  /**
   * Downloads a URL fully into memory and returns the bytes, or null when any exception occurs; an
   * HTTP error status makes getInputStream throw and so yields null.
   */
  public static byte[] fetchBytes(String urlString) {
    byte[] retVal = null;
    ByteArrayOutputStream baos = null;
    InputStream is = null;
    HttpURLConnection conn = null;
    try {
    	URL u = new URL(urlString);
        conn = (HttpURLConnection) u.openConnection();

		is = conn.getInputStream();
    	  // Determine the size of the file first.
      	int contentLength = conn.getContentLength();		
        // The announced length caps how much is kept: once the running total passes it, reading
        // stops and that chunk is not written.
        boolean lengthKnown = contentLength != -1;
        if (contentLength == -1) { // unknown length: fall back to a fixed buffer size
        	// Without a Content-Length the value only sizes the initial buffer; lengthKnown stays
        	// false, so no cap applies and the stream grows as needed.
        	contentLength = 1280000;
		}
		if (DebugConfig.loggingEnabled) {
			Log.i("SafeMove", "getHttpBytes contentLength=" + contentLength);
		}
        baos = new ByteArrayOutputStream(contentLength);

		byte[] buf = new byte[512];
		int total = 0;
		while (true) {
	      int r = is.read(buf);
	      if (r == -1) {
	        break;
	      }
	      total += r;
	      if (!lengthKnown || total <= contentLength) {
	    	  baos.write(buf, 0, r);
	      } else {
	    	  if (DebugConfig.loggingEnabled) {
	    		  Log.e("SafeMove", "Buffer overrun. Could not get file from " + urlString);
	    	  }
	        break;
	      }
	    }
	    retVal = baos.toByteArray();
    } catch (Exception e) {
    	if (DebugConfig.loggingEnabled) {
    		AppLogger.logDebug(e.getMessage());
        }
    } finally {
    	if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (baos != null) {
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
    	if (conn != null) {
    		conn.disconnect();
    	}
    }
    return retVal;
	}


  /**
   * Asks EMS for the release list and downloads every file that is newer than the local copy.
   */
  public void solicit() {
		// Returns without contacting the server when roaming is blocked or the network is 1xRTT;
		// otherwise starts the worker thread unless one is already alive.
		ConnectivityManager connmgr = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		int roamingStatus = SafeMoveUtils.getRoamingStatus(appContext);
		int roamingTypeConfig = ConfigStore.getInstance(appContext).getInt(
				"ems_solicit_check_roaming", 3);
		// A status of 0 never blocks. With the default setting 3 any non-zero status blocks; with
		// setting 2, only status 2 blocks and status 1 does not.
		boolean blockRoamingMode = (roamingStatus != 0)
				&& ((roamingTypeConfig == 3) || (roamingStatus == roamingTypeConfig));

		NetworkInfo info = connmgr.getActiveNetworkInfo();
		if (blockRoamingMode || ((info != null) && (info.getSubtype() == TelephonyManager.NETWORK_TYPE_1xRTT))) {
			if (DebugConfig.loggingEnabled) { 
				Log.e("SafeMove", "Solicit cancelled because of roaming or 2G network. roamingState="
						+ roamingStatus + " roamingTypeConfig=" + roamingTypeConfig);
			}
			return;
		}

		// Looks for a live thread named EMSThread among all threads; run() gives the worker that
		// name so this check finds it.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(THREAD_NAME) && t.isAlive()) {
				if (DebugConfig.loggingEnabled) {
					Log.w("SafeMove", "EMS thread is already running, not starting another one...");
				}
				return;
			}
		}

		new Thread(new Runnable() {
			// Compares the event version with the stored one (default "0") part by part as
			// integers. Stored "1.2": event "1.3" is newer, "1.1" is not, and "1.2.1" is newer
			// because all shared parts match and it has more parts.
			private boolean isVersionNewer(String filePrefName, String eventFileVersion) {
				String[] eventFileVers = eventFileVersion.split("\\.");
				String[] localFileVers = prefs.getString(filePrefName, "0").split("\\.");

				boolean isNewer = false;
				int curIndex = 0;
				while ((eventFileVers.length > curIndex) && (localFileVers.length > curIndex) && !isNewer) {
					Integer evi = Integer.valueOf(eventFileVers[curIndex].trim());
					Integer lvi = Integer.valueOf(localFileVers[curIndex].trim());
					if ((evi != null) && (lvi != null) && (evi > lvi)) {
						isNewer = true;
					} else if ((evi != null) && (lvi != null) && (evi < lvi)) {
						return false;
					}
					curIndex++;
				}
				if (!isNewer && (eventFileVers.length > localFileVers.length)) {
					isNewer = true;
				}
				return isNewer;
			}
			
			// Compares release ids only when ems_check_releaseid is enabled in ConfigStore; with
			// the check off, a changed id alone never triggers a download.
			private boolean isReleaseIdChanged(String filePrefName, String eventFileReleaseId) {
				boolean checkReleaseId = ConfigStore.getInstance(appContext).getBoolean("ems_check_releaseid", false);
				boolean isChanged = false;

				if (checkReleaseId) {
					String localFileReleaseId = prefs.getString(filePrefName+"-releaseId", "0");
					isChanged = (!localFileReleaseId.contentEquals(eventFileReleaseId));
				}

				return isChanged;
			}
			
			@Override
			synchronized public void run() {
				// Naming the thread is what lets solicit() detect a running worker.
				Thread.currentThread().setName(THREAD_NAME);
				PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
				// The partial wake lock keeps the CPU running during network and file work; early
				// returns release it explicitly and the finally block releases it if still held.
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SafeMove:EMSThreadWakeLock");
				wl.acquire();
				try {
				SafeMoveKeyStore.getInstance(appContext).createVpnCertificateReport(statusReporter, extras);
				EmsDefaultInfoCollector ic = new EmsDefaultInfoCollector(appContext);
				EmsClient ec = new EmsClient();
				prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
				// Collects version updates for policy, extras and .safemove files and commits them
				// once after the loop; config versions are committed immediately by
				// validateAndSave.
				SharedPreferences.Editor editor = prefs.edit();
				if (DebugConfig.loggingEnabled) {
					Log.i("SafeMove", "the solicit url:  " + ic.getRequestUrl());
				}
				String response = ec.solicit(appContext, ic);
				if (DebugConfig.loggingEnabled) {
					Log.i("SafeMove", "EMS Last Status Code:" + ec.responseCode);
				}
				// An empty response schedules a retry in 30 seconds; parse failures below end the
				// run without any retry.
				if (response.length() == 0) {
					if (DebugConfig.loggingEnabled) {
						Log.e("SafeMove", "EMSHandler empty response!");
					}
					scheduleSolicit(30, "Retrying EMS contact in 30 seconds");
					wl.release();
					return;
				}

				ReleaseXmlHandler er = new ReleaseXmlHandler();
				try {
					Xml.parse(response, er);
				} catch (SAXException e1) {
					if (DebugConfig.loggingEnabled) {
						Log.e("SafeMove", "" + e1.getMessage());
					}
					wl.release();
					return;
				} catch (Exception e1) {
					if (DebugConfig.loggingEnabled) {
						Log.e("SafeMove", "" + e1.getMessage());
					}
					wl.release();
					return;
				}

				if (DebugConfig.loggingEnabled) {
					Log.i("SafeMove", "EMSHandler successfully parsed xml response.");
				}

				if (er.releases != null && er.releases.size() > 0) {
					boolean contactAgainSoon = false;
					for (ReleaseInfo ri : er.releases) {
						if (DebugConfig.loggingEnabled) {
							Log.i("SafeMove", "file urld: " + ri.url + "; version: "
									+ ri.version + " releaseId: " + ri.releaseId + " size: " + ri.size);
						}
						
						// Matching is done on an upper-cased copy while ri.url keeps its case for
						// fetching. The checks are separate ifs, so a URL meeting several
						// conditions is handled by each matching branch.
						String urlToCheck = ri.url.toUpperCase(Locale.ENGLISH);

						if (urlToCheck.contains("CONFIG.XML")) {
							if (isVersionNewer("CONFIG.XML", ri.version) || isReleaseIdChanged("CONFIG.XML", ri.releaseId)) {
								if (DebugConfig.loggingEnabled) {
									Log.i("SafeMove", "config xml release found");
								}
								// Set as soon as a newer release is seen, whether or not the fetch
								// below succeeds, so a follow-up contact is scheduled either way.
								contactAgainSoon = true;
								statusReporter.recordInterruption("CONFIG.XML", ri.releaseId, ri.version, 0);
								String fetchedConfig = fetchUrl(ri.url);
								// The string is turned back into bytes in the platform default
								// charset, and those bytes are what is written to config.xml.
								byte[] bytes = fetchedConfig.getBytes();
								if (bytes.length > 0) {
									if (DebugConfig.loggingEnabled) {
										Log.i("SafeMove", "config xml release found " + fetchedConfig);
									}
									// The version is committed before the file is written; on an
									// IOException the catch removes both keys, so the next run
									// treats the release as new again.
									if (validateAndSave(prefs, ri.version, "CONFIG.XML", fetchedConfig, ri.releaseId)) {
										try {
						                    FileOutputStream fos = appContext.openFileOutput("config.xml", Context.MODE_PRIVATE);
						                    try {
						                    	fos.write(bytes);
						                    } finally {
						                    	fos.close();
						                    }
						                    // The file must be on disk before ConfigStore reloads
						                    // it and before UpdaterService is told to reload the
						                    // configuration.
						                    ConfigStore.reload(appContext);
											Intent txIntent = new Intent(appContext, UpdaterService.class);
											txIntent.setAction("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
											SafeMoveUtils.startServiceSafely(appContext, txIntent, false);

											statusReporter.markDownloaded("CONFIG.XML", ri.releaseId, ri.version);
										} catch (IOException ex) {
											if (DebugConfig.loggingEnabled) {
												Log.e("SafeMove", "config.xml Exception:" + ex.getMessage());
											}
											statusReporter.recordFailure("CONFIG.XML", ri.releaseId, ri.version, ri.url, ex.getMessage());
											prefs.edit().remove("CONFIG.XML").remove("CONFIG.XML-releaseId").commit();
										}
									}
								}
							}
						}

						if (urlToCheck.endsWith(".APK")) {
							// The version is taken from the text between the last '-' and the last
							// '.' of the URL, e.g. ".../app-2.4.1.apk" gives "2.4.1".
							String apkVersion = ri.url.substring(ri.url.lastIndexOf('-') + 1, ri.url.lastIndexOf('.'));
							// Example: installed "2.3.9" against "2.4.1" compares 3 with 4, a
							// negative result, so the APK is downloaded.
							if (compareVersions(lastApkVersion, apkVersion) < 0) {
								String apkFileName;
								statusReporter.recordInterruption("APK", ri.releaseId, ri.version, 0);
								byte bytes[] = fetchBytes(ri.url);
								if (bytes != null) {
									// The APK is saved under the app's files directory with the
									// URL's last path segment as its name, replacing any earlier
									// file.
									apkFileName = new File(
											appContext.getFilesDir().getAbsolutePath(),
											ri.url.substring(ri.url.lastIndexOf("/") + 1))
											.toString();
									try {
										FileOutputStream fos = new FileOutputStream(apkFileName, false);
										try {
											fos.write(bytes);
										} finally {
											fos.close();
										}
										statusReporter.markDownloaded("APK", ri.releaseId, ri.version);
										File file = new File(apkFileName);
										Intent i;
										// A file shorter than 100 bytes opens the install dialog
										// in uninstall mode; anything larger opens it in update
										// mode.
										if (file.length() < 100) {
											if (DebugConfig.loggingEnabled) {
												Log.i("SafeMove", "uninstall apk apk length=" + file.length());
											}
											i = new Intent(appContext, InstallDialogActivity.class);
											i.putExtra(InstallDialogActivity.EXTRA_FILENAME, apkFileName);
											i.putExtra(InstallDialogActivity.EXTRA_TYPE, InstallDialogActivity.TYPE_UNINSTALL);
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											appContext.startActivity(i);
										} else {
			                    			// The APK path is recorded in a private text file
			                    			// before the update dialog is started.
			                    			byte[] bytesInstallFile= apkFileName.getBytes();
						                    FileOutputStream installFos = appContext.openFileOutput("EasySmart_install.txt", Context.MODE_PRIVATE);
						                    try {
						                    	installFos.write(bytesInstallFile);
						                    } finally {
						                    	installFos.close();
						                    }
											i = new Intent(appContext, InstallDialogActivity.class);
											i.putExtra(InstallDialogActivity.EXTRA_FILENAME, apkFileName);
											i.putExtra(InstallDialogActivity.EXTRA_TYPE, InstallDialogActivity.TYPE_UPDATE);
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											appContext.startActivity(i);
										}
									} catch (IOException ex) {
										if (DebugConfig.loggingEnabled) {
											Log.e("SafeMove", "" + ex.getMessage());
										}
										statusReporter.recordFailure("APK", ri.releaseId, ri.version, ri.url, ex.getMessage());
									}
								}
								// No APK version is stored in preferences; later runs compare
								// against the installed version instead.
								contactAgainSoon = true;
							}
						}
						
						// Any URL containing POLICY and ending in .XML shares the single
						// "POLICY.XML" preference key and the single conf/policy.xml file.
						if (urlToCheck.contains("POLICY") && urlToCheck.endsWith(".XML")) {
							if (isVersionNewer("POLICY.XML", ri.version) || isReleaseIdChanged("POLICY.XML", ri.releaseId)) {
								statusReporter.recordInterruption(urlToCheck, ri.releaseId, ri.version, 0);
								byte bytes[] = fetchBytes(ri.url);
								if ((bytes != null) && (bytes.length > 0)) {
									// The bytes are decoded in the platform default charset only
									// for validation; the original bytes are what gets saved.
									String policyXml = new String(bytes);
									if (XmlValidator.isValidXml(policyXml)) {
										// The version and release id reach the editor only when
										// validation and saving both succeed, so a rejected file
										// is offered again on the next run.
										if (saveConfFile("POLICY.XML", bytes)) {
											editor.putString("POLICY.XML", ri.version);
											editor.putString("POLICY.XML"+"-releaseId", ri.releaseId);
										}
									} else {
										if (DebugConfig.loggingEnabled) {
											Log.e("SafeMove", "IpSec policy files failed validation. Skipping.");
										}
									}
									if (DebugConfig.loggingEnabled) {
										Log.i("SafeMove", "EMS IpSec config file url : " + urlToCheck);
									}
									statusReporter.markDownloaded(urlToCheck, ri.releaseId, ri.version);
								}
								contactAgainSoon = true;
							}
						}

						// Same steps as the policy branch, stored under the "EXTRAS.XML" key and
						// written to conf/extras.xml.
						if (urlToCheck.contains("EXTRAS") && urlToCheck.endsWith(".XML")) {
							if (isVersionNewer("EXTRAS.XML", ri.version) || isReleaseIdChanged("EXTRAS.XML", ri.releaseId)) {
								statusReporter.recordInterruption(urlToCheck, ri.releaseId, ri.version, 0);
								byte bytes[] = fetchBytes(ri.url);
								if ((bytes != null) && (bytes.length > 0)) {
									String xmlString = new String(bytes);
									if (XmlValidator.isValidXml(xmlString)) {
										if (saveConfFile("EXTRAS.XML", bytes)) {
											editor.putString("EXTRAS.XML", ri.version);
											editor.putString("EXTRAS.XML"+"-releaseId", ri.releaseId);
										}
									} else {
										if (DebugConfig.loggingEnabled) {
											Log.e("SafeMove", "IpSec policy files failed validation. Skipping.");
										}
									}
									statusReporter.markDownloaded(urlToCheck, ri.releaseId, ri.version);
								}
								if (DebugConfig.loggingEnabled) {
									Log.i("SafeMove", "EMS IpSec config file url : " + urlToCheck);
								}
								contactAgainSoon = true;
							}
						}
						
						// .safemove packages use the resumable downloadFile, so a partial file
						// from an earlier run is continued rather than fetched again.
						if (urlToCheck.toLowerCase(Locale.ENGLISH).contains(".safemove")) {
							if (isVersionNewer(".safemove", ri.version) || isReleaseIdChanged(".safemove", ri.releaseId)) {
								if (DebugConfig.loggingEnabled) {
									Log.i("SafeMove", ".safemove release found");
								}
								String filePath = new File(appContext.getFilesDir(), ri.url.substring(ri.url.lastIndexOf("/") + 1)).toString();
								
								// The version is recorded only after a complete download; if the
								// later import fails, ImportEventHandler removes it again.
								if (downloadFile(ri.url, filePath, ri.releaseId, ri.version)) {
									editor.putString(".safemove", ri.version);
									editor.putString(".safemove"+"-releaseId", ri.releaseId);
									
									ErrorReporter.startEmsReport(
																appContext, 
																ri.version, 
																ri.releaseId, 
																ri.url.substring(ri.url.lastIndexOf("/") + 1).toString()
															);

									Bundle b = new Bundle();
									b.putBoolean("config_is_from_ems", true);
									b.putBoolean("com.birdstep.android.deleteFile", true);
									// While an earlier importer is still held, a new package is
									// downloaded and recorded but no second importer is created.
									if (importTask == null) {
										importTask = new ConfigImporter(appContext, Uri.parse(filePath), b, importEventHandler);
									}
									statusReporter.markDownloaded(filePath, ri.releaseId, ri.version);
								}
								contactAgainSoon = true;
							}
						}
					}

					if (contactAgainSoon) {
						scheduleSolicit(30, "EMS - Files to be updated found, schedule EMS contact in 30 seconds.");
					} else if (DebugConfig.loggingEnabled) {
						Log.i("SafeMove", "EMS - No New Releases Found");
					}
				} else if (DebugConfig.loggingEnabled) {
					Log.i("SafeMove", "EMS - No release found");
				}
				editor.commit();
				
				// Started without an action after every successfully parsed response, whether or
				// not any release was found.
				Intent txIntent = new Intent(appContext, UpdaterService.class);
				SafeMoveUtils.startServiceSafely(appContext, txIntent, false);

				} finally {
					// Early returns above already released the lock, so it is released here only
					// if still held.
					if (wl.isHeld()) {
						wl.release();
					}
				}
			}
		}).start();
	}

	/**
	 * Downloads to localFileName, resuming from the size of an existing file, and returns true
	 * only when the final size equals the total the server announced.
	 */
	public boolean downloadFile(String urlString, String localFileName, String releaseId, String version) {
		boolean fileDownloaded = false;
		File dstDir = null;
		RandomAccessFile destinationFile = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		long localFileSize = 0;
		// Despite its name this refers to the destination file, not a directory; its current
		// length is the resume offset.
		dstDir = new File(localFileName);
		if (dstDir.exists()) {
			localFileSize = dstDir.length();
		}
		long remoteFileSize;
		try {
			// repeat until the local file has reached the announced size
			while (true) {
				// Resources from the previous pass are closed before reconnecting, so each pass
				// holds only one connection and one open file.
				if (in != null) {
					in.close();
					in = null;
				}
				if (destinationFile != null) {
					destinationFile.close();
					destinationFile = null;
				}
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
				conn = EmsClient.openConnection(urlString);
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				if (localFileSize > 0) { // resume
					conn.setRequestProperty("Range", "bytes=" + localFileSize + "-");
					conn.connect();
					// If the server does not answer a range request with 206, the partial file is
					// deleted and false returned, so the next call starts from zero.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) { // resume file is not existed
						if (dstDir.exists()) {
							dstDir.delete();
						}
						if (DebugConfig.loggingEnabled) {
							Log.e("SafeMove", "downloadFile returning false - HttpStatus.SC_PARTIAL_CONTENT");
						}
						return false;
					}
				} else { // new file
					conn.connect();
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { // file is not existed
						if (DebugConfig.loggingEnabled) {
							Log.e("SafeMove", "downloadFile returning false - HttpStatus.SC_OK");
						}
						return false;
					}
				}
				int httpContentLength = conn.getContentLength();
				// The expected total cannot be known without Content-Length, so the partial file
				// is deleted and the download abandoned.
				if (httpContentLength == -1) {
					if (dstDir.exists()) {
						dstDir.delete();
					}
					if (DebugConfig.loggingEnabled) {
						Log.e("SafeMove", "downloadFile returning false - no content-length header");
					}
					return false;
				}
				remoteFileSize = localFileSize + httpContentLength;
				// Reports the offset this pass starts from, 0 for a fresh download.
				statusReporter.recordInterruption(localFileName, releaseId, version, localFileSize);
				in = conn.getInputStream();
				destinationFile = new RandomAccessFile(dstDir, "rw");
				// Seeking to the current size appends after bytes already on disk instead of
				// overwriting them.
				destinationFile.seek(localFileSize);
				byte[] buffer = new byte[4096];
				int bytesRemaining = 0;
				while ((bytesRemaining = in.read(buffer, 0, buffer.length)) > -1) {
					destinationFile.write(buffer, 0, bytesRemaining);
					localFileSize += bytesRemaining;
				}
				// Reaching the target ends the loop; success requires an exact match, so a longer
				// file returns false, while a shorter one goes round for another ranged request.
				if (localFileSize >= remoteFileSize) {
					fileDownloaded = (localFileSize == remoteFileSize);
					if (!fileDownloaded && DebugConfig.loggingEnabled) {
						Log.e("SafeMove", "downloadFile - localFileSize(" + localFileSize
								+ ") != remoteFileSize(" + remoteFileSize + ")");
					}
					break;
				}
			}
		} catch (SocketTimeoutException e) {
			if (DebugConfig.loggingEnabled) {
				Log.e("SafeMove", "SocketTimeoutException at EMSHandler.downloadFile(): ", e);
			}
			// a timeout raised by the okhttp stack triggers a VPN restart
			if (Log.getStackTraceString(e).contains("okhttp")) {
				Intent vpnIntent = new Intent("net.fenrirel.cip.ACTION_VPN_RESTART");
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(vpnIntent);
			}
		} catch (Exception e) {
			if (DebugConfig.loggingEnabled) {
				Log.e("SafeMove", "" + e);
			}
			// Any other exception is reported as a failure and returns false, keeping the partial
			// file so a later call can resume.
			statusReporter.recordFailure(localFileName, releaseId, version, urlString, e.getMessage());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (destinationFile != null) {
					destinationFile.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				if (DebugConfig.loggingEnabled) {
					Log.e("SafeMove", "" + e);
				}
			}
		}
		return fileDownloaded;
	}
	
	/**
	 * Receives ConfigImporter callbacks for a .safemove import; each callback clears importTask so
	 * the next downloaded package can get a new importer.
	 */
	private class ImportEventHandler implements StatusListener {
		@Override
		public void onFileReady(File f) {
			if (DebugConfig.loggingEnabled) {
				Log.e("SafeMove", "EMS configuration imports p12?");
			}
			// A file-ready callback stops the EMS import rather than continuing with it.
			importTask.stop();
			importTask = null;
		}

		@Override
		public void onImportFinished(boolean isSuccessful, int resId) {
			if (DebugConfig.loggingEnabled) {
				Log.i("SafeMove", "EMS configuration import finished success: " + isSuccessful);
			}
			// On failure the stored .safemove version and release id are removed, so the next
			// solicit compares against the default "0" and downloads the package again.
			if (!isSuccessful) {
				SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(appContext);
				SharedPreferences.Editor editor = prfs.edit();
				editor.remove(".safemove");
				editor.remove(".safemove"+"-releaseId");
				editor.commit();
			}
			// Checked for null because an earlier callback may already have cleared the importer.
			if (importTask != null) {
				importTask.stopThread();
				importTask = null;
			}
		}

		@Override
		public void onPasswordNeeded(int count) {
			if (DebugConfig.loggingEnabled) {
				Log.e("SafeMove", "EMS configuration asks password?");
			}
			// A password request stops the import instead of asking for one; the stored .safemove
			// version is left in place.
			importTask.stop();
			importTask = null;
		}
	}
}
