/*
 * Reads and writes the session's gym, site id, subscriber client id and identity user id in a
 * private preferences file named AppState. getSharedPreferences hands back the same preferences
 * object for a name within a process, so each instance made anew by getInstance sees values
 * another wrote; writes use apply, which updates memory at once and saves to disk later. The gym
 * is kept as Gson JSON, and the id wrappers as their plain strings.
 */
package state;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldaza.fma.core.data.remote.model.Gym;
import com.weldaza.fma.core.data.remote.model.GymSettings;
import com.weldaza.fma.core.domain.SubscriberClientId;
import com.weldaza.fma.feature.authentication.domain.IdentityUserId;
import com.weldaza.fma.util.UserIdProvider;

import json.JsonConverter;

/**
 * The current gym and user, kept in shared preferences so that an alarm delivered to a new process
 * still finds them.
 */
public class AppState implements UserIdProvider {
    private final SharedPreferences preferences;

    private AppState(Context context) {
        preferences = context.getSharedPreferences("AppState", Context.MODE_PRIVATE);
    }

    public static AppState getInstance(Context context) {
        return new AppState(context);
    }

    public Gym getGymInfo() {
        // Gives null when no gym is saved or the saved text does not parse, since JsonConverter
        // returns null in both cases.
        return JsonConverter.fromJson(preferences.getString("AppState.GYM", null), Gym.class);
    }

    public void setGymInfo(Gym gym) {
        // Saving null stores the JSON text null, which reads back as a null gym, so passing null
        // clears the gym.
        preferences.edit().putString("AppState.GYM", JsonConverter.toJson(gym)).apply();
    }

    public GymSettings getGymSettings() {
        Gym gym = getGymInfo();
        return gym == null ? null : gym.getSettings();
    }

    public int getSiteId() {
        // 0 comes back when nothing is saved, so 0 stands for no site id.
        return preferences.getInt("AppState.SITE_ID", 0);
    }

    public void setSiteId(int siteId) {
        preferences.edit().putInt("AppState.SITE_ID", siteId).apply();
    }

    public SubscriberClientId getSubscriberClientId() {
        String value = preferences.getString("AppState.SUBSCRIBER_CLIENT_ID", null);
        return value == null ? null : new SubscriberClientId(value);
    }

    public void setSubscriberClientId(SubscriberClientId clientId) {
        // Putting a null string removes the key, so the getter then returns null.
        preferences.edit().putString("AppState.SUBSCRIBER_CLIENT_ID",
                clientId == null ? null : clientId.getValue()).apply();
    }

    public IdentityUserId getIdentityUserId() {
        String value = preferences.getString("AppState.IDENTITY_USER_ID", null);
        return value == null ? null : new IdentityUserId(value);
    }

    public void setIdentityUserId(IdentityUserId userId) {
        preferences.edit().putString("AppState.IDENTITY_USER_ID",
                userId == null ? null : userId.value()).apply();
    }

    @Override
    public String getUserId() {
        IdentityUserId userId = getIdentityUserId();
        return userId == null ? null : userId.value();
    }
}
