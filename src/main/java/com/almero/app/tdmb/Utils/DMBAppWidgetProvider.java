/*
 * Home-screen widget provider that shows the current channel and service names read from the app's
 * content provider. On an update broadcast it builds a RemoteViews, fills it from the first cursor
 * row, masks the names when isSecretRegistered returns true, and pushes the result to every widget
 * of this provider. Tapping the thumbnail frame opens the player activity. The other lifecycle
 * overrides only forward to the base class.
 */
package com.almero.app.tdmb.Utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.view.View;
import android.widget.RemoteViews;

import com.almero.app.tdmb.DMBPlayer;
import com.almero.app.tdmb.DataManager.DMBContentProvider;
import com.almero.app.tdmb.R;

public class DMBAppWidgetProvider extends AppWidgetProvider {

	private final String TAG = "DMBAppWidgetProvider";

	/**
	 * URI, system property and column name that isSecretRegistered uses to decide whether the
	 * widget contents are masked.
	 */
	public static final String SAFEBOX_CHECK_SECRET_APP_URI = "content://com.almero.app.secret.settings/table_secret_apps_settings";
	public static final String SAFEBOX_CHECK_SECRET_MODE_ACTION = "persist.vega.secretmode";
	public static final String SAFEBOX_KEY_CHECK_REGISTERED_SECRET_APP = "package_name";
	public static final String DMB_PACKAGE = "com.almero.app.tdmb";

	private static DMBAppWidgetProvider sInstance;

	private final boolean DEBUG = true;

	/**
	 * Lazily creates one shared instance; the method is synchronized, so concurrent first calls
	 * through it create only one.
	 */
	public static synchronized DMBAppWidgetProvider getInstance() {
		if (sInstance == null) {
			sInstance = new DMBAppWidgetProvider();
		}
		return sInstance;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		log("onUpdate");

		if (context == null || appWidgetManager == null)
			return;

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		log("onReceive(" + action + ")");

		// Both the MEDIACOVER_UPDATE action and the standard APPWIDGET_UPDATE action rebuild the
		// views here; the base onReceive still runs afterwards, so an APPWIDGET_UPDATE can also
		// reach onUpdate.
		if (action.equals("android.appwidget.action.MEDIACOVER_UPDATE")
				|| action.equals("android.appwidget.action.APPWIDGET_UPDATE")) {

			log("MEDIACOVER_UPDATE");

			final AppWidgetManager gm = AppWidgetManager.getInstance(context);

			// update the RemoteView
			RemoteViews views = updateRemoteView(context);

			// A ComponentName for this provider class addresses all of its widget instances, so
			// every one of them gets the same views.
			final ComponentName cn = new ComponentName(context, getClass());

			gm.updateAppWidget(cn, views);
		}

		super.onReceive(context, intent);
	}

	/**
	 * Column 0 of the first row becomes the channel name and column 1 the service name. With a
	 * null cursor or no rows, the texts and visibilities keep the layout defaults, but the click
	 * intent is still attached.
	 */
	private RemoteViews updateRemoteView(Context context) {

		Cursor cursor = null;
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.layout_mediacover_widget);

		cursor = context.getContentResolver().query(DMBContentProvider.CP_URI, null, null, null,null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {

				boolean isSecretMode = isSecretRegistered(context);

				String strNoContent = context
						.getString(R.string.tkn_shortcuts_no_content);

				// In secret mode the channel shows the no-content string and the service is blank,
				// so nothing from the stored row appears.
				String strChannelName = isSecretMode ? strNoContent : cursor
						.getString(0);
				String strServiceName = isSecretMode ? "" : cursor
						.getString(1);

				// The thumbnail shows only outside secret mode and when the channel name differs
				// from the no-content string, ignoring case. For example, a stored channel equal
				// to that string hides the thumbnail and shows the no-content view instead.
				int mediaVisibility = isSecretMode ? View.INVISIBLE
						: (strChannelName.equalsIgnoreCase(strNoContent) ? View.INVISIBLE
								: View.VISIBLE);

				views.setTextViewText(R.id.dmb_widget_channel, strChannelName);
				views.setTextViewText(R.id.dmb_widget_service, strServiceName);
				views.setViewVisibility(R.id.dmb_widget_thumbnail,
						mediaVisibility);
				// The no-content view is set to the opposite of the thumbnail's visibility.
				views.setViewVisibility(R.id.dmb_widget_thumbnail_no_content,
						(mediaVisibility == View.VISIBLE ? View.INVISIBLE
								: View.VISIBLE));
			}
			cursor.close();
		}

		// NEW_TASK lets the activity start from the widget's non-activity context, and SINGLE_TOP
		// reuses a DMBPlayer already on top instead of stacking another.
		Intent intent = new Intent(context, DMBPlayer.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingintent = PendingIntent.getActivity(context, 0,
				intent, 0);

		views.setOnClickPendingIntent(R.id.dmb_widget_thumbnail_frame,
				pendingintent);

		return views;
	}

	/**
	 * Returns true only when the mode property is below 1 (0 if unset) and the settings provider
	 * has at least one row whose package column equals this package; a null cursor counts as not
	 * registered. Example: property 1 with a matching row gives false, and property 0 with a
	 * matching row gives true.
	 */
	private boolean isSecretRegistered(Context context) {
		boolean ret = false;
		boolean secretAppRegistered = false;
		int isSecretMode = SystemProperties.getInt(
				SAFEBOX_CHECK_SECRET_MODE_ACTION, 0);
		Uri checkUri = Uri.parse(SAFEBOX_CHECK_SECRET_APP_URI);
		Cursor cursor = context.getContentResolver().query(checkUri, null,
				SAFEBOX_KEY_CHECK_REGISTERED_SECRET_APP + " = '" + DMB_PACKAGE
						+ "'", null, null);

		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getCount() > 0)
				secretAppRegistered = true;

			cursor.close();
		}
		ret = (isSecretMode >= 1 || !secretAppRegistered ? false : true);
		return ret;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

	}

	private void log(String strMSG) {
		DMBUtil.dmbLog(TAG, strMSG);
	}
}
