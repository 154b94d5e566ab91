/*
 * Shapes a Volley request whose URL names one gym and one device token, with the base address read
 * from a string resource; subclasses choose only the HTTP method. send queues it on the
 * Application's shared queue, and the response body is read as UTF-8 text, trimmed and parsed as a
 * boolean before it reaches the listener.
 */
package request;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weldaza.danceworkslondon.R;
import com.weldaza.fma.Application;

import java.nio.charset.StandardCharsets;

/**
 * A call to the app's server about one device token of a gym; the server answers true or false.
 */
abstract class DeviceTokenRequest extends Request<Boolean> {
    private final Response.Listener<Boolean> listener;

    DeviceTokenRequest(int method, String gymId, String token, Response.Listener<Boolean> listener,
                       Response.ErrorListener errorListener) {
        // Each segment goes through Uri.encode, so a token holding a slash or colon stays one path
        // segment instead of changing the URL's shape.
        super(method, Application.getInstance().getString(R.string.device_server_url) + "/gyms/"
                + Uri.encode(gymId) + "/devices/" + Uri.encode(token), errorListener);
        this.listener = listener;
        // Caching is off, so each send reaches the server.
        setShouldCache(false);
    }

    public void send() {
        Application.getInstance().getRequestQueue().add(this);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // The body is trimmed first, so true followed by a newline parses as true; Boolean.valueOf
        // gives true only for true in any letter case, and every other body, an empty one
        // included, becomes false.
        return Response.success(
                Boolean.valueOf(new String(response.data, StandardCharsets.UTF_8).trim()),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Boolean response) {
        listener.onResponse(response);
    }
}
