/*
 * Posts OAuth 2.0 grant forms to the Huawei ID token endpoint and parses the JSON reply into a
 * HuaweiToken. getToken sends the authorization_code grant with the redirect URI, and refreshToken
 * sends the refresh_token grant; both share requestToken. Calls block on the network and throw
 * IOException for transport failures and for unreadable JSON.
 */
package com.ralsavik.tcm.hwawei;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralsavik.tcm.hwawei.models.HuaweiToken;
import com.ralsavik.tcmmodule.network.ServerApiBase;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The Huawei ID OAuth 2.0 token endpoint: exchanges the authorization code that
 * HuaweiAuthActivity's sign-in page redirects with, and refreshes an access token.
 */
public class HuaweiTokenApi {

    public static final String TOKEN_URL = "https://login.cloud.huawei.com/oauth2/v2/token";
    // the same client and redirect as the authorize request in HuaweiAuthActivity
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Under OAuth 2.0 this must equal, character for character, the redirect_uri of the authorize
     * request that issued the code, or the exchange is refused.
     */
    public static final String REDIRECT_URI = "http://redirect.example/SleepServer/oauth_redirect";

    /**
     * The connect timeout is shorter than the read timeout: 10 s to reach the server, 30 s for the
     * reply.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Null when the reply has no body; a refused code gives a token with error set and no
     * access_token.
     */
    public HuaweiToken getToken(String authCode) throws IOException {
        return requestToken(new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", authCode)
                .add("client_id", CLIENT_ID)
                .add("client_secret", CLIENT_SECRET)
                .add("redirect_uri", REDIRECT_URI)
                .build());
    }

    /**
     * The new access token; the reply may leave out refresh_token, in which case the old one
     * stays valid.
     */
    public HuaweiToken refreshToken(String refreshToken) throws IOException {
        return requestToken(new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", CLIENT_ID)
                .add("client_secret", CLIENT_SECRET)
                .build());
    }

    private HuaweiToken requestToken(RequestBody form) throws IOException {
        // The HTTP status is not looked at. An error reply with a JSON body parses into a
        // HuaweiToken whose error fields are set, and that is how callers detect a refusal.
        Request request = new Request.Builder().url(ServerApiBase.resolveBaseUrl(TOKEN_URL)).post(form).build();
        Response response = client.newCall(request).execute();
        try {
            ResponseBody body = response.body();
            if (body == null) {
                return null;
            }
            // body.string() reads the whole reply. Gson maps the snake_case JSON keys straight
            // onto the same-named fields.
            return new Gson().fromJson(body.string(), HuaweiToken.class);
        } catch (JsonSyntaxException e) {
            // Turns a reply that is not token JSON into an IOException, so callers need only one
            // catch.
            throw new IOException("unreadable token reply", e);
        } finally {
            // Releases the connection on every path, including the null return and the thrown
            // exception.
            response.close();
        }
    }
}
