/*
 * Shows the policy stored under the ConfigStore key "privacy_policy" in a WebView. It is rendered
 * as HTML if the text contains "<html" and as plain text otherwise. The activity closes at once if
 * the layout can't be inflated or the policy is empty.
 */
package net.fenrirel.android.cip;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.fenrirel.android.cip.config.ConfigStore;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflation throws, the activity finishes before any view lookup can run on a missing
        // layout.
        try {
            setContentView(R.layout.activity_privacy_policy);
        } catch (Exception e) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ConfigStore config = ConfigStore.getInstance(getApplicationContext());
        String privacyPolicy = config.getString("privacy_policy");

        if (privacyPolicy != null && privacyPolicy.length() > 0) {
            WebView myWebView = findViewById(R.id.privacyPolicyWebView);
            // A transparent WebView background lets the drawable set on the next line show behind
            // the text.
            myWebView.setBackgroundColor(0);
            myWebView.setBackgroundResource(R.drawable.bittium_circuit_background);

            String mimeType = "text/plain";

            if (privacyPolicy.contains("<html")) {
                mimeType = "text/html";
            }
            // The policy is loaded from the string with no base URL and no history URL.
            myWebView.loadDataWithBaseURL(null, privacyPolicy, mimeType, "UTF-8", null);
        } else {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves the same as the back key.
        onBackPressed();
        return true;
    }
}
