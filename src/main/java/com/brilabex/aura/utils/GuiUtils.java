/*
 * Shows and removes the app's one ongoing route notification. Both methods use the same fixed id,
 * so each show replaces the one before and cancel removes it.
 */
package com.brilabex.aura.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.brilabex.aura.R;

public class GuiUtils
{
	private static final int ROUTE_NOTIFICATION_ID = 1;
	private static final String ROUTE_CHANNEL_ID = "route";

	/** One ongoing notification with the route views. */
	public static void showRouteNotification(Context context, int drawable, RemoteViews bigView, RemoteViews smallView)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels are needed from Android O on. Creating the same channel id again doesn't add
		// another, so doing it on every call is enough.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			nm.createNotificationChannel(new NotificationChannel(ROUTE_CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ROUTE_CHANNEL_ID)
				.setSmallIcon(drawable == 0 ? R.drawable.brilabex_bar : drawable)
				.setOngoing(true)
				.setContent(smallView)
				.setCustomBigContentView(bigView);
		nm.notify(ROUTE_NOTIFICATION_ID, builder.build());
	}

	public static void cancelRouteNotification(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(ROUTE_NOTIFICATION_ID);
	}
}
