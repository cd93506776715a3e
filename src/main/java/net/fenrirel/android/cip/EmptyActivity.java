/*
 * Finishes immediately in onCreate, so launching it shows nothing and returns at once.
 */
package net.fenrirel.android.cip;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EmptyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        finish();
    }
}
