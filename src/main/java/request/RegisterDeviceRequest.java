package request;

import com.android.volley.Response;

/**
 * Adds a device token to the gym's registered devices.
 */
public class RegisterDeviceRequest extends DeviceTokenRequest {
    public RegisterDeviceRequest(String gymId, String token, Response.Listener<Boolean> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.POST, gymId, token, listener, errorListener);
    }
}
