/*
 * Activates Facebook app event logging with the app id from ProjectsConsts, and skips it when that
 * id is null.
 */
package com.brilabex.aura.helpers;

import android.content.Context;

import com.facebook.AppEventsLogger;
import com.brilabex.aura.ProjectsConsts;

public class FacebookHelper {
	public static void activateApp(Context ctx) {
		String appId = ProjectsConsts.getString(15);
		if (appId != null) {
			AppEventsLogger.activateApp(ctx, appId);
		}
	}
}
