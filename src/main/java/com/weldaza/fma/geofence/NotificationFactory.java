/*
 * Builds and posts the app's notifications for review events, visits and check-ins on one
 * default-importance channel. Each public method turns its item into a title and text from string
 * resources and an id from the item's hashCode, then hands them to show, which makes sure the
 * channel exists and posts under the shared tag. Tag and id together identify a notification, so
 * posting the same item again replaces its earlier notification, and cancelNotifications can clear
 * all of them by tag.
 */
package com.weldaza.fma.geofence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.weldaza.danceworkslondon.R;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;

import checkin.CheckInData;

/**
 * Posts the review, visit and check-in notifications, all under one tag so that they can be
 * cancelled together.
 */
public class NotificationFactory {
    /**
     * Tag given to every notification posted here; cancelNotifications removes only notifications
     * carrying it and leaves any others the app posts.
     */
    private static final String TAG = "NotificationFactory";
    private static final String CHANNEL_ID = "reminders";

    /**
     * Kinds of visit notification, each carrying the string resource used as its title.
     */
    public enum NotificationType {
        NEW_CHECKIN(R.string.visit_notification_title);

        private final int titleId;

        NotificationType(int titleId) {
            this.titleId = titleId;
        }
    }

    /**
     * The id is the event's hashCode, which ReviewEvent derives from its field values, so posting
     * the same event again replaces the earlier notification rather than adding one.
     */
    public static void showReviewNotification(Context context, ReviewEvent reviewEvent) {
        show(context, reviewEvent.hashCode(), context.getString(R.string.review_notification_title),
                context.getString(R.string.review_notification_text, reviewEvent.staffName()));
    }

    /**
     * The visit's record hashCode is the id, so each distinct visit gets its own notification and
     * a repeat of the same visit replaces it.
     */
    public static void showVisitNotification(Context context, Visit visit, NotificationType type) {
        show(context, visit.hashCode(), context.getString(type.titleId),
                context.getString(R.string.visit_notification_text, visit.name(),
                        visit.getStartDateTime()));
    }

    public static void showCheckInNotification(Context context, CheckInData checkInData) {
        show(context, checkInData.hashCode(),
                context.getString(R.string.check_in_notification_title),
                context.getString(R.string.check_in_notification_text, checkInData.locationName()));
    }

    /**
     * Walks this app's active notifications and cancels each one by tag and id; with nothing
     * active the loop does nothing.
     */
    public static void cancelNotifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (TAG.equals(notification.getTag())) {
                manager.cancel(TAG, notification.getId());
            }
        }
    }

    /**
     * The channel is created before each post because Android 8 and later do not show
     * notifications sent to a channel that does not exist; creating an existing channel again does
     * not reset its importance, so repeats are harmless.
     */
    private static void show(Context context, int id, String title, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT));
        // Auto-cancel removes the notification once the user taps it.
        manager.notify(TAG, id, new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }
}
