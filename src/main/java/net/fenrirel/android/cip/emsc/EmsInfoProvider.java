package net.fenrirel.android.cip.emsc;

import android.content.Context;

import java.util.Properties;

import net.fenrirel.android.cip.emsc.properties.DefaultEmsProperties;
import net.fenrirel.android.cip.emsc.properties.DeviceInfoProperties;

/**
 * Singleton class which enable the means to initialise the helper
 * per configuration [in one step] and return a helper which is
 * used to return the property lists.
 *
 */
public final class EmsInfoProvider {
	
	static final int TYPE_DEVICE = 1;
	static final int TYPE_CONFIGURATION = 2;
	
    private static volatile EmsInfoProvider instance;

	private Context context = null;
	
    private EmsInfoProvider() {
		// prevent instantiation
	}
    
    /**
     * Only the context from the first call is kept for the life of the process; later arguments
     * are ignored.
     */
    static EmsInfoProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (EmsInfoProvider.class) {
                if (instance == null) {
                	EmsInfoProvider created = new EmsInfoProvider();
                	created.context = context;
                	instance = created;
                }
            }
        }
        return instance;
    }

	/**
	 * The method builds the list of properties for the requested type.
	 *
	 * @return An instance of Properties for device or configuration information,
	 * 			                or null for an unknown type.
	 */
	public Properties getProperties(int type) {
		// A new Properties instance is built on every call; nothing is cached here.
		Properties defaults = null;
		switch(type) {
			case TYPE_DEVICE:
				defaults = new DeviceInfoProperties(this.context);
			break;
			case TYPE_CONFIGURATION:
				defaults = new DefaultEmsProperties(this.context);
			break;
		}
		return defaults;
	}
}
