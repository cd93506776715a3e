/*
 * Holds one release's version, download URL, release id and size as text; isComplete is true only
 * when none of these four is null.
 */
package net.fenrirel.android.cip.emsc;

public class ReleaseInfo {
	public String version;
	public String url;
	public String releaseId;
	public String size;
	
	public ReleaseInfo() {
		version = null;
		url = null;
		releaseId = null;
		size = null;
	}
	
	boolean isComplete() {
		boolean ret = true;
		if (version == null)
			ret = false;
		if (url == null)
			ret = false;
		if (releaseId == null)
			ret = false;
		if (size == null)
			ret = false;
		return ret;
	}
}
