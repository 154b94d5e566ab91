package json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.Logger;

public class JsonConverter {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Gives null for null or for what does not parse into the given type.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            Logger.error(e, "Unable to parse " + type.getSimpleName());
            return null;
        }
    }
}
