/*
 * Sends HTTP requests through one lazily built Volley queue. getRequestQueue installs a
 * process-wide cookie manager before the first queue is made, so later requests resend the session
 * cookie. postWithTimeout copies the non-null form entries, decodes the body with the reply's
 * charset, and turns off retries and caching. loadImage shares the same queue for pictures.
 */
package com.brivitor.tw.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivitor.tw.http.ApiRequest;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the app's form requests through one Volley request queue. Replies and errors come back on
 * the main thread to the ApiRequest's listeners, errors as Volley's own errors.
 */
public class VolleyUtil {

    /** Timeout of a request that names none. */
    public static final int DEFAULT_TIMEOUT_MS = 15000;

    /**
     * Created once by getRequestQueue and reused for every request.
     */
    private static RequestQueue requestQueue;

    /** The app-wide queue; the server session cookie is kept across requests. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // An existing handler is kept. The one installed here stores all cookies in memory
            // only and applies to every HttpURLConnection in the process.
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            }
            Context app = context.getApplicationContext();
            // The queue outlives any one screen, so it is built from the application context when
            // there is one.
            requestQueue = Volley.newRequestQueue(app != null ? app : context);
        }
        return requestQueue;
    }

    public static void post(Context context, String url, Map<String, String> params, ApiRequest request) {
        // Uses the fixed 15-second timeout.
        postWithTimeout(context, url, DEFAULT_TIMEOUT_MS, params, request);
    }

    public static void postWithTimeout(Context context, String url, int timeoutMs, Map<String, String> params, ApiRequest request) {
        // Volley refuses a map holding a null key or value, so those entries are left out.
        final Map<String, String> form = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Results and errors go to the listeners held on the ApiRequest, delivered on the main
        // thread by Volley.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, request.successListener, request.errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Returns the filtered copy made above, so later changes to the caller's map do
                // not affect the request.
                return form;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String body;
                try {
                    // The charset comes from the reply's Content-Type and defaults to UTF-8; an
                    // unknown charset name falls back to the platform default.
                    body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    body = new String(response.data);
                }
                // Cache headers are parsed for the entry even though caching is switched off
                // below.
                return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // No retry: several of these requests (bind, buy, sign) must not be sent twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1f));
        // Turning off caching makes every POST reach the server instead of being answered from a
        // stored reply.
        stringRequest.setShouldCache(false);
        getRequestQueue(context).add(stringRequest);
    }

    public static void loadImage(Context context, final ImageView view, String url) {
        // Without a view or a url nothing is queued and the view is left as it is.
        if (view == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Max width and height of 0 keep the picture's full size. RGB_565 uses 2 bytes per pixel
        // instead of 4 and drops transparency.
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // Called on the main thread, so the view can be set directly.
                view.setImageBitmap(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The view keeps the picture it has.
            }
        });
        getRequestQueue(context).add(imageRequest);
    }
}
