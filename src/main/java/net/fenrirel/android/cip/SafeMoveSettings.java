/*
 * Preference screen activity whose onCreate and onResume only call through to PreferenceActivity,
 * adding no preferences of its own.
 */
package net.fenrirel.android.cip;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SafeMoveSettings extends PreferenceActivity {

  @Override
  protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

}
