/*
 * Hosts the QR scanning screen: a DecoratedBarcodeView does the camera work, and a CaptureManager
 * reads the scan options from the starting intent, runs the decode and hands the result back to
 * the activity that started the scan. Each lifecycle callback is forwarded to the CaptureManager
 * so it can open, pause and release the camera. The torch listener keeps the torch state that the
 * flashlight button toggles. A static flag, set by another activity before it restarts the
 * scanner, makes this screen hide the scanner and flashlight and show an error dialog until the
 * user presses OK.
 */
package net.fenrirel.android.cip.postprovisioning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import net.fenrirel.android.cip.R;

/**
 * Activity that handles post-provisioning QR code scanning
 *
 */
public class PostProvisioningActivity extends PortraitActivity implements
        DecoratedBarcodeView.TorchListener {

    /**
     * Static, so it is shared between activities; it is set to true before a relaunch and cleared
     * only by the error dialog's OK button.
     */
    public static boolean invalidQrCode = false;
    private ImageButton flashlightButton;
    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private AlertDialog alertDialog = null;
    /**
     * Changed only by the listener callbacks, so it follows the torch state reported by the
     * barcode view rather than the last button press.
     */
    private boolean torchOn;

    @Override
    public void onTorchOff() {
        torchOn = false;
    }

    @Override
    public void onTorchOn() {
        torchOn = true;
    }

    /**
     * Shows an AlertDialog
     */
    private void showErrorDialog(String dialogText) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogText)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Clearing the flag here means the error is not shown again if this
                        // activity is created again.
                        invalidQrCode = false;

                        if (barcodeView != null) {
                            barcodeView.setVisibility(View.VISIBLE);
                        }

                        if (flashlightButton != null) {
                            flashlightButton.setVisibility(View.VISIBLE);
                        }

                        // Uses the field rather than the dialog argument and then nulls it, so the
                        // next call to showErrorDialog has no old dialog to dismiss.
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                });

        // Dismisses a dialog that is still open, so at most one error dialog is shown at a time.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Finishes the activity, to be run when the user clicks the "Cancel" button
     */
    public void cancel(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call base method
        super.onCreate(savedInstanceState);

        torchOn = false;

        // Inflate layout
        setContentView(R.layout.activity_postprovisioning);

        // Get toolbar and set it as an action bar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        super.setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setTorchListener(this);

        captureManager = new CaptureManager(this, barcodeView);
        // Applies the scan options from the starting intent, such as formats, beep and prompt, and
        // restores any saved state.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);

        // Continuous autofocus is switched on only from Android O upward; older versions keep the
        // library's default camera settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CameraSettings settings = barcodeView.getBarcodeView().getCameraSettings();
            settings.setContinuousFocusEnabled(true);
            barcodeView.getBarcodeView().setCameraSettings(settings);
        }

        // Starts decoding; the scan result is returned to the calling activity by the
        // CaptureManager, not handled in this class.
        captureManager.decode();

        flashlightButton =
                (ImageButton) this.findViewById(R.id.button_provisioning_qr_toggle_flashlight);

        // Hide the flashlight button on devices without a camera flash
        if (!getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            flashlightButton.setVisibility(View.GONE);
        }

        // The camera view is still set up above, but it is hidden while the error dialog is shown.
        if (invalidQrCode) {
            if (barcodeView != null) {
                barcodeView.setVisibility(View.GONE);
            }

            if (flashlightButton != null) {
                flashlightButton.setVisibility(View.GONE);
            }

            showErrorDialog(getResources().getString(
                    R.string.provisioning_invalid_qr_code));
        }
    }

    /**
     * The lifecycle methods below all forward to the CaptureManager after the superclass call, so
     * it can release, pause, resume and save the camera and decode state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (captureManager != null) {
            captureManager.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the first chance at each key event, and only events it does not
        // consume go to the default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (captureManager != null) {
            captureManager.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (captureManager != null) {
            captureManager.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (captureManager != null) {
            captureManager.onSaveInstanceState(outState);
        }
    }

    /**
     * Switches the flashlight on or off, to be run when the user clicks the flashlight button
     */
    public void toggleFlashlight(View v) {
        // Chooses the direction from the state the listener reported, so each press switches the
        // torch to the opposite of its current state.
        if (torchOn) {
            barcodeView.setTorchOff();
        } else {
            barcodeView.setTorchOn();
        }
    }

}
