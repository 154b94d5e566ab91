package com.weldaza.fma.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.weldaza.danceworkslondon.R;
import com.weldaza.fma.messaging.BrandedAppFcmRegistrationService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.Logger;

import kotlin.Lazy;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

import request.UnregisterDeviceRequest;

import storage.Storage;

public class PushRegistrationHelper {

    /**
     * Source of the gym id sent with the device token request.
     */
    private static final Lazy<Storage> gymIdStorage =
            KoinJavaComponent.inject(Storage.class, QualifierKt.named(
                            "bma.gym_id.storage"));

    /**
     * This removes the notification posted under the app name id.
     * <p/>
     *
     * @param context context used to get the notification manager
     */
    public static void cancelNotification(Context context) {
        // The notification id is the app name resource id, so only a notification posted under
        // that same id is removed.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(R.string.bma_app_name);
        }
    }

    private static void onUnregisterSuccess(Boolean result) {
        AnalyticsTracker.getInstance().trackEvent("UserUnRegisteredOnGCM");
        Logger.debug("Server un-registration complete: %1$s", result);
    }

    private static void onUnregisterFailure(VolleyError error) {
        Logger.debug("Server un-registration fail: %1$s", error.getMessage());
    }

    /**
     * This method is called once the device gets a token and sends the token to our server
     */
    private static void onFcmTokenReceived(Task<String> tokenTask) {
        // A failed token fetch is only logged; no request is sent and nothing retries here.
        if (tokenTask.isSuccessful()) {
            String deviceTokenId = tokenTask.getResult();
            Logger.debug("Device Token Id received");
            final String gymId =
                    String.valueOf(gymIdStorage.getValue().get());
            // The outcome of the request is reported through the two callbacks above.
            new UnregisterDeviceRequest(gymId, deviceTokenId,
                    PushRegistrationHelper::onUnregisterSuccess,
                    PushRegistrationHelper::onUnregisterFailure)
                    .send();
        } else {
            Logger.debug("Unable to fetch FCM Registration Token");
        }
    }

    /**
     * Starts the FCM registration service so that the device token gets sent, if Google Play
     * services are available.
     * <p/>
     *
     * @param context context used to start the service
     */
    private static void registerWithServer(Context context) {
        /* Check that Google Play services are available to make sure registration will work. */
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {

            /* Starting the BrandedAppFcmRegistrationService */
            Intent intent = new Intent(context, BrandedAppFcmRegistrationService.class);
            // The extra tells the service to send the token. Without Play Services this branch is
            // skipped and no error is reported.
            intent.putExtra("BrandedAppFcmRegistrationService.EXTRA_SEND_TOKEN", true);
            context.startService(intent);
        }
    }

    public static void registerDevice(Activity activity, boolean silent) {
        // Auto-init is switched on first so FCM can generate a token.
        if (!FirebaseMessaging.getInstance().isAutoInitEnabled()) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        }

        // With readAgain false, the XML defaults are applied only once, so a value the user
        // already chose is kept.
        PreferenceManager.setDefaultValues(activity,
                R.xml.activity_settings, false);
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // Off when unset; a silent registration ignores this setting.
        boolean notificationEnabled =
                preferences.getBoolean(
                        activity.getString(R.string.preference_key_notification), false);
        Logger.debug("RegisterDevice: [ %s :  %s, notificationEnabled=%s ]", activity.getClass().getSimpleName(),
                silent, notificationEnabled);
        if (notificationEnabled || silent) {
            registerWithServer(activity);
        }
    }

    public static void registerDeviceIfEnabled(Context context) {
        PreferenceManager.setDefaultValues(context,
                R.xml.activity_settings, false);
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        boolean notificationEnabled = preferences.getBoolean(
                context.getString(R.string.preference_key_notification), false);
        if (notificationEnabled) {
            // Registers the way registerDevice does: the service gets the token and sends it.
            registerWithServer(context);
        }
    }
}
