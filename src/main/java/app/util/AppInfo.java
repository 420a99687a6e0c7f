/*
 * Reads version data from the app info held by ServiceLocator, looked up again on every call.
 */
package app.util;

import framework.base.common.di.ServiceLocator;

public class AppInfo {
	public static String getVersionName() {
		return ServiceLocator.getInstance().getAppInfo().getVersionName();
	}

	public static String getVersionTag() {
		// Name and code are joined with no separator: name "1.2" with code 5 gives "1.25".
		return AppInfo.getVersionName() + String.valueOf(getVersionCode());
	}

	public static int getVersionCode() {
		return ServiceLocator.getInstance().getAppInfo().getVersionCode();
	}
}
