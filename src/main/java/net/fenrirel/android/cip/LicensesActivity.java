package net.fenrirel.android.cip;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the notices of the open-source libraries the app ships, in a LicenseDialogFragment placed
 * in the content view, so back closes the screen.
 */
public class LicensesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // LicenseDialogFragment has no no-arg constructor, so the fragment manager cannot restore
        // it; the saved state is dropped and the fragment is added afresh.
        super.onCreate(null);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new LicenseDialogFragment(getString(R.string.licenses_text)))
                .commit();
    }
}
