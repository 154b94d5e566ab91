/*
 * Runs the app under Robolectric and checks that onCreate records the instance and that Koin hands
 * back each bound type, including the named gym-id Storage.
 */
package com.weldaza.fma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.weldaza.fma.core.data.remote.model.Gym;
import com.weldaza.fma.feature.profile.domain.interactor.GetSelectedConnectUserProfile;
import com.weldaza.fma.util.UserIdProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import owner.GetOwnerId;
import state.AppState;
import storage.Storage;

/** The start: the host creates Application from the manifest, and Koin resolves what the app injects. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void hostStartsTheAppWithItsDefinitions() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertSame(app, Application.getInstance());
        // A gym is saved before the lookups because the gym-id Storage reads AppState on every
        // get, not when it is bound.
        AppState.getInstance(app).setGymInfo(new Gym(42, "Studio", 7, null, null));

        assertEquals(GetOwnerId.class, KoinJavaComponent.get(GetOwnerId.class).getClass());
        // UserIdProvider resolves to AppState, which onCreate binds for that interface.
        assertEquals(AppState.class, KoinJavaComponent.get(UserIdProvider.class).getClass());
        assertEquals(GetSelectedConnectUserProfile.class,
                KoinJavaComponent.get(GetSelectedConnectUserProfile.class).getClass());
        Storage<?> gymId = KoinJavaComponent.get(Storage.class, QualifierKt.named("bma.gym_id.storage"));
        // get returns the gym's id boxed as an Integer, so it equals the autoboxed 42.
        assertEquals(42, gymId.get());
    }
}
