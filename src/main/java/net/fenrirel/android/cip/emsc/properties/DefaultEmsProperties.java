package net.fenrirel.android.cip.emsc.properties;

import android.content.Context;

import java.util.Properties;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.emsc.InfoTag;

/**
 * Default properties for EMS-C communication
 *
 */
public class DefaultEmsProperties extends Properties implements InfoTag {

	/**
	 * Fills the property table with the default values, overriding the EMS URL
	 * and group with the values from the configuration store when available.
	 */
	public DefaultEmsProperties(Context context) {
		// as_url keeps this default even when a stored ems_url replaces ems_url below.
		setProperty("ems_url", "https://ems1.vendor.example/?");
		setProperty("as_url", "https://ems1.vendor.example/?");
		setProperty("ems_xpi", "1");
		ConfigStore configStore = ConfigStore.getInstance(context);
		String ems_xcg= "7777";
		if(configStore!=null) {
			if(configStore.getString("ems_url")!=null &&
					configStore.getString("ems_url").length() > 0) {
					setProperty("ems_url", configStore.getString("ems_url"));
			}
			// "7777" remains when the configuration has no ems_group.
			ems_xcg = configStore.getString("ems_group", ems_xcg);
		}
		setProperty("ems_xcg", ems_xcg);
		setProperty("as_customer", "examplevendor");
		setProperty("as_product", "becdrd");
		setProperty("ssl_override", "false");
		setProperty("activated", "false");
		setProperty("ems_xso", "2");
	}
}
