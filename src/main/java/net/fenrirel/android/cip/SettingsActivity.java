/*
 * Settings screen with switches that allow logging and location, plus a button that opens
 * BugReportActivity. updateViews sets each control from two sources: ConfigStore, which says
 * whether the user may change a setting, and the default SharedPreferences, which hold the user's
 * choice. It runs on create, on every resume, and when a local ACTION_RELOAD_CONFIG broadcast
 * arrives while the activity is resumed. The switch listeners write the choice back, refresh the
 * button and call SafeMoveUtils.applyConfig so the change takes effect.
 */
package net.fenrirel.android.cip;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.fenrirel.android.cip.config.ConfigStore;

import java.util.HashSet;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
  Button sendBugReportButton;
  Switch loggingSwitch;
  Switch locationSwitch;
  TextView loggingText;
  TextView locationText;

  /**
   * Registered in onResume and unregistered in onPause through LocalBroadcastManager, so it sees
   * config reloads only while the screen is in front.
   */
  BroadcastReceiver mConfigReloadReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("net.fenrirel.cip.ACTION_RELOAD_CONFIG")) {
        // we'll run on the UI thread
        runOnUiThread(mUpdateSettingsRunnable);
      }
    }
  };

  private Runnable mUpdateSettingsRunnable = new Runnable() {
    public void run() {
      updateViews();
    }
  };

  /**
   * Runs when logging is switched on: it drops the stored message for error code 701 from the
   * errorMessages set and cancels notification id 701.
   */
  private void clearErrorNotification() {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // work on a copy, the set returned by getStringSet must not be modified
    HashSet<String> errorMessages = new HashSet<String>(prefs.getStringSet("errorMessages", new HashSet<String>()));
    String msg = ErrorReporter.getErrorMessage(701);
    errorMessages.remove(msg);
    prefs.edit().putStringSet("errorMessages", errorMessages).commit();

    NotificationManager mNotificationManager =
            (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(701);
  }

  private void updateViews() {
    // Without a config XML this returns with nothing changed, leaving the hidden switches and the
    // button state that onCreate set.
    if (!SafeMoveUtils.hasConfigXml(getApplicationContext())) {
      // don't do anything while not configured
      return;
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    ConfigStore mConfig = ConfigStore.getInstance(getApplicationContext());
    boolean userControlsLogging = mConfig.getBoolean("user_controls_logging", false);
    boolean userControlsLocation = mConfig.getBoolean("user_controls_location", false);
    String url = ConfigStore.getInstance(getApplicationContext()).getString("log_url", "");

    loggingText.setVisibility(View.VISIBLE);
    loggingSwitch.setVisibility(View.VISIBLE);
    locationText.setVisibility(View.VISIBLE);
    locationSwitch.setVisibility(View.VISIBLE);

    // When the user controls logging, the switch mirrors logging_allowed, and the button needs
    // both that and a log_url. Otherwise logging is shown on but locked, and the button depends
    // only on log_url. For example, user_controls_logging false with an empty log_url gives a
    // checked, disabled switch and a disabled button.
    if (userControlsLogging) {
      loggingSwitch.setEnabled(true);
      if (prefs.getBoolean("logging_allowed", false)) {
        // setChecked calls the OnCheckedChangeListener set in onCreate whenever the state actually
        // changes, so a refresh that flips a switch also rewrites the preference and runs
        // applyConfig.
        loggingSwitch.setChecked(true);
        if (!url.isEmpty()) {
          sendBugReportButton.setEnabled(true);
        } else {
          sendBugReportButton.setEnabled(false);
        }
      }
      else {
        loggingSwitch.setChecked(false);
        sendBugReportButton.setEnabled(false);
      }
    }
    else {
      loggingSwitch.setEnabled(false);
      loggingSwitch.setChecked(true);
      if (!url.isEmpty()) {
        sendBugReportButton.setEnabled(true);
      }
      else {
        sendBugReportButton.setEnabled(false);
      }
    }

    // Location follows the same pattern without a button: when user-controlled, the switch mirrors
    // location_allowed; otherwise it is checked and disabled.
    if (userControlsLocation) {
      locationSwitch.setEnabled(true);
      if (prefs.getBoolean("location_allowed", false)) {
        locationSwitch.setChecked(true);
      }
      else {
        locationSwitch.setChecked(false);
      }
    }
    else {
      locationSwitch.setEnabled(false);
      locationSwitch.setChecked(true);
    }


  }

  public void onClick(View view) {
    if (view.getId() == R.id.buttonSendBugReport) {
      Intent bugReportIntent = new Intent(getApplicationContext(), BugReportActivity.class);
      // Starting an activity from the application context rather than from this activity requires
      // FLAG_ACTIVITY_NEW_TASK.
      bugReportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getApplicationContext().startActivity(bugReportIntent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings);
    Toolbar myToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    sendBugReportButton = (Button)findViewById(R.id.buttonSendBugReport);
    sendBugReportButton.setOnClickListener(this);
    
    loggingText = (TextView)findViewById(R.id.settings_allow_logging_text);
    locationText = (TextView)findViewById(R.id.settings_allow_location_text);
    loggingSwitch = (Switch) findViewById(R.id.settings_allow_logging_switch);
    loggingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ConfigStore mConfig = ConfigStore.getInstance(getApplicationContext());
        // The choice is stored only when the config lets the user decide; otherwise the preference
        // keeps its value and only applyConfig runs.
        if (mConfig.getBoolean("user_controls_logging", false)) {
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          prefs.edit().putBoolean("logging_allowed", isChecked).commit();
        }
        // Turning logging on enables the button when a log_url exists. For a positive
        // log_upload_interval_s such as 3600, it also schedules ACTION_LOG_UPLOAD at that
        // interval, while 0 schedules nothing.
        if (isChecked && SafeMoveUtils.hasConfigXml(getApplicationContext())) {
          sendBugReportButton.setEnabled(!mConfig.getString("log_url", "").isEmpty());
          int reportInterval = mConfig.getInt("log_upload_interval_s", 0);
          if (reportInterval > 0)
            SafeMoveUtils.scheduleAction(getApplicationContext(), "ACTION_LOG_UPLOAD", reportInterval, 0);
        } else {
          sendBugReportButton.setEnabled(false);
        }
        if (isChecked) {
          clearErrorNotification();
        }
        SafeMoveUtils.applyConfig(getApplicationContext(), mConfig);
      }
    });

    locationSwitch = (Switch) findViewById(R.id.settings_allow_location_switch);
    locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ConfigStore mConfig = ConfigStore.getInstance(getApplicationContext());
        if (mConfig.getBoolean("user_controls_location", false)) {
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          prefs.edit().putBoolean("location_allowed", isChecked).commit();
        }
        SafeMoveUtils.applyConfig(getApplicationContext(), mConfig);
      }
    });

    // These initial states matter when no config XML exists, since updateViews then changes
    // nothing: the button stays off without a log_url, and both switches and their labels are
    // hidden.
    if (ConfigStore.getInstance(getApplicationContext()).getString("log_url").isEmpty()) {
      sendBugReportButton.setEnabled(false);
    }
    
    if (!SafeMoveUtils.hasConfigXml(getApplicationContext())) {
      loggingText.setVisibility(View.GONE);
      loggingSwitch.setVisibility(View.GONE);
      locationText.setVisibility(View.GONE);
      locationSwitch.setVisibility(View.GONE);
    }

    updateViews();
  }

  @Override
  protected void onPause() {
    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mConfigReloadReceiver);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter("net.fenrirel.cip.ACTION_RELOAD_CONFIG");
    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mConfigReloadReceiver, filter);
    // runOnUiThread runs the refresh at once, because onResume is already on the UI thread.
    runOnUiThread(mUpdateSettingsRunnable);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the two keys that drive the switches trigger a refresh.
    if (key.equals("logging_allowed") || key.equals("location_allowed")) {
      runOnUiThread(mUpdateSettingsRunnable);
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }
  
}
