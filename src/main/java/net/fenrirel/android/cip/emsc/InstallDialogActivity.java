/*
 * Shows one confirmation dialog chosen by the intent's TYPE extra and then hands off to the
 * system. onCreate reads the extras, sets a layout and shows either the update dialog or the
 * uninstall dialog. The update dialog's OK launches the package installer on the given APK file,
 * and the uninstall dialog's OK asks the system to delete the app. Both OK actions, and
 * cancelling, finish this activity.
 */
package net.fenrirel.android.cip.emsc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.File;

import net.fenrirel.android.cip.DebugConfig;
import net.fenrirel.android.cip.R;
import net.fenrirel.android.cip.SafeMoveUtils;

public class InstallDialogActivity extends Activity {

  /**
   * Compared with the int from getIntExtra; a missing TYPE extra counts as TYPE_UPDATE.
   */
  static int TYPE_UPDATE = 1;
  static int TYPE_UNINSTALL = 2;
  static String EXTRA_FILENAME = "FILENAME";
  static String EXTRA_TYPE = "TYPE";

  private void showUninstallDialog() {
    if (DebugConfig.loggingEnabled) Log.i("SafeMove", "doDialogInstall");

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("");
    builder.setMessage(getString(R.string.brandProduct) + " " + getString(R.string.uninstall_notice));

    // This dialog stays cancelable, so the back key dismisses it and this listener closes the
    // activity.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        InstallDialogActivity.this.finish();
      }
    });

    builder.setPositiveButton(R.string.ts_ok_label, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Targets a fixed package name rather than getPackageName().
        Uri packageURI = Uri.parse("package:net.fenrirel.android.cip");
        final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        InstallDialogActivity.this.getApplicationContext().startActivity(uninstallIntent);
        InstallDialogActivity.this.finish();
      }
    });

    AlertDialog alert = builder.create();
    if (DebugConfig.loggingEnabled) Log.i("SafeMove", "alert.show");
    alert.show();
    Button negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
    negative.setEnabled(false);
  }

  private void showUpdateDialog(final File apkFile) {
    if (DebugConfig.loggingEnabled) Log.i("SafeMove", "doDialogInstall");

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The title is coloured by wrapping it in an HTML font tag, which Html.fromHtml turns into
    // styled text.
    String prefix = "<font color='" + SafeMoveUtils.toColorHex(this.getResources().getColor(R.color.BittiumIceBlue)) + "'>";
    String postfix = "</font>";

    final String titleText = this.getResources().getString(R.string.update_found);
    final String formattedTitle = prefix + titleText + postfix;

    builder.setTitle(Html.fromHtml(formattedTitle));

    // Replaces each {app_name} placeholder with the product name; the braces are escaped because
    // replaceAll takes a regular expression.
    String title = getString(R.string.update_found_message).replaceAll("\\{app_name\\}", getString(R.string.brandProduct));

    builder.setMessage(title);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        InstallDialogActivity.this.finish();
      }
    });

    builder.setPositiveButton(R.string.ts_ok_label, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // getUriForFile needs a FileProvider registered under the package name plus .fileprovider
        // whose paths cover the APK; otherwise it throws IllegalArgumentException.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The APK is in the app's own files, so the installer gets a read grant on a content URI.
        intent.setDataAndType(FileProvider.getUriForFile(InstallDialogActivity.this, getPackageName() + ".fileprovider", apkFile),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK is needed when starting
        // from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        InstallDialogActivity.this.getApplicationContext().startActivity(intent);
        InstallDialogActivity.this.finish();
      }
    });
    // Not cancelable, so the back key does not dismiss this dialog and OK is the way out.
    builder.setCancelable(false);
    AlertDialog alert = builder.create();
    if (DebugConfig.loggingEnabled) Log.i("SafeMove", "alert.show");
    alert.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String filename = intent.getStringExtra(EXTRA_FILENAME);

    int action = intent.getIntExtra(EXTRA_TYPE, TYPE_UPDATE);

    // update
    if (action == TYPE_UPDATE) {
      // Needs the FILENAME extra, because a null name makes new File throw NullPointerException.
      final File apkFile = new File(filename);
      this.setContentView(R.layout.headless_installdialogactivitylayout);
      showUpdateDialog(apkFile);
    }

    // uninstall
    if (action == TYPE_UNINSTALL) {
      this.setContentView(R.layout.headless_installdialogactivitylayout);
      showUninstallDialog();
    }
  }
}
