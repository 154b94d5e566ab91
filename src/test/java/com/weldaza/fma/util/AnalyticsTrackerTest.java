/*
 * Checks AnalyticsTracker against the session kept in AppState: starting it must set the user id
 * on Firebase Analytics and Crashlytics, user properties must merge the caller's pairs with
 * session values, and tracked events, read back from the FMA debug log, must carry the common
 * parameters. Before each test the tracker is cleared by reflection and a full signed-in session
 * is saved, so each test reads known values.
 */
package com.weldaza.fma.util;

import static org.junit.Assert.assertEquals;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.data.remote.model.Contact;
import com.weldaza.fma.core.data.remote.model.Gym;
import com.weldaza.fma.core.data.remote.model.GymSettings;
import com.weldaza.fma.core.domain.SubscriberClientId;
import com.weldaza.fma.feature.authentication.domain.IdentityUserId;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import state.AppState;

/** User properties and tracked events. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    private final AppState state = AppState.getInstance(RuntimeEnvironment.getApplication());
    /**
     * The Crashlytics custom key map these tests compare against; it is cleared before each check
     * so only new writes count.
     */
    private final Map<String, String> keys = FirebaseCrashlytics.getInstance().customKeys;

    /** The tracker is a process-wide singleton: each test starts it anew for its own Application. */
    private static void resetTracker() throws Exception {
        // The private static field is set to null by reflection, so the next getInstance builds a
        // new tracker; the field name must match the one declared in AnalyticsTracker.
        Field instance = AnalyticsTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Keeps the last FMA log line starting with the action's prefix and parses it as JSON from its
     * first brace; if no line matches, line stays null and substring throws, failing the test.
     */
    private static JSONObject lastTrackedEvent(String action) throws Exception {
        String line = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FMA")) {
            if (item.msg.startsWith("TrackEvent (" + action + "): ")) {
                line = item.msg;
            }
        }
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    @Before
    public void signIn() throws Exception {
        resetTracker();
        keys.clear();
        // The session gives gym id 42, studio Studio, location 7 and a contact whose site id is 3,
        // with site id 3, client client-1 and user user-1.
        state.setGymInfo(new Gym(42, "Studio", 7, new GymSettings(false, null), new Contact("3", "7")));
        state.setSiteId(3);
        state.setSubscriberClientId(new SubscriberClientId("client-1"));
        state.setIdentityUserId(new IdentityUserId("user-1"));
    }

    @Test
    public void startingTheTrackerSyncsTheUserAndSendsEachProperty() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        assertEquals("user-1", FirebaseAnalytics.getInstance(Application.getInstance()).userId);
        assertEquals("user-1", FirebaseCrashlytics.getInstance().userId);
        assertEquals("true", keys.get("Is anonymous"));

        // Cleared so the expected map holds only keys written by the call below.
        keys.clear();
        // Three arguments make one pair and a leftover Age, which is expected to appear nowhere in
        // the keys.
        tracker.setUserPropertiesFromPairs("Plan", "Gold", "Age");
        // Beside the caller's Plan pair the properties are expected to add the owner, site,
        // studio, gym and location ids from the session, plus the package name.
        Map<String, String> expected = new HashMap<>(Map.of("Plan", "Gold", "OwnerID", "user-1",
                "SiteID", "3", "Studio Name", "Studio", "GymID", "42", "LocationID", "7"));
        expected.put("Package Name", "com.weldaza.danceworkslondon");
        assertEquals(expected, keys);
    }

    @Test
    public void propertiesLeaveOutWhatTheSessionLacks() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        // Site id 0 and an empty studio name with null settings leave the expected keys at the
        // caller's pair, OwnerID and the package name; SiteID, Studio Name, GymID and LocationID
        // are all absent.
        state.setSiteId(0);
        state.setGymInfo(new Gym(42, "", 7, null, null));
        keys.clear();
        // A null value is expected to be stored as an empty string.
        tracker.setUserPropertiesFromPairs("Plan", null);
        assertEquals(Map.of("Plan", "", "OwnerID", "user-1", "Package Name", "com.weldaza.danceworkslondon"), keys);
    }

    @Test
    public void trackedEventsCarryTheCommonParametersAndTheEventData() throws Exception {
        // The event's own SiteID of 9 must win over the session's site id 3.
        AnalyticsTracker.getInstance().trackEvent("Booked", Map.of("SiteID", "9"));
        JSONObject event = lastTrackedEvent("Booked");
        assertEquals("com.weldaza.danceworkslondon", event.get("Package"));
        assertEquals("Danceworks London", event.get("AppName"));
        assertEquals("9", event.get("SiteID"));
        assertEquals("7", event.get("LocationID"));
        // The client id comes from the saved SubscriberClientId.
        assertEquals("client-1", event.get("ClientID"));

        // With no subscriber client id saved, ClientID is expected to read Anonymous.
        state.setSubscriberClientId(null);
        AnalyticsTracker.getInstance().trackEvent("Opened");
        event = lastTrackedEvent("Opened");
        assertEquals("Anonymous", event.get("ClientID"));
        // Without event data the session site id 3 is used.
        assertEquals("3", event.get("SiteID"));
        // Exactly five fields are expected: Package, AppName, SiteID, LocationID and ClientID.
        assertEquals(5, event.length());
    }
}
