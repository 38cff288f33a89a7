/*
 * Posts form-encoded requests to the Huawei cloud's rest.php gateways and parses the JSON replies
 * with Gson. Each public method builds its form fields and hands them to post. post passes the URL
 * through ServerApiBase, adds nsp_fmt and nsp_svc as query parameters, runs the call synchronously
 * and records the HTTP status in resultCode. Every call blocks on the network. resultCode is
 * instance state that the next call overwrites, so read getResultCode right after the call it
 * belongs to.
 */
package com.ralsavik.tcm.hwawei;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralsavik.tcm.hwawei.models.HuaweiInfo;
import com.ralsavik.tcm.hwawei.models.TokenInfo;
import com.ralsavik.tcm.hwawei.models.UserInfo;
import com.ralsavik.tcmmodule.network.ServerApiBase;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The Huawei cloud's REST gateways (rest.php, the service named in nsp_svc, form fields, JSON
 * replies): the token info of the Huawei ID OAuth service, and the health cloud's user info and
 * heart-rate sample points, read into TokenInfo, UserInfo and HuaweiInfo.
 */
public class HuaweiDataApi {

    public static final String OAUTH_API_URL = "https://oauth-api.cloud.huawei.com/rest.php";
    public static final String HEALTH_API_URL = "https://health-api.cloud.huawei.com/rest.php";

    public static final String SVC_TOKEN_INFO = "huawei.oauth2.user.getTokenInfo";
    public static final String SVC_USER_INFO = "huawei.health.user.getUserInfo";
    public static final String SVC_HEART_RATE = "huawei.health.hr.getSamplePoints";

    /**
     * One client per instance, so its connection pool is reused by every request this object
     * makes.
     */
    private final OkHttpClient client;
    /**
     * post writes this before the body is read, so it holds the status even when post returns null
     * or throws on bad JSON.
     */
    private int resultCode = 0;

    /**
     * timeout: seconds to connect and to read; 0 keeps OkHttp's defaults.
     */
    public HuaweiDataApi(int timeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A timeout of 0 or below leaves the builder's defaults untouched.
        if (timeout > 0) {
            builder.connectTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout, TimeUnit.SECONDS);
        }
        client = builder.build();
    }

    /**
     * The HTTP status of the last request made, 0 before any.
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * A reply without token info gives the default TokenInfo, whose expire_in is 0.
     */
    public TokenInfo getTokenInfo(String accessToken) throws IOException {
        TokenInfo info = post(OAUTH_API_URL, SVC_TOKEN_INFO, new FormBody.Builder()
                .add("access_token", accessToken)
                .add("open_id", "OPENID")
                .build(), TokenInfo.class);
        // post returns null for a non-2xx status, a missing body or a JSON null. Because of this
        // replacement, callers never get null from this method, so they check expire_in or
        // getResultCode to detect failure.
        return info != null ? info : new TokenInfo();
    }

    public UserInfo getUserInfo(String accessToken) throws IOException {
        return post(HEALTH_API_URL, SVC_USER_INFO, new FormBody.Builder()
                .add("access_token", accessToken)
                .build(), UserInfo.class);
    }

    /**
     * The heart-rate sample points between the two times (ms).
     */
    public HuaweiInfo getHrData(String accessToken, long startTime, long endTime) throws IOException {
        return post(HEALTH_API_URL, SVC_HEART_RATE, new FormBody.Builder()
                .add("access_token", accessToken)
                .add("startTime", String.valueOf(startTime))
                .add("endTime", String.valueOf(endTime))
                .build(), HuaweiInfo.class);
    }

    /**
     * Null when the request failed (see getResultCode) or the reply has no body.
     */
    private <T> T post(String url, String service, RequestBody form, Class<T> type) throws IOException {
        // The URL passes through ServerApiBase.resolveBaseUrl before parsing. HttpUrl.get throws
        // IllegalArgumentException if what comes back is not a well-formed http or https URL.
        HttpUrl httpUrl = HttpUrl.get(ServerApiBase.resolveBaseUrl(url)).newBuilder()
                .addQueryParameter("nsp_fmt", "JSON")
                .addQueryParameter("nsp_svc", service)
                .build();
        Request request = new Request.Builder().url(httpUrl).post(form).build();
        // execute blocks until the reply arrives or a timeout fires. On a network failure it
        // throws IOException, and resultCode then keeps the previous call's value.
        Response response = client.newCall(request).execute();
        try {
            // Set first, so a failed status is recorded even though null is returned below.
            resultCode = response.code();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            // body.string() reads the whole reply into memory. Gson ignores JSON fields the type
            // lacks and leaves missing ones at their defaults.
            return new Gson().fromJson(body.string(), type);
        } catch (JsonSyntaxException e) {
            // Wrapping the parse error lets callers handle bad JSON with the same IOException
            // catch they use for network errors.
            throw new IOException("unreadable reply from " + service, e);
        } finally {
            // Closing in finally releases the connection on every path, including the early null
            // return and the thrown exception.
            response.close();
        }
    }
}
