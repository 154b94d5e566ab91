/*
 * Exercises AlarmScheduler and AlarmReceiver through Robolectric's shadow AlarmManager and
 * NotificationManager: alarms are scheduled, inspected and fired, and the notifications they post
 * are read back. Review alarms are checked for time, type and one-by-one cancelling; visit alarms
 * for their lead time, skipped cases and bulk cancelling; the check-in path for the gym settings
 * and geofence preference it needs; and the receiver for intents whose extras are missing or do
 * not parse.
 */
package com.weldaza.fma.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.weldaza.danceworkslondon.R;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.data.remote.model.Gym;
import com.weldaza.fma.core.data.remote.model.GymSettings;
import com.weldaza.fma.feature.authentication.domain.IdentityUserId;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.services.AlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import checkin.CheckInData;
import state.AppState;

/** Review and visit alarms, their cancelling, and the check-in notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    /**
     * One minute in milliseconds; every test time is built from multiples of it.
     */
    private static final long MINUTE = 60_000L;
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final IdentityUserId user = new IdentityUserId("user-1");
    /**
     * An hour ahead of test start, so review items and visits lie in the future however long the
     * test runs.
     */
    private final Date at = new Date(System.currentTimeMillis() + 60 * MINUTE);

    /** Review alarms are set and cancelled on a thread of their own. */
    private List<ScheduledAlarm> awaitAlarms(int count) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, until the count matches; if it never
        // does, the assertion below reports the count actually seen.
        for (int i = 0; i < 250 && alarms.getScheduledAlarms().size() != count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, alarms.getScheduledAlarms().size());
        return alarms.getScheduledAlarms();
    }

    /**
     * Fires the alarm, then idles the main looper so work the receiver queued there runs before
     * notifications are read. The list holds the text of every notification still posted, earlier
     * ones included, not only the one this alarm added.
     */
    private List<String> firedTexts(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /**
     * Expected trigger time: the start minus the lead, cut down to a whole minute in the default
     * time zone. For a start of 10:45:30.5 and a 10-minute lead this gives 10:35:00.000.
     */
    private long visitAlarmAt(long start, int minutesBefore) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(start - minutesBefore * MINUTE);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    @Test
    public void reviewAlarmsFireFiveMinutesAfterTheItemWithItsNotification() throws Exception {
        // Review alarms are set on another thread, so each check waits through awaitAlarms instead
        // of reading the list at once.
        AlarmScheduler.scheduleAppointmentReview(app, 1, 2, "Anna", at, user);
        ScheduledAlarm alarm = awaitAlarms(1).get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The item is at now plus 60 minutes, so the alarm is expected at now plus 65 minutes,
        // exactly five minutes after it and not rounded to the minute.
        assertEquals(at.getTime() + 5 * MINUTE, alarm.triggerAtTime);
        // An exact list is safe here because this is the first notification posted in the test.
        assertEquals(List.of("Tell us about Anna"), firedTexts(alarm));

        AlarmScheduler.scheduleClassReview(app, 3, 4, "Salsa", at, user);
        // awaitAlarms(1) succeeds only because firing removed Anna's alarm, and contains is used
        // since Anna's notification is still posted alongside Salsa's.
        assertTrue(firedTexts(awaitAlarms(1).get(0)).contains("Tell us about Salsa"));

        // Without a user id no thread is started and no alarm set.
        AlarmScheduler.scheduleReview(app, ReviewEvent.ReviewEventType.CLASS, 5, 6, "Tango", at, null);
        // Both earlier alarms were removed when fired, so an empty list shows the null-user call
        // set nothing, and there is no thread to wait for.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancellingAReviewRemovesOnlyThatAlarm() throws Exception {
        // The two events differ only in item id, so their hashCodes differ and they must give two
        // separate alarms.
        AlarmScheduler.scheduleAppointmentReview(app, 1, 2, "Anna", at, user);
        AlarmScheduler.scheduleAppointmentReview(app, 7, 2, "Anna", at, user);
        awaitAlarms(2);

        // Cancelling with the same fields as the first event rebuilds the same hashCode, which is
        // what picks out its alarm.
        AlarmScheduler.cancelAppointmentReview(app, 1, 2, "Anna", at, user);
        ReviewEvent left = new ReviewEvent(7, user, 2, "Anna", at, ReviewEvent.ReviewEventType.APPOINTMENT);
        // The remaining alarm's PendingIntent request code must equal the item-7 event's hashCode,
        // showing the cancel removed the item-1 alarm and kept the other.
        assertEquals(left.hashCode(), shadowOf(awaitAlarms(1).get(0).operation).getRequestCode());
    }

    @Test
    public void visitAlarmIsSetTheLeadTimeBeforeTheVisitAndPostsItsNotification() {
        long start = System.currentTimeMillis() + 60 * MINUTE;
        AlarmScheduler.scheduleGeofenceAlarm(app, new Visit("Salsa", new Date(start), false));
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Visit alarms use RTC, which does not wake the device, unlike the RTC_WAKEUP review
        // alarms.
        assertEquals(AlarmManager.RTC, alarm.type);
        // No gym is saved in this test, so the expected lead is the default of 10 minutes.
        assertEquals(visitAlarmAt(start, 10), alarm.triggerAtTime);
        // Only the start of the text is fixed because the formatted start time that follows
        // depends on locale and time zone.
        assertTrue(firedTexts(alarm).get(0).startsWith("Salsa starts at"));
    }

    @Test
    public void visitLeadTimeFollowsTheSiteSettingAndTheTimeLeft() {
        long start = System.currentTimeMillis() + 60 * MINUTE;
        // A selfCheckInAlarmMin of 30 moves the expected alarm to 30 minutes before the start.
        AppState.getInstance(app).setGymInfo(new Gym(1, "Studio", 1, new GymSettings(false, 30), null));
        AlarmScheduler.scheduleGeofenceAlarm(app, new Visit("Salsa", new Date(start), false));
        assertEquals(visitAlarmAt(start, 30), alarms.getScheduledAlarms().get(0).triggerAtTime);

        // 75 minutes divided by 10 puts this visit 7.5 minutes away, less than the default
        // 10-minute lead.
        long soon = System.currentTimeMillis() + 75 * MINUTE / 10;
        // Clearing the gym means no setting applies, yet the expected lead is 7, the whole minutes
        // left before the start, rather than 10.
        AppState.getInstance(app).setGymInfo(null);
        AlarmScheduler.scheduleGeofenceAlarm(app, new Visit("Tango", new Date(soon), false));
        assertEquals(visitAlarmAt(soon, 7), alarms.getScheduledAlarms().get(0).triggerAtTime);

        // A visit that began a minute ago and a visit whose time is still to be decided must both
        // set no alarm.
        AlarmScheduler.scheduleGeofenceAlarm(app, new Visit("Started", new Date(start - 61 * MINUTE), false));
        AlarmScheduler.scheduleGeofenceAlarm(app, new Visit("Unknown", new Date(start), true));
        // Only the Salsa and Tango alarms remain, so neither of the two calls above added one.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void cancellingAllVisitAlarmsCancelsEachAndClearsTheSavedIds() throws Exception {
        long start = System.currentTimeMillis() + 60 * MINUTE;
        // Three visits at the same time but with different names have different hashCodes, so
        // three alarms are expected.
        AlarmScheduler.scheduleGeofenceAlarm(app, new Visit("Salsa", new Date(start), false));
        AlarmScheduler.scheduleGeofenceAlarm(app, new Visit("Tango", new Date(start), false));
        AlarmScheduler.scheduleGeofenceAlarm(app, new Visit("Jive", new Date(start), false));
        // Firing one alarm posts exactly one notification and removes that alarm, leaving two.
        assertEquals(1, firedTexts(alarms.getScheduledAlarms().get(0)).size());
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Bulk cancelling must remove the two unfired alarms and also the notification the fired
        // one posted.
        AlarmScheduler.cancelAllGeofenceAlarms(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        // deserialize would throw on a missing preference, so this expects the saved ids to be
        // stored as a serialized null.
        assertNull(ObjectSerializer.deserialize(PreferenceManager.getDefaultSharedPreferences(app)
                .getString("GeofenceAlarmReceiver.SAVED_ALARM_IDS", null)));
    }

    /**
     * Saves a gym with the given settings, sets the geofence preference unless it is null,
     * delivers a check-in intent straight to a new receiver, and returns how many notifications
     * are posted. The count accumulates across calls within one test.
     */
    private int checkInNotifications(GymSettings settings, Boolean geofence) {
        AppState.getInstance(app).setGymInfo(new Gym(1, "Studio", 1, settings, null));
        if (geofence != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(app.getString(R.string.preference_key_geofence), geofence).apply();
        }
        // Calling onReceive directly skips AlarmManager; the location travels as a Parcelable
        // CheckInData extra.
        new AlarmReceiver().onReceive(app, new Intent("com.weldaza.danceworkslondon.CHECK_IN_NOTIFICATION_ALARM")
                .putExtra("check_in_data", new CheckInData("Main hall")));
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    @Test
    public void checkInNotificationNeedsTheSettingsAndThePreference() {
        // Because counts accumulate, each zero also proves none of the earlier cases posted. A
        // notification is expected only when disableGpsSignIn is false and the geofence preference
        // is true; null settings, a null or true flag, or a preference that is false or unset all
        // post nothing.
        assertEquals(0, checkInNotifications(null, null));
        assertEquals(0, checkInNotifications(new GymSettings(null, null), null));
        assertEquals(0, checkInNotifications(new GymSettings(true, null), null));
        assertEquals(0, checkInNotifications(new GymSettings(false, null), false));
        assertEquals(1, checkInNotifications(new GymSettings(false, null), true));
    }

    @Test
    public void alarmsWithoutExtrasOrWithExtrasThatDoNotParsePostNothing() {
        // Settings that allow check-in are saved so the check-in case below fails only for its
        // missing extra.
        AppState.getInstance(app).setGymInfo(new Gym(1, "Studio", 1, new GymSettings(false, null), null));
        AlarmReceiver receiver = new AlarmReceiver();
        // Neither the missing extra, the review extra that is not JSON nor the cut-off visit JSON
        // may throw, since an exception would fail the test, and none may post a notification.
        receiver.onReceive(app, new Intent("com.weldaza.danceworkslondon.CHECK_IN_NOTIFICATION_ALARM"));
        receiver.onReceive(app, new Intent("com.weldaza.danceworkslondon.REVIEW_NOTIFICATION_ALARM")
                .putExtra("ReviewEvent", "not json"));
        receiver.onReceive(app, new Intent("com.weldaza.danceworkslondon.GEOFENCE_ALARM")
                .putExtra("AlarmReceiver.VISIT", "{\"startDateTime\": 5"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
