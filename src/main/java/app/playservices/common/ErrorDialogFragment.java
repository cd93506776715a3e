/*
 * Wraps a given Dialog in a fragment: newInstance strips the dialog's own cancel and dismiss
 * listeners and stores it, the creation hook n returns that stored dialog, and onCancel forwards
 * cancellation to the optional listener.
 */
package app.playservices.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.t0;

public class ErrorDialogFragment extends b.m.b.c_2 {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public ErrorDialogFragment() {
    }

    public static ErrorDialogFragment newInstance(Dialog dialog) {
        return newInstance(dialog, null);
    }

    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener onCancelListener) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        // t0.a receives the dialog together with a message for the null case, and its result is
        // the dialog that gets stored.
        Dialog dialogToUse = t0.a(dialog, "Cannot display null dialog");
        // Clearing the dialog's listeners leaves cancel handling to the fragment, whose onCancel
        // calls cancelListener.
        dialogToUse.setOnCancelListener(null);
        dialogToUse.setOnDismissListener(null);
        errorDialogFragment.dialog = dialogToUse;
        if (onCancelListener != null) {
            errorDialogFragment.cancelListener = onCancelListener;
        }

        return errorDialogFragment;
    }

    @Override
    public void a(b.m.b.i IFragManager, String tagToUse) {
        super.a(IFragManager, tagToUse);
    }

    @Override
    public Dialog n(Bundle bundle) {
        // A fragment made with the no-argument constructor instead of newInstance has no dialog;
        // o(false) is called and null is returned.
        if (this.dialog == null) {
            this.o(false);
        }

        return this.dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }

    }
}
