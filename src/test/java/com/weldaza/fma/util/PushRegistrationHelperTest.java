/*
 * Robolectric tests for PushRegistrationHelper, which starts BrandedAppFcmRegistrationService only
 * when the Play services package is installed and notifications are on, unless the caller forces
 * it. The started service is then run by hand, and the test checks that this install's token
 * reached a loopback DeviceTokenServer under gym 42, or that a failure was logged. AppState's gym,
 * the FirebaseMessaging singleton's token and the default preferences are process-wide and carry
 * over between tests, so each test sets what it relies on.
 */
package com.weldaza.fma.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.weldaza.danceworkslondon.R;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.data.remote.model.Gym;
import com.weldaza.fma.messaging.BrandedAppFcmRegistrationService;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import server.DeviceTokenServer;
import state.AppState;

/** Device registration with the app's server, and the app notification. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationHelperTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * The messaging singleton keeps one random token per process, so this value matches whatever
     * the service sends.
     */
    private final String token = FirebaseMessaging.getInstance().getToken().getResult();
    private DeviceTokenServer server;

    @Before
    public void startServer() throws Exception {
        // Reset before every test because the failure test clears the gym, and the server files
        // tokens under this id as the string "42".
        AppState.getInstance(app).setGymInfo(new Gym(42, "Studio", 7, null, null));
        // A fresh server per test starts with no tokens; stopping it afterwards frees port 8765
        // for the next test.
        server = new DeviceTokenServer(8765);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Volley answers on the main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds; each idle runs queued main-looper tasks
        // so pending callbacks can fire before the check.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean logged(String start) {
        // Matches by prefix because the logged message may carry more text after the part the
        // tests name.
        return ShadowLog.getLogsForTag("FMA").stream().anyMatch(item -> item.msg.startsWith(start));
    }

    private void installPlayServices() {
        // The availability stub reports SUCCESS once a package with this name exists, and
        // SERVICE_MISSING before that.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    private void setNotifications(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_notification), enabled).apply();
    }

    @Test
    public void registeringSendsThisInstallsTokenForTheGym() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowApplication host = shadowOf(app);

        PushRegistrationHelper.registerDevice(activity, false);
        // Play services are not installed yet, so nothing is started.
        assertNull(host.getNextStartedService());

        installPlayServices();
        PushRegistrationHelper.registerDevice(activity, false);
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        Intent started = host.getNextStartedService();
        assertEquals(BrandedAppFcmRegistrationService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(BrandedAppFcmRegistrationService.class, started).create().startCommand(0, 1);
        // The stub server's POST adds the token to gym "42"'s set, which this waits for.
        await(() -> server.tokens.getOrDefault("42", Set.of()).contains(token));

        setNotifications(false);
        // With notifications off, an unforced call starts nothing, while a forced call starts the
        // service with the send flag set.
        PushRegistrationHelper.registerDevice(activity, false);
        assertNull(host.getNextStartedService());
        PushRegistrationHelper.registerDevice(activity, true);
        assertTrue(host.getNextStartedService().getBooleanExtra(
                "BrandedAppFcmRegistrationService.EXTRA_SEND_TOKEN", false));
    }

    @Test
    public void registeringIfEnabledSendsTheTokenForTheGym() throws Exception {
        // A token already held shows that registering adds to the gym's set rather than replacing
        // it: {"other"} becomes {"other", token}.
        server.tokens.put("42", new HashSet<>(Set.of("other")));
        installPlayServices();
        PushRegistrationHelper.registerDeviceIfEnabled(app);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BrandedAppFcmRegistrationService.class, started).create().startCommand(0, 1);
        await(() -> logged("Server registration complete: true"));
        assertEquals(Set.of("other", token), server.tokens.get("42"));
    }

    @Test
    public void registrationFailuresAreLoggedAndNothingIsSentWithNotificationsOff() throws Exception {
        installPlayServices();
        Intent send = new Intent(app, BrandedAppFcmRegistrationService.class)
                .putExtra("BrandedAppFcmRegistrationService.EXTRA_SEND_TOKEN", true);
        // With no gym there is nothing to register under, so the service should log a failure.
        AppState.getInstance(app).setGymInfo(null);
        Robolectric.buildService(BrandedAppFcmRegistrationService.class, send).create().startCommand(0, 1);
        await(() -> logged("Server registration fail"));

        ShadowLog.clear();
        // With the server gone, the request itself fails and the same failure message is expected.
        server.stop();
        AppState.getInstance(app).setGymInfo(new Gym(42, "Studio", 7, null, null));
        Robolectric.buildService(BrandedAppFcmRegistrationService.class, send).create().startCommand(0, 1);
        await(() -> logged("Server registration fail"));

        setNotifications(false);
        PushRegistrationHelper.registerDeviceIfEnabled(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancellingRemovesOnlyTheAppNotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = new Notification();
        // The app notification's id is the app-name string resource, while id 1 stands for any
        // other notification that must survive.
        manager.notify(R.string.bma_app_name, notification);
        manager.notify(1, notification);

        PushRegistrationHelper.cancelNotification(app);
        assertNull(shadowOf(manager).getNotification(R.string.bma_app_name));
        assertEquals(1, shadowOf(manager).size());
    }
}
