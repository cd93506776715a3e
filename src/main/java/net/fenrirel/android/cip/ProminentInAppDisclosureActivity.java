package net.fenrirel.android.cip;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

@SuppressWarnings("javadoc")
public class ProminentInAppDisclosureActivity extends AppCompatActivity {

    private static final int locationRequestCode = 1;
    private static final int permissionRequestCode = 2;

    /**
     * The flag is checked in onCreate, so the disclosure is shown only until it has been accepted.
     */
    private void saveShownAndFinish() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("prominent_in_app_disclosure_screen_shown", true).apply();
        finish();
    }

    /**
     * When button clicked request permissions; if that returns true save shown prominent in-app disclosure preference and finish
     *
     * @param v the view calling this method
     */
    public void continueByRequestingPermissions(View v) {
        // Finishes at once only when requestPermissions returns true. Otherwise finishing waits
        // for onRequestPermissionsResult.
        if (PermissionUtil.requestPermissions(this, getApplicationContext(), permissionRequestCode)) {
            saveShownAndFinish();
        }
    }


    /**
     * The disclosure must be left through its buttons. Up navigation calls this too, so it is
     * blocked as well.
     */
    @Override
    public void onBackPressed() {
        // block back button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Close activity if already shown
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prominent_in_app_disclosure_screen_shown", false)) {
            finish();
        }

        setContentView(R.layout.activity_prominent_in_app_disclosure);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        TextView textView = findViewById(R.id.prominent_in_app_disclosure_textview);
        textView.setText(Html.fromHtml(getString(R.string.prominent_in_app_disclosure_text)));
    }

    /**
     * After permission request result callback
     *
     * @param requestCode  The request code passed in (permission request)
     * @param permissions  The requested permissions (not used)
     * @param grantResults The grant results for the permissions (not used)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Result of the first permission request
            case permissionRequestCode:
                // Background location is requested in a second step only on API 30+ and only after
                // both foreground location permissions are granted. Otherwise the screen finishes
                // here.
                if (Build.VERSION.SDK_INT >= 30 && PermissionUtil.arePermissionsGranted(getApplicationContext(), new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})) {
                    // Then request the further location permissions
                    PermissionUtil.requestPermissionsIfNeeded(this, getApplicationContext(), locationRequestCode, PermissionUtil.BACKGROUND_LOCATION_PERMISSIONS);
                    break;
                }
                saveShownAndFinish();
                break;
            // The outcome of the background request does not matter. The screen is marked shown
            // either way.
            case locationRequestCode:
                saveShownAndFinish();
                break;
        }
    }

    /**
     * Closes the app when the disclosure is rejected.
     *
     * @param v the view calling this method
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void rejectAndClose(View v) {
        // Closes every activity in the task without saving the shown flag, so the disclosure
        // appears again on the next start.
        finishAffinity();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
