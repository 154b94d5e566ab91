/*
 * Turns alarm broadcasts into notifications, choosing the branch by the intent's action. Review
 * alarms carry a JSON ReviewEvent, geofence alarms carry a JSON Visit, and check-in alarms carry a
 * parcelable CheckInData. Each branch reads its extra and passes it to NotificationFactory.
 * Nothing is shown when the extras are absent, the action is not one of the three, or JSON
 * decoding yields null.
 */
package com.weldaza.fma.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.weldaza.danceworkslondon.R;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.data.remote.model.GymSettings;
import com.weldaza.fma.core.flags.DevelopmentFlags;
import com.weldaza.fma.geofence.NotificationFactory;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;

import checkin.CheckInData;

import io.Logger;

import json.JsonConverter;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug("Alarm received with Intent=%s", intent);

		Bundle extras = intent.getExtras();
		if (extras != null) {
			if ("com.weldaza.danceworkslondon.REVIEW_NOTIFICATION_ALARM".equals(intent.getAction())) {
				if (extras.containsKey("ReviewEvent")) {
					// Get the review event from the alarm
					String eventString = extras.getString("ReviewEvent");
					ReviewEvent reviewEvent = JsonConverter.fromJson(eventString, ReviewEvent.class);
					if (reviewEvent != null) {
						NotificationFactory.showReviewNotification(context, reviewEvent);
					}
				}
			} else if ("com.weldaza.danceworkslondon.GEOFENCE_ALARM".equals(intent.getAction())) {
				if (extras.containsKey("AlarmReceiver.VISIT")) {
					// Get the visit from the alarm
					String visitJson = extras.getString("AlarmReceiver.VISIT");
					Visit visit = JsonConverter.fromJson(visitJson, Visit.class);
					if (visit != null) {
						NotificationFactory.showVisitNotification(context, visit,
								NotificationFactory.NotificationType.NEW_CHECKIN);
					}
				}
			} else if ("com.weldaza.danceworkslondon.CHECK_IN_NOTIFICATION_ALARM"
					.equals(intent.getAction())) {
				// Get the check in data from the alarm and push a notification
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// The preference falls back to true when it was never stored, so check-in
				// notifications stay on unless the user turns them off.
				boolean enabled = preferences.getBoolean(
						context.getString(R.string.preference_key_geofence), true);

				GymSettings settings = Application.getInstance().getDataRepository()
						.getGymSettings();
				// GPS sign-in counts as allowed only when the disable flag is explicitly FALSE.
				// Missing settings or a null flag both block the check-in notification.
				boolean isGpsSignInAllowed =
						settings != null && Boolean.FALSE.equals(settings.getDisableGpsSignIn());

				// The development flag, the user preference, the site setting and the presence of
				// the extra must all hold before anything is shown.
				if (DevelopmentFlags.LOCATION_GATED_CONSUMER_CHECK_IN.isEnabled() && enabled &&
						isGpsSignInAllowed && extras.containsKey("check_in_data")) {
					CheckInData checkInData = extras.getParcelable(
							"check_in_data");
					NotificationFactory.showCheckInNotification(context, checkInData);
				}
			}
		}
	}
}
