/*
 * Shows a non-cancelable password prompt whose title is the callback's error message and whose OK
 * button stays disabled until the entry reaches the callback's minimum length. The callback and
 * the built dialog are kept in fields so the text watcher and button handlers can reach them; both
 * are replaced on each call. A checkbox switches between masked and plain display, and the two
 * buttons report the password or the cancellation to the callback before dismissing.
 */
package net.fenrirel.android.cip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordDialog {
    private PasswordCallback passwordCallback = null;
    private AlertDialog dialog = null;

    @SuppressLint("ResourceAsColor")
    public void showPasswordDialog(PasswordCallback callback, Context context) {

        // Stored before any listener is attached, because the text watcher and both button
        // handlers read this field rather than the parameter.
        passwordCallback = callback;

        LayoutInflater inflater = LayoutInflater.from(context);
        View subView = inflater.inflate(R.layout.headless_password, null);
        final TextView passwordTextView = (TextView) subView.findViewById(R.id.password_view);
        final CheckBox passwordDisplayCheckBox = (CheckBox) subView.findViewById(R.id.password_display);
        final EditText passwordEditText = (EditText) subView.findViewById(R.id.password_edit);

        AlertDialog.Builder Ad = new AlertDialog.Builder(context);
        Ad.setTitle(Html.fromHtml("<font color='" + SafeMoveUtils.toColorHex(context.getResources().getColor(R.color.BittiumIceBlue)) + "'>" + callback.getErrorMessage() + "</font>"));
        Ad.setView(subView);
        // With cancelling turned off, the back key does not close the dialog, so OK and Cancel are
        // the ways to end it.
        Ad.setCancelable(false);

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // dialog is assigned before show, so it is set by the time the user types. Example
                // with a minimum length of 4: "abc" keeps OK disabled and "abcd" enables it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() >= passwordCallback.getMinLength());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordDisplayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // This identity transformation returns the text unchanged, so the password
                    // shows in clear.
                    passwordEditText.setTransformationMethod(new TransformationMethod() {
                        @Override
                        public CharSequence getTransformation(CharSequence charSequence, View view) {
                            return charSequence;
                        }

                        @Override
                        public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {

                        }
                    });
                } else {
                    // Restores the masked display.
                    passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        passwordDisplayCheckBox.setVisibility(View.VISIBLE);
        passwordEditText.setVisibility(View.VISIBLE);
        passwordTextView.setVisibility(View.VISIBLE);

        Ad.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        passwordCallback.onPasswordEntered(passwordEditText.getText().toString());
                        dialog.dismiss();
                    }
                });

        Ad.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        passwordCallback.onCancelled();
                        dialog.dismiss();
                    }
                });


        dialog = Ad.create();
        dialog.show();
        // AlertDialog.getButton returns the button only once the dialog has been shown, so
        // disabling OK has to follow show. Until the first text change OK stays disabled, even
        // with a minimum length of 0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
}
