/*
 * Gathers permission name strings as constants so code can refer to them by name. It holds six
 * strings in a nested class and has no behavior.
 */
package net.fenrirel.android.cip;

public final class PermissionNames {

	public static final class Permissions {
		public static final String VPN_STATUS = "net.fenrirel.android.cip.permissions.VPN_STATUS";
		public static final String MDM_VERIFIER = "com.welnovik.MDM.permission.verifier";
		public static final String EBPUSH_SEND = "com.welnovik.ebpush.permission.SEND";
		public static final String EBPUSH_RECEIVE = "com.welnovik.ebpush.permission.RECEIVE";
		public static final String EBPUSH_PUBLISH = "com.welnovik.ebpush.permission.PUBLISH";
		public static final String C2D_MESSAGE = "net.fenrirel.android.cip.permission.C2D_MESSAGE";
	}
}
