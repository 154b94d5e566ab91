package request;

import com.android.volley.Response;

/**
 * Removes a device token from the gym's registered devices.
 */
public class UnregisterDeviceRequest extends DeviceTokenRequest {
    public UnregisterDeviceRequest(String gymId, String token, Response.Listener<Boolean> listener,
                                   Response.ErrorListener errorListener) {
        super(Method.DELETE, gymId, token, listener, errorListener);
    }
}
