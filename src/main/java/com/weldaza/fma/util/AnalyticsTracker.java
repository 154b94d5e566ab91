package com.weldaza.fma.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.weldaza.danceworkslondon.R;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.data.remote.model.Contact;
import com.weldaza.fma.core.data.remote.model.Gym;
import com.weldaza.fma.core.domain.SubscriberClientId;
import com.weldaza.fma.feature.profile.domain.interactor.GetSelectedConnectUserProfile;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.Logger;

import java.util.HashMap;
import java.util.Map;

import json.JsonConverter;

import kotlin.Lazy;
import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import owner.GetOwnerId;

import state.AppState;

/**
 * Lazily created singleton that feeds user properties and the user id to Firebase Analytics and
 * Crashlytics, and logs tracked events.
 */
public class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private final Application application;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseCrashlytics crashlytics;
    private final Lazy<GetOwnerId> ownerIdProvider =
            KoinJavaComponent.inject(GetOwnerId.class);
    private final Lazy<UserIdProvider> userIdProvider =
            KoinJavaComponent.inject(UserIdProvider.class);
    private final Lazy<GetSelectedConnectUserProfile> connectProfileUseCase =
        KoinJavaComponent.inject(GetSelectedConnectUserProfile.class);

    /**
     * Becomes true only after the constructor has finished starting the trackers.
     */
    public boolean initialized = false;

    private AnalyticsTracker(Application application) {
        this.application = application;
        startTrackers(application);
        this.initialized = true;
    }

    /**
     * Writes into the given map and overwrites any caller values under the same keys. SiteID is
     * left out when the site id is 0, and the gym fields appear only when the studio name is
     * non-empty.
     */
    private void addCommonParams(Map<String, Object> params) {
        params.put("OwnerID", ownerIdProvider.getValue().invoke(Unit.INSTANCE));

        AppState session = AppState.getInstance(application);
        Gym gym = application.getGym();

        if (session.getSiteId() != 0) {
            params.put("SiteID", session.getSiteId());
        }

        if (gym != null && !TextUtils.isEmpty(gym.getStudio())) {
            params.put("Studio Name", gym.getStudio());
            params.put("GymID", gym.getId());
            params.put("LocationID", gym.getLocationId());
        }

        params.put("Package Name", "com.weldaza.danceworkslondon");
    }

    /**
     * Not synchronized, so concurrent first calls could each create an instance.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker(Application.getInstance());
        }
        return instance;
    }

    /**
     * Create a map of tracking parameters that can be easily sent to the tracker.
     */
    private synchronized Map<String, String> buildTrackingParams() {
        AppState session = AppState.getInstance(application);

        Contact contact = session.getGymInfo() != null ?
                session.getGymInfo().getContact() : null;

        Map<String, String> trackingParams = new HashMap<>();
        trackingParams.put("Package", "com.weldaza.danceworkslondon");
        trackingParams.put("AppName",
                application.getString(R.string.bma_app_name));

        if (contact != null) {
            trackingParams.put("SiteID", contact.getSiteId());
            trackingParams.put("LocationID", contact.getLocationId());
        }

        SubscriberClientId subscriberClientId =
                session.getSubscriberClientId();

        // Sessions without a subscriber client id report the client id "Anonymous".
        if (subscriberClientId != null) {
            trackingParams.put("ClientID", subscriberClientId.getValue());
        } else {
            trackingParams.put("ClientID", "Anonymous");
        }

        connectProfileUseCase.getValue().execute();

        return trackingParams;
    }

    /**
     * Sets up Firebase Analytics and Crashlytics and sends the default user properties.
     *
     * @param context context used to get the Firebase Analytics instance
     */
    private void initTrackers(Context context) {
        // Both trackers must be assigned before syncUserId and sendProperties, which use them.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.crashlytics = FirebaseCrashlytics.getInstance();

        syncUserId();

        Map<String, Object> defaultTrackingData = new HashMap<>();
        defaultTrackingData.put("Is anonymous", true);
        addCommonParams(defaultTrackingData);
        sendProperties(defaultTrackingData);
    }

    /**
     * Starts the trackers.
     *
     * @param context context used to start the trackers
     */
    private void startTrackers(Context context) {
        Logger.debug("Starting Trackers");
        initTrackers(context);
    }

    /**
     * Used for logging only. If put throws, the remaining keys are skipped and the partial object
     * is returned.
     */
    private static JSONObject toJsonObject(Map<String, ?> params) {
        JSONObject returnObject = new JSONObject();
        try {
            for (String key : params.keySet()) {
                returnObject.put(key, params.get(key));
            }
        } catch (JSONException ignored) {
        }
        return returnObject;
    }

    /**
     * Sets tags from a map. Values in the map are converted to strings.
     * <p/>
     *
     * @param params a key-value map of user properties
     */
    void sendProperties(Map<String, Object> params) {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Null values are sent as empty strings, not skipped.
            String value = "";
            if (entry.getValue() != null) {
                value = String.valueOf(entry.getValue());
            }
            // Send user properties using crashlytics
            crashlytics.setCustomKey(entry.getKey(), value);
        }
    }

    /**
     * Associates the current user id with the trackers
     */
    void syncUserId() {
        String userId = userIdProvider.getValue().getUserId();
        firebaseAnalytics.setUserId(userId);
        crashlytics.setUserId(userId);
    }

    public void setUserProperties(Map<String, Object> params) {
        if (params == null) {
            params = new ArrayMap<>();
        }

        addCommonParams(params);

        Logger.debug("SetUserProperties: %1$s", JsonConverter.toJson(toJsonObject(params)));

        sendProperties(params);
    }

    /**
     * Helper method for setting user properties.
     * Values will be handled by calling String.valueOf() on them.
     * <p/>
     * Takes a list of key-value pairs that will be converted to a map and passed into
     * {@link #setUserProperties(Map)}
     *
     * @param paramsList must be a key-value list
     */
    public void setUserPropertiesFromPairs(Object... paramsList) {
        Map<String, Object> params = new HashMap<>();

        if (paramsList != null) {
            // Keys and values alternate, and an odd trailing key has no value and is ignored.
            // Example: ("Plan", "Gold", "Age") gives {Plan=Gold}.
            for (int i = 0; i < paramsList.length - 1; i += 2) {
                params.put(String.valueOf(paramsList[i]), paramsList[i + 1]);
            }
        }

        setUserProperties(params);
    }

    /**
     * Helper method for tracking a simple event that doesn't have any event properties.
     * <p/>
     * Calls the more complete {@link #trackEvent(String, java.util.Map)}.
     *
     * @param action the event to track
     */
    public synchronized void trackEvent(String action) {
        trackEvent(action, null);
    }

    /**
     * Logs an event together with the common tracking parameters and the given event data.
     * <p/>
     *
     * @param action    what we are tracking
     * @param eventData params helping to determine what is being tracked
     */
    public synchronized void trackEvent(String action, Map<String, String> eventData) {
        // Event data is added after the common parameters, so it wins on shared keys such as
        // SiteID.
        Map<String, String> trackingParams = buildTrackingParams();

        if (eventData != null) {
            trackingParams.putAll(eventData);
        }

        // The event is only logged here; nothing is sent to a tracker.
        Logger.debug("TrackEvent (%1$s): %2$s", action, JsonConverter.toJson(trackingParams));
    }
}
