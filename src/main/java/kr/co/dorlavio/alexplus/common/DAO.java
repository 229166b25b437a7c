/*
 * Wraps one Volley request queue and turns each backend call into an HTTP request against a base
 * address fixed when init runs. Every call except the notice page and the firmware image builds
 * its JSON body with body() or items() and hands it to post(). post() adds the x-access-token
 * header from SharedPrefs and routes the answer into AlexJsonListener.deliver, so that listener's
 * helpers read the same answer; the error listener gets Volley's error directly. The notice page
 * and the firmware image use GET requests of their own. init must run before getInstance is used,
 * since the single instance is only created there.
 */
package kr.co.dorlavio.alexplus.common;

import android.content.Context;
import android.os.Build;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.BuildConfig;
import kr.co.dorlavio.alexplus.E;
import kr.co.dorlavio.alexplus.model.ExerciseHistory;
import kr.co.dorlavio.alexplus.model.Posture;
import kr.co.dorlavio.alexplus.model.Preference;

/**
 * Client of the backend server. Every call posts a JSON body and gets JSON back; a logical failure
 * comes back as HTTP 200 with its own "code", and only transport and HTTP errors reach the error
 * listener. The address is BuildConfig's unless the system property "alexplus.api_url" names
 * another one.
 */
public class DAO {

    private static final String TAG = "DAO";
    /**
     * Read only in the constructor, so setting it takes effect at the next init.
     */
    public static final String API_URL_PROPERTY = "alexplus.api_url";

    /**
     * Null until init runs; each init call replaces it with a fresh DAO and a new queue.
     */
    private static DAO instance;

    /**
     * Every request this class makes goes to this one queue.
     */
    private final RequestQueue queue;
    private final String baseUrl;
    /**
     * Turns model objects into JSON text for insertPreference and items.
     */
    private final Gson gson = new Gson();

    private DAO(Context context) {
        queue = Volley.newRequestQueue(context);
        // With no property set, the address is the build's base URL and port joined by a colon,
        // e.g. base B and port 8443 give "B:8443"; paths such as "/user/login" are appended to it
        // as they stand.
        baseUrl = System.getProperty(API_URL_PROPERTY, BuildConfig.api_base_url + ":" + BuildConfig.api_port);
    }

    public static void init(Context context) {
        // Builds the queue from the given context; calling it again replaces both the instance and
        // its queue.
        instance = new DAO(context);
    }

    public static DAO getInstance() {
        // Returns null until init has run.
        return instance;
    }

    /**
     * Response handler of a JSON call. onResponse runs with the whole body, and the helpers read
     * the fields of that same body.
     */
    public static abstract class AlexJsonListener {

        /**
         * The causes getDbErrorCause can name; any other db_error text reads as UNKNOWN.
         */
        public enum DB_ERROR {
            ER_DUP_ENTRY,
            UNKNOWN
        }

        /**
         * Starts empty, so helpers called before any answer give their defaults: code -1,
         * isResultOK false, no items. Each answer replaces it, so a listener reused for two calls
         * reads only the latest body.
         */
        private JSONObject root = new JSONObject();

        public abstract void onResponse(JSONObject response);

        /**
         * Stores the body before onResponse runs, so helpers called from inside onResponse read
         * this same body; post's Volley listener is the only caller.
         */
        private void deliver(JSONObject response) {
            root = response;
            onResponse(response);
        }

        public int getResultCode() {
            // A body without a numeric code yields -1, which isResultOK treats as a failure;
            // optInt also accepts a numeric string such as "200".
            return root.optInt("code", -1);
        }

        public boolean isResultOK() {
            return getResultCode() == 200;
        }

        /**
         * @return null when the field is missing or null
         */
        public String getString(String name) {
            // optString turns a non-string value into text, e.g. the number 5 becomes "5".
            return root.isNull(name) ? null : root.optString(name);
        }

        /**
         * @return -1 when the field is missing or not a number
         */
        public int getInt(String name) {
            // A numeric string is converted and a fraction truncated, e.g. "12" gives 12 and 3.7
            // gives 3; a real -1 in the field reads the same as a missing one.
            return root.optInt(name, -1);
        }

        public JSONObject getJSONObject(String name) {
            // Null when the field is missing or is not an object.
            return root.optJSONObject(name);
        }

        /**
         * @return the "items" array, empty when there is none
         */
        public JSONArray getItems() {
            JSONArray items = root.optJSONArray("items");
            // A present array is the body's own object; only the empty fallback is new on each
            // call.
            return items == null ? new JSONArray() : items;
        }

        public DB_ERROR getDbErrorCause() {
            // A missing db_error gives null, which matches no name and falls through to UNKNOWN;
            // e.g. "ER_DUP_ENTRY" returns ER_DUP_ENTRY.
            String cause = getString("db_error");
            for (DB_ERROR error : DB_ERROR.values()) {
                if (error.name().equals(cause)) {
                    return error;
                }
            }
            return DB_ERROR.UNKNOWN;
        }
    }

    public static abstract class AlexErrorListener implements Response.ErrorListener {
        /**
         * True when the server was not reached at all (no connection or a time-out), as opposed to
         * an HTTP error answer.
         */
        public boolean isNetworkError(VolleyError error) {
            // Volley's NoConnectionError is a NetworkError subclass, so it counts too; a
            // ServerError or AuthFailureError does not.
            return error instanceof NetworkError || error instanceof TimeoutError;
        }
    }

    /**
     * Logs and reports an answer the caller had no branch for; pass either the body or the Volley
     * error.
     */
    public static void reportUnhanledError(String tag, JSONObject response, VolleyError error) {
        // The body wins when both are given, e.g. tag "Login" with body {"code":500} gives "Login
        // unhandled {"code":500}"; the error still travels inside the reported E.
        String message = tag + " unhandled " + (response != null ? response.toString() : String.valueOf(error));
        L.e(TAG, message);
        App.reportError(new E(message, error));
    }

    /* ============================== user ============================== */

    public void login(String tag, String email, String password, AlexJsonListener listener, AlexErrorListener errorListener) {
        post(tag, "/user/login", body("email", email, "password", password), listener, errorListener);
    }

    public void signUp(String tag, String email, String password, String name, boolean isMale, String birthday,
                       AlexJsonListener listener, AlexErrorListener errorListener) {
        // Gender goes out as "m" or "f", the same letters ProfileActivity checks.
        post(tag, "/user/signup", body("email", email, "password", password, "name", name,
                "gender", isMale ? "m" : "f", "birthday", birthday), listener, errorListener);
    }

    public void forgotPassword(String email, AlexJsonListener listener, AlexErrorListener errorListener) {
        // Uses this class's own tag rather than one from the caller.
        post(TAG, "/user/forgot_password", body("email", email), listener, errorListener);
    }

    public void getUserInfo(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        // Sends the email stored in SharedPrefs, not one passed in.
        post(tag, "/user/info", body("email", SharedPrefs.getUserEmail()), listener, errorListener);
    }

    /**
     * Refreshes what the server knows of this phone: app version, model, locale, time zone and the
     * push tokens.
     */
    public void updateUser(String tag, String email, AlexJsonListener listener, AlexErrorListener errorListener) {
        // body drops null values, so a phone with no FCM or ARN token stored still sends the other
        // fields.
        post(tag, "/user/update", body("email", email, "app_version_code", BuildConfig.VERSION_CODE,
                "app_version_name", BuildConfig.VERSION_NAME, "os_version", Build.VERSION.RELEASE,
                "phone_model", Util.getPhoneModelName(), "locale", Util.getLocale(),
                "timezone_offset", Util.getTimeZoneOffset(), "fcm_token", SharedPrefs.getFCMToken(),
                "arn_token", SharedPrefs.getArnToken()), listener, errorListener);
    }

    /**
     * Registers the device on the account.
     */
    public void updateUser(String tag, String email, String deviceAddress, int fwVersion,
                           AlexJsonListener listener, AlexErrorListener errorListener) {
        // Shares the path of the phone-details overload, but only the device address and firmware
        // version go out.
        post(tag, "/user/update", body("email", email, "mac_address", deviceAddress, "fw_ver", fwVersion),
                listener, errorListener);
    }

    public void registerMessageToken(String tag, String token, AlexJsonListener listener, AlexErrorListener errorListener) {
        post(tag, "/user/push_token", body("email", SharedPrefs.getUserEmail(), "token", token), listener, errorListener);
    }

    public void getUserUnderTracking(AlexJsonListener listener, AlexErrorListener errorListener) {
        // Posts an empty JSON body.
        post(TAG, "/app/tracked_users", new JSONObject(), listener, errorListener);
    }

    public void checkLatestAppVersion(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        post(tag, "/app/version", body("os", "android"), listener, errorListener);
    }

    public void getPrivacyPolicy(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        post(tag, "/app/privacy_policy", body("locale", Util.getLocale()), listener, errorListener);
    }

    public void getNoticeList(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        post(tag, "/notice/list", body("locale", Util.getLocale()), listener, errorListener);
    }

    /**
     * The notice body is HTML, so it comes back as a plain string.
     */
    public void getNoticeContent(int id, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // A GET with no body; unlike post it adds no x-access-token header and no request tag.
        StringRequest request = new StringRequest(Request.Method.GET, baseUrl + "/notice/" + id, listener, errorListener);
        // Fetched from the server on every call rather than from Volley's cache.
        request.setShouldCache(false);
        queue.add(request);
    }

    /* ============================== firmware ============================== */

    public void checkNewFirmware(String tag, int fwVersion, AlexJsonListener listener, AlexErrorListener errorListener) {
        post(tag, "/firmware/check", body("fw_ver", fwVersion, "app_version_code", BuildConfig.VERSION_CODE),
                listener, errorListener);
    }

    public void getFirmware(int fwVersion, final Response.Listener<byte[]> listener, AlexErrorListener errorListener) {
        // Subclassing Request directly keeps the body as raw bytes, which the JSON and string
        // requests would decode as text.
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, baseUrl + "/firmware/" + fwVersion, errorListener) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's worker thread and passes the body on unchanged.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                // Volley delivers on the main thread, so the listener can touch views.
                listener.onResponse(response);
            }
        };
        request.setShouldCache(false);
        queue.add(request);
    }

    public void insertFwUpdateHistory(String tag, int fwVersionBefore, int fwVersionAfter,
                                      AlexJsonListener listener, AlexErrorListener errorListener) {
        post(tag, "/firmware/history", body("email", SharedPrefs.getUserEmail(),
                "fw_ver_before", fwVersionBefore, "fw_ver_after", fwVersionAfter), listener, errorListener);
    }

    /* ============================== records ============================== */

    /**
     * Asks for the records after the last posture id this phone has seen.
     */
    public void getPosture(String tag, String email, AlexJsonListener listener, AlexErrorListener errorListener) {
        // The last id is read from SharedPrefs at the moment of the call.
        post(tag, "/posture/get", body("email", email, "last_posture_id", SharedPrefs.getLastPosId()), listener, errorListener);
    }

    /**
     * The list is serialized here, so the caller may change it once this returns.
     */
    public void insertPosture(String tag, String email, List<Posture> postures, AlexJsonListener listener, AlexErrorListener errorListener) {
        // items puts the serialized list under "items" next to the email, giving
        // {"email":…,"items":[…]}.
        post(tag, "/posture/insert", items(body("email", email), postures), listener, errorListener);
    }

    /**
     * The setting bytes go out as pref_01 .. pref_19, next to the version fields.
     */
    public void insertPreference(String tag, Preference preference, AlexJsonListener listener, AlexErrorListener errorListener) {
        try {
            // Gson writes the model's own fields first; the pref keys, email and date_insert below
            // are added to that object or overwrite its keys.
            JSONObject json = new JSONObject(gson.toJson(preference));
            byte[] values = preference.getArrays();
            // Starts at 1, so index 0 is not sent; for a 20-byte array this writes pref_01 ..
            // pref_19.
            for (int i = 1; i < values.length; i++) {
                // Masking sends the byte unsigned, e.g. -106 goes out as 150; %02d pads the index,
                // so i = 7 gives pref_07.
                json.put(String.format("pref_%02d", i), values[i] & 0xFF);
            }
            json.put("email", SharedPrefs.getUserEmail());
            json.put("date_insert", preference.getTimestamp());
            post(tag, "/preference/insert", json, listener, errorListener);
        } catch (JSONException e) {
            // After a JSONException nothing is posted and neither listener is called.
            L.e(TAG, e.getMessage());
        }
    }

    public void insertExerciseHistory(String tag, String email, List<ExerciseHistory> list,
                                      AlexJsonListener listener, AlexErrorListener errorListener) {
        // Same shape as insertPosture: the list goes under "items" beside the email.
        post(tag, "/exercise/insert", items(body("email", email), list), listener, errorListener);
    }

    public void insertDiagnosisResult(String tag, String contactEmail, String phone, String symptom,
                                      String deviceAddress, String deviceSettings, int fwVersion,
                                      double scanRssi, double commRssi, int scannedCount, int scanPeriodSeconds,
                                      int battery, AlexJsonListener listener, AlexErrorListener errorListener) {
        // The RSSI doubles go in as JSON numbers; a NaN would make putOpt throw, and body would
        // then keep only the pairs before it.
        post(tag, "/diagnosis/insert", body("email", SharedPrefs.getUserEmail(), "contact_email", contactEmail,
                "phone", phone, "symptom", symptom, "mac_address", deviceAddress, "device_settings", deviceSettings,
                "fw_ver", fwVersion, "scan_rssi", scanRssi, "comm_rssi", commRssi, "scanned_count", scannedCount,
                "scan_period", scanPeriodSeconds, "battery", battery, "phone_model", Util.getPhoneModelName()),
                listener, errorListener);
    }

    /* ============================== programs ============================== */

    public void getProgramList(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        post(tag, "/program/list", body("locale", Util.getLocale()), listener, errorListener);
    }

    public void getMissionList(String tag, int programCode, AlexJsonListener listener, AlexErrorListener errorListener) {
        post(tag, "/program/missions", body("program_code", programCode), listener, errorListener);
    }

    public void startProgram(String tag, int programCode, AlexJsonListener listener, AlexErrorListener errorListener) {
        post(tag, "/program/start", body("email", SharedPrefs.getUserEmail(), "program_code", programCode,
                "timezone_offset", Util.getTimeZoneOffset()), listener, errorListener);
    }

    public void getProgramStatus(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        postForUser(tag, "/program/status", listener, errorListener);
    }

    public void getMissionStatus(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        postForUser(tag, "/program/mission_status", listener, errorListener);
    }

    public void quitProgram(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        postForUser(tag, "/program/quit", listener, errorListener);
    }

    public void getProgramAchievementRate(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        postForUser(tag, "/program/achievement_rate", listener, errorListener);
    }

    public void setProgramResultPopupProcessed(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        postForUser(tag, "/program/result_seen", listener, errorListener);
    }

    public void getProgramHistory(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        postForUser(tag, "/program/history", listener, errorListener);
    }

    public void getMissionAchievementList(String tag, AlexJsonListener listener, AlexErrorListener errorListener) {
        postForUser(tag, "/program/mission_achievements", listener, errorListener);
    }

    /* ============================== plumbing ============================== */

    private void postForUser(String tag, String path, AlexJsonListener listener, AlexErrorListener errorListener) {
        // Body for the calls that need only the account and the phone's time zone offset, such as
        // the program status and history calls.
        post(tag, path, body("email", SharedPrefs.getUserEmail(), "timezone_offset", Util.getTimeZoneOffset()),
                listener, errorListener);
    }

    private void post(String tag, String path, JSONObject body, final AlexJsonListener listener, AlexErrorListener errorListener) {
        // Logs the caller's tag with the path before sending.
        L.v(TAG, tag + " -> " + path);
        // A POST to the base address plus the path, with the given object as its JSON body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, baseUrl + path, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Goes through deliver so the listener's root is set before its onResponse
                        // runs.
                        listener.deliver(response);
                    }
                }, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for the headers when it sends the request, so the token is the one
                // stored at that moment, not when post was called.
                Map<String, String> headers = new HashMap<>();
                headers.put("x-access-token", SharedPrefs.getAccessToken());
                return headers;
            }
        };
        // The caller's tag lets Volley cancel queued requests together by tag.
        request.setTag(tag);
        // No cached answer is served; each call reaches the server.
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Pairs of name and value; a null value is left out.
     */
    private static JSONObject body(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Names and values must alternate, and each name must be a String; an odd count reads
            // one past the end and throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < pairs.length; i += 2) {
                // e.g. body("email", "a", "token", null) gives {"email":"a"}.
                json.putOpt((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // The loop stops at the first failing pair, and the partial object is still returned
            // and posted.
            L.e(TAG, e.getMessage());
        }
        return json;
    }

    private JSONObject items(JSONObject json, List<?> list) {
        try {
            // The list goes through Gson text and back into a JSONArray, so the body holds a
            // snapshot with the field names Gson gives the models.
            json.put("items", new JSONArray(gson.toJson(list)));
        } catch (JSONException e) {
            // On failure the body goes out without "items".
            L.e(TAG, e.getMessage());
        }
        return json;
    }
}
