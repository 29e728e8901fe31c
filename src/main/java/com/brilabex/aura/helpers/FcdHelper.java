/*
 * Static wrapper that starts or stops FloatingCarDataService; the private constructor keeps it
 * from being instantiated.
 */
package com.brilabex.aura.helpers;

import android.content.Context;

import com.brilabex.aura.fcd.FloatingCarDataService;

public class FcdHelper {

	private FcdHelper() {
	}

	public static void launch(Context ctx) {
		FloatingCarDataService.launchIfAllowed(ctx);
	}
	
	public static void shutdown(Context ctx) {
		FloatingCarDataService.shutdown(ctx);
	}
}
