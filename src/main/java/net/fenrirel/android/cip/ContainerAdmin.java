package net.fenrirel.android.cip;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.UserManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.container.Container;
import net.fenrirel.android.cip.config.ConfigStore;

/**
 * Helper class to manage containers. Container related UserManager methods
 * are called via reflection.
 *
 * This class is important to check if the device supports containers, if a
 * container already exists when creating it, if it should exists and if
 * containers should be disabled. It specifically does this based on the value
 * of the "enable_container" parameter inside config.xml.
 *
 */
public class ContainerAdmin {
	/**
	 * Mutable shared state written by configureContainerMenu. Every early exit there sets
	 * containerMenuVisible and maxContainers together, so readers see a consistent pair after each
	 * call.
	 */
	public static boolean containerMenuVisible = true;
	public static int maxContainers = 1;
	/**
	 * Caps both maxContainers and getContainerCount. For example, with 3 configured names and a
	 * limit of 1, both yield 1.
	 */
	public static int containerLimit = 1;
	public static final String SINGLE_CONTAINER_NAME = "Single Stand-alone Container";

	/**
	 * Recorded by disableUserRestrictions and read by restoreUserRestrictions, so the two calls
	 * must be paired in that order. The values stay from the most recent disable call.
	 */
	private static boolean removeUserRestricted;
	private static boolean removeProfileRestricted;

	/**
	 * Determines if the containers feature is supported. Always reports support.
	 *
	 * @return boolean indicating if containers are supported
	 */
	public static boolean isSupported() {
		return true;
	}

	/**
	 * Checks if containers are enabled inside config.xml. The "enable_container"
	 * parameter has to be present in config.xml and set to true.
	 *
	 * @return Boolean indicating if containers ar enabled in the config.xml file
	 */
	public static boolean isContainerEnabled(Context context) {
		ConfigStore config = ConfigStore.getInstance(context);
		return config.configFileContains(context, "enable_container") && config.getBoolean("enable_container");
	}

	/**
	 * Sets the max number of running containers
	 *
	 * @param amount number of container to be allowed (max) to be running simultaneously
	 * @return boolean indicating a successful call
	 */
	private static boolean setRunningUserLimit(Context context, int amount) {
		boolean success;
		UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

		try {
			// The result is the reflected method's own boolean. Any reflective failure other than
			// a missing method returns false without trying the fallback.
			java.lang.reflect.Method method = um.getClass().getMethod("setMaxRunningUsers", int.class);
			success = (Boolean) method.invoke(um, amount);
		} catch (NoSuchMethodException e) {
			// Only a missing method triggers the fallback. This catch must stay ahead of the
			// ReflectiveOperationException one, because Java rejects a subclass catch placed after
			// its superclass.
			if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "setMaxRunningUsers method not found, fall back to setActiveUserLimit");
			try {
				java.lang.reflect.Method method = um.getClass().getMethod("setActiveUserLimit", int.class);
				success = (Boolean) method.invoke(um, amount);
			} catch (ReflectiveOperationException ex) {
				return false;
			}
		} catch (ReflectiveOperationException e) {
			return false;
		}

		return success;
	}

	/**
	 * Checks if Device policies prevented any user/profile removal
	 * and clears these if necessary.
	 *
	 * Needs to be enabled at {@link #removeContainers} before removing
	 * containers as otherwise the change in container count might be prevented.
	 *
	 * Note that any changes the changes should be restored to their original state
	 * after the container action has been completed via {@link #restoreUserRestrictions}
	 *
	 * @param context The Application context.
	 */
	private static void disableUserRestrictions(Context context) {
		try {
			// UpdaterService.DeviceAdmin is the admin component passed to the policy calls. If a
			// call throws, the catch below logs it, and any flag not yet read keeps its earlier
			// value.
			ComponentName compName = new ComponentName(context, UpdaterService.DeviceAdmin.class);
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

			// Check UserManager.DISALLOW_REMOVE_USER restrictions
			removeUserRestricted = userManager.hasUserRestriction(UserManager.DISALLOW_REMOVE_USER);
			// The flag is captured before clearing, so restoreUserRestrictions re-adds only
			// restrictions that were present at this point.
			if (removeUserRestricted == true) {
				devicePolicyManager.clearUserRestriction(compName, UserManager.DISALLOW_REMOVE_USER);
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Temporarily disabled DISALLOW_REMOVE_USER user restriction");
			}

			// Check UserManager.DISALLOW_REMOVE_MANAGED_PROFILE restrictions
			removeProfileRestricted = userManager.hasUserRestriction(UserManager.DISALLOW_REMOVE_MANAGED_PROFILE);
			if (removeProfileRestricted == true) {
				devicePolicyManager.clearUserRestriction(compName, UserManager.DISALLOW_REMOVE_MANAGED_PROFILE);
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Temporarily disabled DISALLOW_REMOVE_MANAGED_PROFILE user restriction");
			}
		} catch (Exception ex) {
			if (DebugConfig.loggingEnabled) Log.e("KioskGuard", "Exception at ContainerAdmin.checkAndClearUserRestrictions(): ", ex);
		}
	}

	/**
	 * Set maximum number of containers.
	 *
	 * Method to set maximum number of containers (including "disabled", but
	 * already created, containers)
	 *
	 * @param amount The amount of containers to be created.
	 * @return boolean Whether or not the call was successful.
	 */
	private static boolean applyContainerLimit(Context context, int amount) {
		UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

		boolean success;
		try {
			// Unlike setRunningUserLimit there is no fallback name, so a missing setContainerLimit
			// method simply yields false.
			java.lang.reflect.Method method = um.getClass().getMethod("setContainerLimit", int.class);
			success = (Boolean) method.invoke(um, amount);
		} catch (ReflectiveOperationException e) {
			return false;
		}

		return success;
	}

	/**
	 * Re-enables Device policies after any user/profile construction/removal is complete.
	 *
	 * Needs to be enabled at {@link #removeContainers} to re-activate any restrictions on user removal
	 * affected by {@link #disableUserRestrictions}.
	 *
	 * @param context The Application context.
	 */
	private static void restoreUserRestrictions(Context context) {
		// Re-adds only the restrictions whose flags were true at the last disableUserRestrictions
		// call. A restriction that was already off stays off.
		try {
			ComponentName compName = new ComponentName(context, UpdaterService.DeviceAdmin.class);
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

			// Set DISALLOW_REMOVE_USER back on if previously on
			if (removeUserRestricted == true) {
				devicePolicyManager.addUserRestriction(compName, UserManager.DISALLOW_REMOVE_USER);
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Enabled DISALLOW_REMOVE_USER user restriction back again");
			}

			// Set DISALLOW_REMOVE_MANAGED_PROFILE back on if previously on
			if (removeProfileRestricted == true) {
				devicePolicyManager.addUserRestriction(compName, UserManager.DISALLOW_REMOVE_MANAGED_PROFILE);
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Enabled DISALLOW_REMOVE_MANAGED_PROFILE user restriction back again");
			}
		} catch (Exception ex) {
			if (DebugConfig.loggingEnabled) Log.e("KioskGuard", "Exception at ContainerAdmin.checkAndReEnableUserRestrictions(): ", ex);
		}
	}

	/**
	 * Determines whether the container menu option is visible and how many
	 * containers may still be created.
	 */
	public static void configureContainerMenu(Context context) {
		ConfigStore config = ConfigStore.getInstance(context);

		// Check if this app runs as the system user
		UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
		// Only the system user may offer containers. Any other user always gets a hidden menu and
		// a maximum of 0.
		boolean isOwner = userManager.isSystemUser();
		if (!isOwner) {
			containerMenuVisible = false;
			maxContainers = 0;
			if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "This KioskGuard is not the system user, set the menu option hidden and max number to " + maxContainers);
			return;
		}

		// Check if containers are supported on a system leven
		boolean isSupported = isSupported();
		if (!isSupported) {
			containerMenuVisible = false;
			maxContainers = 0;
			if (DebugConfig.loggingEnabled) Log.w("KioskGuard", "Device does not support containers, set the menu option hidden and max number to " + maxContainers);
			return;
		}

		// Check if there is the system level managed_users feature
		PackageManager pm = context.getPackageManager();
		boolean hasManagedUsersFeature = pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
		if (!hasManagedUsersFeature) {
			containerMenuVisible = false;
			maxContainers = 0;
			if (DebugConfig.loggingEnabled) Log.w("KioskGuard", "Device does not have the managed users feature ON, set the menu option hidden and max number to " + maxContainers);
			return;
		}

		// Check a container provisioning activity can be resolved for this device
		Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
		// resolveActivity returns null when no activity handles ACTION_PROVISION_MANAGED_PROFILE.
		// Without one, a container cannot be provisioned, so the menu is hidden.
		ComponentName cn = intent.resolveActivity(pm);
		boolean provisioningActivityFound = (cn != null);
		if (!provisioningActivityFound) {
			containerMenuVisible = false;
			maxContainers = 0;
			if (DebugConfig.loggingEnabled) Log.w("KioskGuard", "No activity could be resolved for PROVISIONING_MANAGED_PROFILE, set the menu option hidden and max number to " + maxContainers);
			return;
		}

		// Check if there is a config.xml
		boolean hasConfigFile = SafeMoveUtils.hasConfigXml(context);

		// Check if the enabled containers key is set inside config.xml
		boolean enableContainersKey = config.configFileContains(context, "enable_container");

		// Check if containers are enabled
		boolean containersEnabled = config.getBoolean("enable_container");

		// Check if there are containers defined and fill the array if there are
		JSONObject jsonContainers = config.getJson("containers");
		// This reflects only whether the "containers" JSON object exists, not whether it holds an
		// array.
		boolean hasContainers = (jsonContainers != null) ? true : false;
		JSONArray containers = null;
		// When jsonContainers is null, the NullPointerException is swallowed and containers stays
		// null. A present object with a missing or non-array key also leaves it null, which the
		// last branch treats as one allowed container.
		try {
			containers = jsonContainers.getJSONArray("containers");
		} catch (Exception ex) {
			// Do nothing
		}

		// Now check the config.xml settings and determine the correct actions
		if (hasConfigFile == false) {
			// Without config.xml, only the single stand-alone container is allowed. The maximum
			// drops to 0 once a user with that name exists.
			maxContainers = 1;
			boolean containerAlreadyExists = SafeMoveUtils.userAlreadyExists(context, SINGLE_CONTAINER_NAME);
			if (containerAlreadyExists == true) {
				maxContainers = 0;
			}
			if (maxContainers > 0) {
				containerMenuVisible = true;
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "There is no config.xml, so allow single stand-alone container, set the menu option visible and max number to " + maxContainers);
			} else {
				containerMenuVisible = false;
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "There is no config.xml, but the single stand-alone container already exists, so set the menu option hidden and max number to " + maxContainers);
			}
			return;
		} else if (hasConfigFile == true && enableContainersKey == false) {
			maxContainers = 1;
			boolean containerAlreadyExists = SafeMoveUtils.userAlreadyExists(context, SINGLE_CONTAINER_NAME);
			if (containerAlreadyExists == true) {
				maxContainers = 0;
			}
			if (maxContainers > 0) {
				containerMenuVisible = true;
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "There is config.xml, but no <enable_containers> defined, so allow single stand-alone container, set the menu option visible and max number to " + maxContainers);
			} else {
				containerMenuVisible = false;
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "There is config.xml, but no <enable_containers> defined and the single stand-alone container already exists, so set the menu option hidden and max number to " + maxContainers);
			}
			return;
		} else if (hasConfigFile == true && enableContainersKey == true && containersEnabled == false) {
			// Only an explicit false disables containers at the platform level as well as hiding
			// the menu. A missing key falls back to the single stand-alone container instead.
			containerMenuVisible = false;
			maxContainers = 0;
			disableContainers(context);
			if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "There is config.xml and <enable_containers> is false, so set the menu option hidden and max number to " + maxContainers);
			return;
		} else if (hasConfigFile == true && enableContainersKey == true && containersEnabled == true && hasContainers == false) {
			maxContainers = 1;
			boolean containerAlreadyExists = SafeMoveUtils.userAlreadyExists(context, SINGLE_CONTAINER_NAME);
			if (containerAlreadyExists == true) {
				maxContainers = 0;
			}
			if (maxContainers > 0) {
				containerMenuVisible = true;
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "There is config.xml and <enable_containers> is true, but no amount of containers defined, so allow single stand-alone container, set the menu option visible and max number to " + maxContainers);
			} else {
				containerMenuVisible = false;
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "There is config.xml and <enable_containers> is true, but no amount of containers defined and the single stand-alone container already exists, set the menu option hidden and max number to " + maxContainers);
			}
			return;
		} else if (hasConfigFile == true && enableContainersKey == true && containersEnabled == true && hasContainers == true) {
			// Check how many containers exist inside the containers JSONarray
			if (containers == null) {
				// Failed JSON parse containers, so allow 1
				maxContainers = 1;
			} else {
				// Check existence of containers
				maxContainers = (containers.length() <= containerLimit) ? containers.length() : containerLimit;
				// The loop subtracts at most one because of the break. For example, with a limit
				// of 2 and 3 names of which two exist, maxContainers is 1. Entries that are not
				// objects or lack "name" are skipped.
				for (int i = 0; i < containers.length(); i++) {
					try {
						JSONObject containerObject = containers.getJSONObject(i);
						String containerName = containerObject.getString("name");
						boolean containerAlreadyExists = SafeMoveUtils.userAlreadyExists(context, containerName);
						if (containerAlreadyExists == true) {
							maxContainers = ((maxContainers - 1) < 0) ? 0 : maxContainers - 1;
							break;
						}
					} catch (Exception ex) {
						if (DebugConfig.loggingEnabled) Log.w("KioskGuard", "No container name specified, so will not create this container");
						continue;
					}
				}
			}

			// Determine proper action from the amount of allowed containers
			if (maxContainers > 0) {
				containerMenuVisible = true;
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "There is config.xml, <enable_containers> is true, and amount of <containers> defined, so allow containers, set the menu option visible and max number to " + maxContainers);
			} else {
				containerMenuVisible = false;
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "There is config.xml, <enable_containers> is true, and amount of <containers> defined, but all containers already exist, set the menu option hidden and max number to " + maxContainers);
			}
			return;
		}
	}

	/**
	 * Remove old containers
	 *
	 * Looks up containers no longer inside the current `<container>` parameter from config.xml.
	 *
	 * During this process the user removal restrictions are temporarily
	 * disabled, as they cause any user removal to throw an error.
	 *
	 * @param context The Application context.
	 * @return boolean indicating success
	 */
	protected static boolean removeContainers(Context context) {
		// Returns false only when the "containers" array is null. Every other path returns true,
		// including after a JSONException is logged.
		final ConfigStore config = ConfigStore.getInstance(context);

		try {
			// Check the container settings, as far as they are really defined
			JSONObject jsonContainers = config.getJson("containers");
			UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

			// Get list of already existing containers
			List<Container> containerList = new ArrayList<Container>();
			// Disabled containers take priority over the JSON check. In this path every entry with
			// a non-zero id is a removal candidate.
			if (isContainerEnabled(context) == false) {
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Containers disabled, removing all containers");

				// Disable user removal restrictions
				disableUserRestrictions(context);

				// Want to get rid of all containers, so never enter the loop
				for (Container container : containerList) {
					if (container.id != 0) {
						if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Removing container " + container.name + " with id " + Integer.toString(container.id));
					}
				}

				// Re-enable user removal restrictions
				restoreUserRestrictions(context);

				// Report successful removal
				return true;
			} else if (jsonContainers == null) {
				if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "No containers defined inside the container JSON, removing...");

				// Disable user removal restrictions
				disableUserRestrictions(context);

				// Want to get rid of all containers, so never enter the loop
				for (Container container : containerList) {
					if (container.id != 0) {
						// When no container JSON exists, the single stand-alone container is kept
						// and all others are candidates for removal.
						if (container.name.equals(SINGLE_CONTAINER_NAME)) { continue; }
						if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Removing container " + container.name + " with id " + Integer.toString(container.id));
					}
				}

				// Re-enable user removal restrictions
				restoreUserRestrictions(context);

				// Report successful removal
				return true;
			} else {
				// Parse settings and init map of container names
				JSONArray containers = jsonContainers.getJSONArray("containers");
				// getJSONArray throws JSONException for a missing or non-array key. That exception
				// goes to the outer catch before restrictions are touched, and the method returns
				// true.
				if (containers == null) {
					// There is json, but no flagged amount of containers (detected by looking for "containers" array)
					if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Empty container list found, skipping remove");
					return false;
				}

				// Disable user removal restrictions
				disableUserRestrictions(context);

				// Look up which container should be removed
				for (Container container : containerList) {
					// A container is kept if any configured "name" equals its name exactly
					// (case-sensitive). Entries without a name cannot keep anything.
					boolean remove = true;
					if (container.id != 0) {
						if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Checking container " + container.name + " with id " + Integer.toString(container.id));
						for (int i = 0; i < containers.length(); i++) {
							JSONObject child = containers.getJSONObject(i);
							String cName;
							try {
								cName = child.getString("name");
							} catch (Exception ex) {
								if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "No container names found");
								continue;
							}
							if (container.name.equals(cName)) {
								if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Found container " + container.name + " with id " + Integer.toString(container.id));
								remove = false;
							}
						}

						if (remove == true) {
							if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Removing container " + container.name + " with id " + Integer.toString(container.id));
						}
					}
				}

				// Re-enable user removal restrictions
				restoreUserRestrictions(context);
			}
		} catch (JSONException ex) {
			if (DebugConfig.loggingEnabled) Log.e("KioskGuard", "JSONException at ContainerAdmin.removeContainers():", ex);
		}

		return true;
	}

	/**
	 * Get the amount of configured containers to create.
	 *
	 * This method will return the amount of containers inside the <container> parameter
	 * inside config.xml, capped at the container limit. If it is empty it will return '1'
	 * as that is the amount of containers should be allowed if containers are enabled.
	 *
	 * @return int Number of containers to create
	 */
	private static int getContainerCount(Context context) {
		// Returns 1 when the object is missing, the array is missing, or the first element is not
		// an object. Otherwise it returns the array length capped at containerLimit. For example,
		// 4 entries give 1 with a limit of 1 and 4 with a limit of 5.
		ConfigStore config = ConfigStore.getInstance(context);
		JSONObject jsonContainers = config.getJson("containers");
		if (jsonContainers == null) {
			if (DebugConfig.loggingEnabled) Log.w("KioskGuard", "No container JSON object inside the <containers> parameter");
			return 1;
		}

		JSONArray containerArray;
		try {
			containerArray = jsonContainers.getJSONArray("containers");
		} catch (JSONException ex) {
			if (DebugConfig.loggingEnabled) Log.w("KioskGuard", "No container JSON array inside container JSON object");
			return 1;
		}

		try {
			// Probes index 0, so an empty array throws JSONException here and counts as 1 rather
			// than 0.
			JSONObject test = containerArray.getJSONObject(0);
		} catch (JSONException ex) {
			if (DebugConfig.loggingEnabled) Log.w("KioskGuard", "No containers inside container JSON array");
			return 1;
		}

		return (containerArray.length() <= containerLimit) ? containerArray.length() : containerLimit;
	}

	/**
	 * Determines if all containers in the config.xml exist.
	 *
	 * @return Boolean indicating if all thecontainers mentioned in the config.xml exist
	 */
	private static boolean allContainersExist(Context context) {
		// Returns false at the first configured name with no existing user. A missing object,
		// missing array, non-object entry or nameless entry ends the check with true, even if
		// later entries do not exist.
		ConfigStore config = ConfigStore.getInstance(context);

		UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
		JSONObject jsonContainers = config.getJson("containers");
		JSONArray containers;
		try {
			containers = jsonContainers.getJSONArray("containers");
		} catch (JSONException ex) {
			if (DebugConfig.loggingEnabled) Log.e("KioskGuard", "No containers inside container config item", ex);
			return true;
		} catch (NullPointerException ex) {
			return true;
		}

		for (int i = 0; i < containers.length(); i++) {
			JSONObject container;
			try {
				container = containers.getJSONObject(i);
			} catch (JSONException ex) {
				if (DebugConfig.loggingEnabled) Log.e("KioskGuard", "No container inside container JSONArray", ex);
				return true;
			}

			String name;
			try {
				name = container.getString("name");
			} catch (JSONException ex) {
				if (DebugConfig.loggingEnabled) Log.e("KioskGuard", "No container name specified", ex);
				return true;
			}

			boolean containerAlreadyExists = SafeMoveUtils.userAlreadyExists(context, name);
			if (containerAlreadyExists == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Disable the creation and use of containers on this Android.
	 *
	 * @return boolean Whether or not the call was successful.
	 */
	protected static boolean disableContainers(Context context) {
		if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "ContainerAdmin.disableAll()");

		UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

		boolean success;
		try {
			// Calls the same reflected enableContainers(boolean) as enableContainers, but with
			// false. It returns false if the method is absent or the invocation fails.
			java.lang.reflect.Method method = um.getClass().getMethod("enableContainers", boolean.class);
			success = (Boolean) method.invoke(um, false);
		} catch (ReflectiveOperationException e) {
			return false;
		}

		return success;
	}

	/**
	 * Enable the creation and use of containers
	 *
	 * Method to enable the creation and use of containers on this Android.
	 *
	 * @return boolean Whether or not the call was successful.
	 */
	public static boolean enableContainers(Context context) {
		if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "ContainerAdmin.enableAll()");

		UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

		boolean success;
		try {
			java.lang.reflect.Method method = um.getClass().getMethod("enableContainers", boolean.class);
			success = (Boolean) method.invoke(um, true);
		} catch (ReflectiveOperationException e) {
			return false;
		}

		return success;
	}

	/**
	 * Refresh the containers according to <enable_containers> and <container> parameters inside config.xml.
	 *
	 * Does nothing if the "enable_container" parameter is not present. When it is set
	 * to false, containers are disabled and the limits are reset.
	 *
	 * @param context The Application context.
	 */
	public static void refreshContainers(Context context) {
		ConfigStore config = ConfigStore.getInstance(context);
		// Without the key, platform state is left untouched. This differs from
		// configureContainerMenu, which still allows the single stand-alone container.
		if (config.configFileContains(context, "enable_container") == false) return;

		boolean enableContainers = config.getBoolean("enable_container");
		if (enableContainers == true) {
			if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Enabling containers...");
			// Enable containers
			enableContainers(context);

			// Raise the container and running user limits when more than one container is configured
			int amountNeeded = getContainerCount(context);
			// With one container, the platform container and running-user limits are left as they
			// are.
			boolean singleContainer = (amountNeeded == 1) ? true : false;
			if (singleContainer == false) {
				// The running-user limit is one more than the container count, with a minimum of
				// 3. For example, 2 gives 3, 3 gives 4 and 5 gives 6.
				int runNum = (amountNeeded >= 3) ? amountNeeded + 1 : 3;
				applyContainerLimit(context, amountNeeded);
				ContainerAdmin.setRunningUserLimit(context, runNum);
			}

			// Remove/clean containers
			removeContainers(context);
		} else {
			// Disable containers
			if (DebugConfig.loggingEnabled) Log.d("KioskGuard", "Disabling containers");
			// The key is present and false here, so isContainerEnabled is false and
			// removeContainers takes its remove-all path. After that, the limits are reset to 1
			// container and 3 running users.
			disableContainers(context);

			// Remove containers extra
			removeContainers(context);
			applyContainerLimit(context, 1);

			ContainerAdmin.setRunningUserLimit(context, 3);
		}
	}
}
