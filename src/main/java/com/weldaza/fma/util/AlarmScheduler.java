package com.weldaza.fma.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.weldaza.fma.feature.authentication.domain.IdentityUserId;
import com.weldaza.fma.geofence.NotificationFactory;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.services.AlarmReceiver;

import io.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import json.JsonConverter;

import state.AppState;

/**
 * Schedules and cancels review and geofence alarms delivered to AlarmReceiver. Geofence alarm ids
 * are kept in default shared preferences so they can all be cancelled later.
 */
public class AlarmScheduler {
    /**
     * Sets a review alarm associated with the given appointment.
     *
     * @param context       The context in which this is scheduled.
     * @param appointmentId The appointmentId to associate this alarm with.
     * @param staffId       The id of the staff member of this item.
     * @param staffName     The name of the staff member of this item.
     * @param dateTime      The date of this item; the alarm goes off 5 minutes after it.
     */
    public static void scheduleAppointmentReview(Context context, int appointmentId,
                                                 int staffId, String staffName, Date dateTime, IdentityUserId userId) {
        scheduleReview(context, ReviewEvent.ReviewEventType.APPOINTMENT, appointmentId, staffId,
                staffName, dateTime, userId);
    }

    public static void scheduleClassReview(Context context, int classId, int webId,
                                           String description, Date dateTime, IdentityUserId userId) {
        scheduleReview(context, ReviewEvent.ReviewEventType.CLASS, classId, webId, description,
                dateTime, userId);
    }

    /**
     * Without a user id no alarm is set. The work runs on a new thread, so the alarm may not exist
     * yet when this returns.
     */
    public static void scheduleReview(final Context context, final ReviewEvent.ReviewEventType reviewType,
                                      final int itemId, final int staffId, final String staffName, final Date dateTime, IdentityUserId userId) {
        if (userId == null) {
            return;
        }

        Thread thread = new Thread(() -> setReviewAlarm(context, itemId, userId, staffId, staffName,
                dateTime, reviewType));
        thread.start();
    }

    public static void cancelAppointmentReview(Context context, int appointmentId,
                                               int staffId, String staffName, Date dateTime, IdentityUserId userId) {
        cancelReview(context, ReviewEvent.ReviewEventType.APPOINTMENT, appointmentId,
                staffId, staffName, dateTime, userId);
    }

    /**
     * The alarm is found only if the rebuilt event has the same hashCode as the one scheduled, so
     * pass the same arguments used when scheduling.
     */
    public static void cancelReview(final Context context, final ReviewEvent.ReviewEventType reviewType,
                                    final int itemId, final int staffId, final String staffName, final Date dateTime, final IdentityUserId userId) {
        if (userId == null) {
            return;
        }

        Thread thread = new Thread(() -> cancelReviewAlarm(context, itemId, userId, staffId, staffName, dateTime, reviewType));
        thread.start();
    }

    private static void setReviewAlarm(Context context, int itemId, IdentityUserId userId, int staffId,
                                       String staffName, Date dateTime, ReviewEvent.ReviewEventType reviewType) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Create an intent for the alarm receiver to handle
        Intent intent =
            new Intent(context, AlarmReceiver.class).setAction("com.weldaza.danceworkslondon.REVIEW_NOTIFICATION_ALARM");

        Bundle extras = new Bundle();

        // Store the review event in the intent
        ReviewEvent reviewEvent = new ReviewEvent(itemId, userId, staffId, staffName, dateTime, reviewType);
        extras.putString("ReviewEvent", JsonConverter.toJson(reviewEvent));
        intent.putExtras(extras);
        // The event hash goes into both the data URI and the request code, so alarms for different
        // events get separate PendingIntents instead of replacing one another.
        intent.setData(new Uri.Builder().scheme("reviewalarm")
                .authority(Integer.toString(reviewEvent.hashCode())).build());
        // Get the time from the review event (add 5 mins)
        Calendar timeToAlarm = Calendar.getInstance();
        timeToAlarm.setTime(dateTime);
        // Example: an item at 18:00 raises its review alarm at 18:05.
        timeToAlarm.add(Calendar.MINUTE, 5);
        // Setup the pending intent and alarm manager
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, reviewEvent.hashCode(),
                        intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (am != null) {
            // RTC_WAKEUP wakes the device to deliver the review alarm.
            am.set(AlarmManager.RTC_WAKEUP, timeToAlarm.getTimeInMillis(),
                    pendingIntent);
        }
    }

    private static void cancelReviewAlarm(Context context, int itemId, IdentityUserId userId, int staffId,
                                          String staffName, Date dateTime, ReviewEvent.ReviewEventType reviewType) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Create an intent for the alarm receiver to handle
        Intent intent =
            new Intent(context, AlarmReceiver.class).setAction("com.weldaza.danceworkslondon.REVIEW_NOTIFICATION_ALARM");

        // Find the alarm and cancel it
        ReviewEvent reviewEvent = new ReviewEvent(itemId, userId, staffId, staffName, dateTime, reviewType);
        // Extras take no part in PendingIntent matching, so the action, data URI and request code
        // alone identify the alarm to cancel.
        intent.setData(new Uri.Builder().scheme("reviewalarm")
                .authority(Integer.toString(reviewEvent.hashCode())).build());
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, reviewEvent.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (am != null) {
            am.cancel(pendingIntent);
        }
    }

    /**
     * Never returns null: a missing key or any deserialization failure yields an empty list.
     */
    private static ArrayList<Integer> loadAlarmIds(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String alarmListString =
                preferences.getString("GeofenceAlarmReceiver.SAVED_ALARM_IDS", null);

        ArrayList<Integer> alarmIdList = null;
        if (alarmListString != null) {
            try {
                alarmIdList = (ArrayList<Integer>) ObjectSerializer.deserialize(alarmListString);
            } catch (Exception e) {
                Logger.error(e, "Error while trying to load alarmListString data from preferences");
            }
        }

        // Validate the response
        if (alarmIdList == null) {
            alarmIdList = new ArrayList<>();
        }

        return alarmIdList;
    }

    /**
     * This schedules an alarm for the given visit. Alarm notification time depends on check in default
     * alarm setting provided by site. If site does not provide any time then default alarm is 10 mins.
     *
     * @param context context used to schedule the alarm
     * @param visit   Visit we want to schedule a notification for
     */
    public static void scheduleGeofenceAlarm(Context context, Visit visit) {
        AppState appState = AppState.getInstance(context);

        // Default lead time, replaced by the site's setting when one is present.
        int minutesBeforeVisit = 10;

        if (appState.getGymInfo() != null && appState.getGymInfo().getSettings() != null) {
            Integer checkInAlarmMin = appState.getGymInfo().getSettings().getSelfCheckInAlarmMin();

            if (checkInAlarmMin != null) {
                minutesBeforeVisit = checkInAlarmMin;
            }
        }

        Calendar nowTime = Calendar.getInstance();
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTime(visit.getStartDateTime());

        // A visit starting exactly now is not skipped; it gets a lead time of 0 minutes.
        if (nowTime.after(alarmTime) || visit.isVisitTimeTBD()) {
            // Visit has already started or has no set time, ignore this alarm
            return;
        } else {
            // Visit is in the future, shorten the lead time if it would reach into the past
            long millisUntilVisit = alarmTime.getTimeInMillis() - nowTime.getTimeInMillis();

            // Example: with a 10 minute lead and the visit 7 min 30 s away, the lead becomes 7, so
            // the alarm is set about 30 s from now.
            if (millisUntilVisit < (minutesBeforeVisit * 60L * 1000L)) {
                // Visit is starting sooner than the lead time, use the whole minutes left until it starts
                minutesBeforeVisit = (int) (millisUntilVisit / 60000);
            }
        }

        Logger.debug("Geofence Alarm setting alarm before %1$d minutes", minutesBeforeVisit);
        alarmTime.add(Calendar.MINUTE, -minutesBeforeVisit);
        // Dropping seconds rounds the alarm down to the minute. For a visit under a minute away
        // this can land slightly in the past, and AlarmManager then delivers it at once.
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        // Set the alarm
        Intent intent =
            new Intent(context, AlarmReceiver.class).setAction("com.weldaza.danceworkslondon.GEOFENCE_ALARM");

        intent.putExtra("AlarmReceiver.VISIT", JsonConverter.toJson(visit));
        // Create Pending Intent
        int alarmId = visit.hashCode() + 11;
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        ArrayList<Integer> alarmIdList = loadAlarmIds(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            // Plain RTC does not wake the device; the alarm is delivered when the device is next
            // awake.
            am.set(AlarmManager.RTC, alarmTime.getTimeInMillis(), pendingIntent);
        }

        // Save the new alarm
        alarmIdList.add(alarmId);
        saveAlarmIds(context, alarmIdList);
        Logger.debug("Geofence Alarm (%1$d) registered for %2$s", alarmId, alarmTime);
    }

    private static void saveAlarmIds(Context context, ArrayList<Integer> alarmIds) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // If serialization fails, null is written, which removes the key, so the next load returns
        // an empty list.
        String alarmIdsString = null;
        try {
            alarmIdsString = ObjectSerializer.serialize(alarmIds);
        } catch (Exception e) {
            Logger.error(e, "Error while trying to save locationSettings data");
        }
        editor.putString("GeofenceAlarmReceiver.SAVED_ALARM_IDS", alarmIdsString);
        editor.apply();
    }

    private static void cancelGeofenceAlarm(Context context, Integer alarmId) {
        Intent intent =
            new Intent(context, AlarmReceiver.class).setAction("com.weldaza.danceworkslondon.GEOFENCE_ALARM");

        // Matching uses the action and request code, as built in scheduleGeofenceAlarm.
        // FLAG_CANCEL_CURRENT also invalidates the existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent,
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            am.cancel(pendingIntent);
        }
    }

    public static void cancelAllGeofenceAlarms(Context context) {
        // Get the alarm ids and then cancel all the alarms
        ArrayList<Integer> alarmIdList = loadAlarmIds(context);
        for (Integer alarmId : alarmIdList) {
            cancelGeofenceAlarm(context, alarmId);
        }

        // Remove them from memory
        saveAlarmIds(context, null);
        NotificationFactory.cancelNotifications(context);
    }
}
