/*
 * Shows the about screen: license link, app version, device name and a privacy notice. The notice
 * depends on ConfigStore: its wording changes when any reporting URL is configured, and its link
 * target depends on whether custom privacy text exists. updatePrivacyText runs in onCreate after
 * the layout is set and again in onResume, so config changes made while the screen was hidden show
 * up when it returns.
 */
package net.fenrirel.android.cip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.fenrirel.android.cip.config.ConfigStore;

public class AboutActivity extends AppCompatActivity {
    private static final String PRIVACY_POLICY_LINK = "net.fenrirel.android.cip://show-privacy-policy/";
    private TextView licenseInfoView;
    private String defaultPrivacyPolicyUrl = "";

    /**
     * Returns true if at least one of brokerUrl, ems_url or report_upload_url is set. A null or
     * empty value counts as unset, so the result is false only when all three are null or empty.
     */
    private boolean isCollectingSensitiveData() {
        ConfigStore configStore = ConfigStore.getInstance(getApplicationContext());
        String brokerUrl = configStore.getString("brokerUrl");
        String emsUrl = configStore.getString("ems_url");
        String reportUpload = configStore.getString("report_upload_url");
        return (brokerUrl != null && brokerUrl.length() > 0) || (emsUrl != null && emsUrl.length() > 0) || (reportUpload != null && reportUpload.length() > 0);
    }

    private void updatePrivacyText() {
        TextView collecting_info_textview = (TextView) findViewById(R.id.collectingSensitiveData);
        ConfigStore configStore = ConfigStore.getInstance(getApplicationContext());
        String customPrivacyText = configStore.getString("privacy_policy");
        // Any non-empty custom privacy_policy text makes the link point to the app's own
        // privacy-policy scheme. Otherwise the link uses the default URL loaded in onCreate, which
        // is still empty if this runs before that assignment.
        if (customPrivacyText != null && !customPrivacyText.isEmpty()) {
            customPrivacyText = PRIVACY_POLICY_LINK;
        } else {
            customPrivacyText = defaultPrivacyPolicyUrl;
        }
        // Builds an anchor whose href is the chosen target and whose text is the localized link
        // description. The anchor is then inserted into the collecting or not-collecting message
        // through its format placeholder.
        String linkText = String.format("<a href='%s'>%s</a>", customPrivacyText, getString(R.string.privacy_policy_link_description));

        String privacyText;
        if (isCollectingSensitiveData()) {
            privacyText = String.format(getString(R.string.collecting_sensitive_data), linkText);
        } else {
            privacyText = String.format(getString(R.string.not_collecting_sensitive_data), linkText);
        }
        // Html.fromHtml turns the anchor into a clickable span, and LinkMovementMethod is required
        // for taps on that span to open the link.
        collecting_info_textview.setText(Html.fromHtml(privacyText));
        collecting_info_textview.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before updatePrivacyText runs at the end of onCreate, because the field
        // starts empty.
        defaultPrivacyPolicyUrl = getString(R.string.default_privacy_policy_url);

        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // License related stuff
        licenseInfoView = (TextView) findViewById(R.id.textViewLicenseInfo);
        // Wraps the layout's existing license text in u tags so it renders underlined, marking the
        // view as a link to LicensesActivity.
        String underlinedText = "<u>" + licenseInfoView.getText().toString() + "</u>";
        licenseInfoView.setText(Html.fromHtml(underlinedText));
        licenseInfoView.setTextColor(getResources().getColor(R.color.DarkBlue));
        licenseInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, LicensesActivity.class));
            }
        });

        // Version number
        TextView versionNumberView = (TextView) findViewById(R.id.versionNumber);
        String versionName = "";

        // If the package cannot be looked up, the trace is printed and versionName stays empty, so
        // the version line shows a blank value.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionNumber = String.format(getString(R.string.version_number), versionName);
        versionNumberView.setText(Html.fromHtml(versionNumber));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String deviceName = prefs.getString("device_name", null);
        // A stored device_name is shown as is. A missing one falls back to the literal N/A in the
        // same format string.
        if (deviceName != null) {
            TextView deviceNameView = (TextView) findViewById(R.id.deviceName);
            String deviceNameString = String.format(getString(R.string.device_name), deviceName);
            deviceNameView.setText(Html.fromHtml(deviceNameString));
        } else {
            TextView deviceNameView = (TextView) findViewById(R.id.deviceName);
            String deviceNameString = String.format(getString(R.string.device_name), "N/A");
            deviceNameView.setText(Html.fromHtml(deviceNameString));
        }

        updatePrivacyText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads ConfigStore so privacy wording changed elsewhere is current each time the
        // screen returns.
        updatePrivacyText();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }
}
