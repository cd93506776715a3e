/*
 * Serves an external VPN API. Callers, identified by uid, queue intents and register callbacks.
 * Both go through concurrent queues that are drained on one dedicated handler thread, and each
 * entry is handled only if the package of its uid passes the signer check. Local status broadcasts
 * refresh the cached extras, which are relayed to callbacks as tunnel status intents. An import
 * writes the payload to a temp file and starts a ConfigImporter. Its completion clears the import,
 * applies any profile that was deferred, and reports the result. stop() unregisters the receiver
 * and ends the thread.
 */
package net.fenrirel.android.cip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fenrirel.android.cip.vpn.SafeMoveVpnService;
import net.fenrirel.android.cip.vpn.f.CipStatus;


public class VpnApiReceiver implements StatusListener {

	private static String TAG = "VpnApiReceiver";
	/**
	 * Holds the last status extras received. It stays null until the first broadcast, and while it
	 * is null sendStatus does nothing, so callbacks registered earlier get no initial status.
	 */
	private Bundle mExtras;
	/**
	 * Non-null while an import runs. It is set in handleIntent and cleared in onImportFinished.
	 */
	ConfigImporter importTask = null;
    Context context = null;
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * Only the latest SET_PROFILE received during an import is kept; later requests overwrite
     * earlier ones.
     */
    String pendingProfile = null;
    /**
     * The tunnel state last sent to callbacks, compared with the new state to detect a change.
     */
    private boolean mTunnelUp = false;

	/**
	 * Caller threads add to the queues, and the handler thread drains them. The callbacks list is
	 * guarded by this object's monitor.
	 */
	private ConcurrentLinkedQueue<IntentEntry> intentQueue = null;
	private ConcurrentLinkedQueue<CallbackEntry> callbackQueue = null;
	private ArrayList<CallbackEntry> callbacks = null;

    public VpnApiReceiver( Context context) {
    	this.context = context;
    	
        handlerThread = new HandlerThread("Vpn API");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        intentQueue = new ConcurrentLinkedQueue<IntentEntry>();
        callbackQueue = new ConcurrentLinkedQueue<CallbackEntry>();
        callbacks = new ArrayList<CallbackEntry>(1);
		/***
		 * register the status broadcaster
		 */
		IntentFilter statusIntentFilter = new IntentFilter("net.fenrirel.cip.ACTION_VPN_STATUS");
		LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, statusIntentFilter);
		
		// Asks for the current status right away, so mExtras is filled without waiting for the
		// next change.
		Intent intent = new Intent("net.fenrirel.cip.ACTION_VPN_SERVICE_STATUS_QUERY");
    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
	/**
	 * Stops listening for VPN status broadcasts.
	 */
	public void stop() {
		
		
		// unregister status broadcast intent receiver
		LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
		// After quit, messages still waiting on the looper are dropped, and later posts from
		// queueIntent or registerCallback are not run.
		handlerThread.quit();
		

			if(DebugConfig.loggingEnabled)
				Log.i(TAG, "VpnApiReceiver stop");
		
	}

	@Override
	public void onPasswordNeeded(int count) {
		if(DebugConfig.loggingEnabled)
			Log.i(TAG, "VpnApiReceiver password query not supported:");
	}
	
	/**
	 * IntentEntry copies the intent, so later changes by the caller do not affect the queued
	 * request.
	 */
	public void queueIntent(int uid, Intent intent) {
		// add an intent to an internal queue.
		intentQueue.add( new IntentEntry(uid, intent));

		// Dispatch intents sequentially on the handler thread.
		handler.post(intentDispatcher);
	}
	
	/**
	 * Only callbacks that were already accepted are checked for the same uid. Entries still
	 * waiting in callbackQueue are not compared.
	 */
	public synchronized void registerCallback( int uid,  IVpnCallBack callback) {	
		// Single callback per uid only.
		for( CallbackEntry thisEntry:callbacks) {
			if(thisEntry.uid == uid) {
				return;
			}
		}
		callbackQueue.add( new CallbackEntry(uid, callback));

		// Dispatch callbacks sequentially on the handler thread.
		handler.post(callbackDispatcher);
	
	}

	@Override
	public void onFileReady(File file) {
		if(DebugConfig.loggingEnabled)
			Log.i(TAG, "VpnApiReceiver p12 import not supported:");
		onImportFinished(false, 0);
	}
	
    /**
     * Runs on the handler thread. An accepted entry is added under the lock and then gets a forced
     * status, which goes to every registered callback, not just the new one.
     */
    Runnable callbackDispatcher = new Runnable() {
    	public void run() {
    		while(!callbackQueue.isEmpty()) {
        		CallbackEntry entry = callbackQueue.remove();
        		if( isCallerAllowed(entry.uid)) {
        			if(DebugConfig.loggingEnabled)
        				Log.i(TAG, "VpnApiReceiver callback accepted");
                	synchronized (VpnApiReceiver.this) {
                		callbacks.add( entry);
                	}
                	// Trigger current status
                	sendStatus(true, mExtras);
        		} else {
        			if(DebugConfig.loggingEnabled)
        				Log.e(TAG, "VpnApiReceiver callback not accepted");
        		}
        	}
    	}
    };

    
      /**
       * Intents from uids that fail the check are dropped without a reply.
       */
      Runnable intentDispatcher = new Runnable() {
    	public void run() {

    		while(!intentQueue.isEmpty()) {
        		IntentEntry entry = intentQueue.remove();
        		if( isCallerAllowed(entry.uid)) {
	        		handleIntent(entry);
	        	}
        	}
    	}
    };
	class IntentEntry {
		int uid = 0;
		Intent intent = null;
		IntentEntry(int uid, Intent intent) {
			this.uid = uid;
			this.intent = new Intent(intent);
		}
	}
	class CallbackEntry {
		int uid = 0;
		IVpnCallBack callback = null;
		CallbackEntry(int uid, IVpnCallBack callback) {
			this.uid = uid;
			this.callback = callback;
		}
	}
	
	/**
	 * Runs on the handler thread. An intent with a null action, or an action not listed here, is
	 * ignored.
	 */
	public void handleIntent( IntentEntry entry) {
		

		Intent sendIntent = entry.intent;
		if( sendIntent == null)
			return;
		
		if(DebugConfig.loggingEnabled)
			Log.i(TAG, "VpnApiReceiver:"+sendIntent.getAction());
		
		if( sendIntent.getAction() == null)
			return;
		switch(sendIntent.getAction()) {
		case "net.fenrirel.android.cip.intent.SET_PROFILE":
			// While an import is running, the profile is stored in pendingProfile and applied when
			// the import ends.
			ConfigImporter existingImport = importTask;
			if( existingImport != null) {
				pendingProfile = sendIntent.getStringExtra("safemove.EXTRA_VPN_PROFILE");
			} else {
		    	String profile = sendIntent.getStringExtra("safemove.EXTRA_VPN_PROFILE");
		    	// SafeMove switch of profile
		        setProfile(profile);
				
				
				// The forced status is built from the cached extras, so it shows the state before
				// the switch takes effect.
				sendStatus(true, mExtras);
			}
			
			break;
			
			
		case "net.fenrirel.android.cip.intent.IMPORT_SAFEMOVE":
			
			File tempFile = null;
			try {
			    // The temp file is created in the app's files directory. If creating or writing it
			    // fails, the file is deleted and a failed import is reported at once.
			    tempFile = File.createTempFile("temp", ".tmp", context.getFilesDir());
			    try (FileOutputStream out = new FileOutputStream(tempFile.getAbsoluteFile())) {
			        out.write(sendIntent.getByteArrayExtra("safemove.EXTRA_SAFEMOVE_CONTENT"));
			    }

			} catch (IOException e) {
			    e.printStackTrace();
			    if (tempFile != null)
			        tempFile.delete();
			    onImportFinished(false, 0);
			    break;
			}					
			Bundle options = new Bundle();
			options.putBoolean("com.birdstep.android.deleteFile", true);
		        
			// The importer reports back through this object as its StatusListener, which ends in
			// onImportFinished.
			importTask = new ConfigImporter( context, Uri.fromFile(tempFile), options, this);
			break;
			
			
			
		case "net.fenrirel.android.cip.intent.REBOOT":
			if(DebugConfig.loggingEnabled)
				Log.i("SafeMove", "VpnApiReceiver reboot");
			
			// Reboots only if this app, or the caller, holds the REBOOT permission; otherwise the
			// request is only logged.
			if(hasRebootPermission()) {
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				if(pm != null) { 
					if(DebugConfig.loggingEnabled)
						Log.i(TAG, "---------  REBOOT -------------");
					pm.reboot("SafeMove API reboot");
				}
			}  else {
				if(DebugConfig.loggingEnabled)
					Log.i(TAG, "SafeMove does not have the reboot permission");
			}
			break;
		} 
		
	}
	
    /**
     * Matches lowercase substrings. For example, "Bypass-1" or "office" contain "bypass" or "off"
     * and stop the VPN, while "Original" starts it. Any other name still sends the service intent,
     * but with no action.
     */
    private void setProfile(String profile) {
    	
        if (profile == null)
            return;
        Intent serviceIntent = new Intent(context, SafeMoveVpnService.class);
        if (profile.toLowerCase(Locale.ENGLISH).contains("off") || profile.toLowerCase(Locale.ENGLISH).contains("bypass")) {
            serviceIntent.setAction("net.fenrirel.cip.VPN_STOP");
        } else if (profile.toLowerCase(Locale.ENGLISH).contains("original")) {
            serviceIntent.setAction("net.fenrirel.cip.VPN_START");
        }
        SafeMoveUtils.startServiceSafely(context, serviceIntent, false);

    }


    /**
     * Synchronized with registration. A callback that throws is collected during the loop and
     * removed only afterwards, so the list is not changed while it is being iterated.
     */
    private synchronized void broadcastToCallbacks(Intent sendIntent) {

    	ArrayList<CallbackEntry> staleCallbacks = new ArrayList<CallbackEntry>(1);
    	for( CallbackEntry callback:callbacks) {
			try {
				callback.callback.onIntentReceived(sendIntent);
			} catch (Exception e) {
				if(DebugConfig.loggingEnabled)
					Log.i(TAG, "Could not send Vpn API intent:"+e.getStackTrace());
				staleCallbacks.add( callback);
			}
		}
		
		while(!staleCallbacks.isEmpty()) {
			CallbackEntry staleCallback = staleCallbacks.remove(0);
			callbacks.remove( staleCallback);
			if(DebugConfig.loggingEnabled)
				Log.i(TAG, "Removed :["+staleCallback.uid+"]");
			
		}
		
		
	}

    /**
     * Maps the uid to a package name and accepts it only if the signer check returns RELEASE.
     */
    private boolean isCallerAllowed(int uid) {
    	PackageManager pm = context.getPackageManager();
		     
        // Get the name from UID
        String nameForUid = pm.getNameForUid(uid);
        SafeMoveUtils.VpnApiStatus status = SafeMoveUtils.getVpnApiStatus( context, nameForUid,"allowed_vpnapi_signers");
        if(DebugConfig.loggingEnabled)
        	Log.i(TAG, "UpdaterService3 calling package name:"+nameForUid+"["+status+"]");

        return (status ==  SafeMoveUtils.VpnApiStatus.RELEASE);
        
    }
   
    private boolean hasRebootPermission()  {
    	return  (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.REBOOT"));
		
    }
   
   
	
	
    /**
     * Returns false when the preference has never been set.
     */
    private boolean isRestartNeeded() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getBoolean("restartNeeded", false);
    	
    }

	
	@Override
	public void onImportFinished(boolean success, int statusCode) {

		importTask=null;
		
		if(pendingProfile != null) {
			setProfile(pendingProfile);
			pendingProfile = null;
			
		}
		
		Intent importReply = new Intent();
		importReply.setAction("net.fenrirel.android.cip.intent.SAFEMOVE_IMPORT_RESULT");
		importReply.putExtra("safemove.IMPORT_SUCCESSFUL",success);
		broadcastToCallbacks(importReply);	
		sendStatus(false, mExtras);
	}
	

	/**
	 * This function sends callbacks from VPN status.	
	 */
	public void sendStatus(boolean force, Bundle extras) {
		
		if(extras == null) {
			return;
		}
		

		Intent intent = new Intent();
		intent.setAction("net.fenrirel.android.cip.intent.VPN_TUNNEL_STATUS");
		
		// A missing running flag counts as "off". The two values match the keywords that
		// setProfile recognizes.
		String mCurrentProfile  =  (extras.getBoolean("EXTRA_VPN_RUNNING", false)) ? "original":"off";
		
		
		boolean mTunnelnow = CipStatus.bundleIsConnected(extras);
		
	    // Sent when the IKE count is non-zero, when the tunnel state changed, or when forced. For
	    // example, with IKE 0 and a tunnel that goes from up to down, it is sent; with IKE 0, no
	    // change and no force, nothing is sent.
	    if ( (extras.getInt("EXTRA_IKE_COUNT") != 0) || mTunnelnow != mTunnelUp || force) {
			
	    	if(DebugConfig.loggingEnabled)
				Log.i(TAG, "vpnStatusIntent():Change in Ipsec SA status, broadcast intent");
	    	
			intent.putExtra("safemove.EXTRA_ACTIVE_PROFILE", 		mCurrentProfile );
	    	intent.putExtra("safemove.EXTRA_VPN_TUNNEL_UP",  		mTunnelnow);
			// Counts and the throughput are sent as strings, not as numbers.
			intent.putExtra("safemove.EXTRA_CIP_IKE", 				String.valueOf(extras.getInt("EXTRA_IKE_COUNT")));
			intent.putExtra("safemove.EXTRA_CIP_IPSEC", 			String.valueOf(extras.getInt("EXTRA_IPSEC_COUNT")));
			intent.putExtra("safemove.EXTRA_CIP_FLOWS", 			String.valueOf(extras.getInt("EXTRA_FLOWS")));
			intent.putExtra("safemove.EXTRA_CIP_MBPS", 				String.valueOf(extras.getDouble("EXTRA_MBPS")));
			intent.putExtra("safemove.EXTRA_VPN_RUNNING", 			String.valueOf(extras.getBoolean("EXTRA_VPN_RUNNING")));
			intent.putExtra("safemove.EXTRA_VPN_STATE_TEXT", 		String.valueOf(extras.getString("EXTRA_STATUS_TEXT")));
			// The title extra is read as a string resource id.
			intent.putExtra("safemove.EXTRA_VPN_TITLE", 			context.getResources().getText(extras.getInt("EXTRA_VPN_TITLE")));

	    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			intent.putExtra("safemove.EXTRA_NEEDS_REBOOT", 		isRestartNeeded());
			broadcastToCallbacks(intent);


			
			// The baseline is updated only when a status was actually sent.
			mTunnelUp = mTunnelnow;
			
			if(DebugConfig.loggingEnabled)
				Log.i(TAG, "vpnStatusIntent Ipsec Sas status: "+mTunnelUp);
			if(DebugConfig.loggingEnabled)
				Log.i(TAG, "mProfileStatus: "+mCurrentProfile);


		
		}	
			
			
		
	}
	// Callback on status update
    BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Caches the extras for later forced sends and relays them without forcing.
        mExtras = intent.getExtras();
	    sendStatus(false, mExtras);
      }
    };
}
