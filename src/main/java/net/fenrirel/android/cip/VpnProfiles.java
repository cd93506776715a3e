/*
 * Picks a VPN profile name for a uid from a stored comma list that alternates a uid or uid range
 * with a profile name. It also recognizes policy file names, ignoring case. Uids with no match get
 * "default".
 */
package net.fenrirel.android.cip;

import android.content.Context;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenrirel.android.cip.config.ConfigStore;

class VpnProfiles {

	/**
	 * The first matching pair wins. For example, with "1000-1999,work,2500,guest", uid 1500 gets
	 * work, 2500 gets guest, and 3000 gets default. An entry that is not a number makes parseInt
	 * throw.
	 */
	public static String getProfileForUid(Context context, int uid) {

		ConfigStore store = ConfigStore.getInstance(context);
		String profile = "default";
		if (store.hasKey("vpn_profiles")) {
			String profilesString = store.getString("vpn_profiles");

			String[] profilesArray = profilesString.split(",");
			for (int i = 0; i < profilesArray.length; i = i + 2) {

				// Uid ranges
				String numbers = profilesArray[i];
				String[] wildcard = numbers.split("-");

				// A range includes both of its ends.
				if (wildcard.length > 1) {
					int uidStart = Integer.parseInt(wildcard[0]);
					int uidEnd = Integer.parseInt(wildcard[1]);

					if ((uid >= uidStart) && (uid <= uidEnd)) {
						profile = profilesArray[i + 1];
						break;
					}

				} else if (Integer.parseInt(numbers) == uid) {
					profile = profilesArray[i + 1];
					break;
				}
			}
		} else {
			Log.d("VpnProfiles", "No vpn profile configuration");
		}
		return profile;
	}


    /**
     * Matches any name that contains "policy.xml", or that is exactly "policy-" plus lowercase
     * letters or digits and then ".xml". For example, "corp_policy.xml" and "policy-v2.xml" match,
     * while "policy-v2.xml.bak" does not.
     */
    public static boolean isPolicyFile(String filename) {
        boolean filenameMatch = false;
        if (filename.toLowerCase(Locale.ENGLISH)
                .contains("POLICY.XML".toLowerCase(Locale.ENGLISH))) {
            filenameMatch = true;
        } else {
            String[] wparray = "POLICY.XML".toLowerCase(Locale.ENGLISH)
                    .split(Pattern.quote("."));
            if (wparray.length > 1) {
                Pattern wlparam = Pattern.compile("^" + wparray[0] + "-" + "[a-z0-9]*" + "\\."
                        + wparray[1] + "$");
                Matcher matcher = wlparam.matcher(filename.toLowerCase(Locale.ENGLISH));
                if (matcher.find())
                    filenameMatch = true;
            }
        }
        return filenameMatch;
    }

}
