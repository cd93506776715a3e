package net.fenrirel.android.cip.postprovisioning;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that always requests portrait orientation and handles onSupportNavigateUp() like a back press.
 */
public abstract class PortraitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {

        // Request portrait orientation
        super.onCreate(bundle);
        // Every subclass is locked to portrait, whatever the device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Behave like a back press and report the event as handled.
        onBackPressed();
        // Returning true marks the event as handled, so nothing else acts on it.
        return true;
    }
}
