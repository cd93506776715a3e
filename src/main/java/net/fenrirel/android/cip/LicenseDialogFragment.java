/*
 * Shows a license text in a dialog: the constructor stores the string, and onCreateView inflates
 * the license layout and puts that string into its text view.
 */
package net.fenrirel.android.cip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LicenseDialogFragment extends androidx.fragment.app.DialogFragment {

	private String licenseText;

	public LicenseDialogFragment(String licenseText) {
		this.licenseText = licenseText;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_fragment_license, container, false);

		TextView licenseTextView = (TextView) rootView.findViewById(R.id.license_dialog_license_textview);
		// A null text leaves the text view as the inflated layout sets it.
		if (licenseText != null) {
			licenseTextView.setText(licenseText);
		}

		return rootView;
	}
}
