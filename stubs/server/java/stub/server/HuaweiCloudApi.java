// Part of the server stand-in: the Huawei ID OAuth and health cloud endpoints that the band's setup and wear-time sync call.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Huawei ID OAuth token endpoint, which the app's HuaweiTokenApi reaches when the tcm.server
 * setting points it here, and the REST gateway (rest.php, the service named in nsp_svc) that
 * HuaweiDataApi reaches. A sign-in on Huawei's page is StubServer.huaweiSignIn: it issues a
 * one-time code for the scope the user granted. The token endpoint trades the code for an access
 * and refresh token pair that carries that scope, and a refresh token for a new access token
 * (OAuth 2.0 form posts and replies; a refused grant gets HTTP 400 with error and
 * error_description). Each access token lives TOKEN_LIFE seconds of the server clock: its token
 * info tells what is left (expire_in, 0 once expired); an unknown or expired token gets HTTP 401
 * from the health calls. The heart-rate sample points are the readings handed in with
 * StubServer.huaweiHeartRate, those in the asked span, read with a token granting the heart-rate
 * scope. The stand-in keeps no Huawei profile: a token granting the profile scope reads an empty
 * user info.
 */
final class HuaweiCloudApi {
    static final long TOKEN_LIFE = 3600;
    static final String HR_SCOPE = "health.hr.readonly";
    static final String PROFILE_SCOPE = "profile.readonly";

    /** What a code or a token was issued for: the Huawei account and the scope granted. */
    private static final class Grant {
        final String openId;
        final String scope;

        Grant(String openId, String scope) {
            this.openId = openId;
            this.scope = scope;
        }
    }

    /** An access token's grant, the client it went to and when it expires (server seconds). */
    private static final class Token {
        final Grant grant;
        final String clientId;
        final long expires;

        Token(Grant grant, String clientId, long expires) {
            this.grant = grant;
            this.clientId = clientId;
            this.expires = expires;
        }
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    /** One-time sign-in codes, each with the grant it gives. */
    private final Map<String, Grant> codes = new HashMap<String, Grant>();
    private final Map<String, Grant> refreshTokens = new HashMap<String, Grant>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    /** The band's heart-rate readings: {time in ms, beats per minute}. */
    private final List<long[]> heartRate = new ArrayList<long[]>();

    HuaweiCloudApi(StubServer s) {
        server = s;
        s.api("/oauth2/v2/token", false, this::token);
        s.api("/rest.php", false, this::rest);
    }

    String signIn(String scope) {
        String code = newSecret();
        codes.put(code, new Grant(newSecret(), scope));
        return code;
    }

    void heartRate(long timeMillis, int bpm) {
        heartRate.add(new long[] {timeMillis, bpm});
    }

    private Object token(Req r) {
        String grant = r.form.get("grant_type");
        JsonObject o = new JsonObject();
        Grant granted;
        if ("authorization_code".equals(grant)) {
            // A code is redeemed here without checking client_id or client_secret. An OAuth 2.0
            // token endpoint, by contrast, requires a confidential client to authenticate and
            // makes sure the code was issued to the client that redeems it.
            granted = codes.remove(String.valueOf(r.form.get("code")));
            if (granted == null) return error(400, "invalid_grant", "unknown or used code");
            String refreshToken = newSecret();
            refreshTokens.put(refreshToken, granted);
            o.addProperty("refresh_token", refreshToken);
        } else if ("refresh_token".equals(grant)) {
            // A refresh token is likewise honoured for any caller, whereas an OAuth 2.0 server
            // checks that it was issued to the client that authenticated.
            granted = refreshTokens.get(String.valueOf(r.form.get("refresh_token")));
            if (granted == null) return error(400, "invalid_grant", "unknown refresh token");
        } else {
            return error(400, "unsupported_grant_type", "grant_type " + grant);
        }
        String accessToken = newSecret();
        accessTokens.put(accessToken, new Token(granted, r.form.get("client_id"), server.now() + TOKEN_LIFE));
        o.addProperty("access_token", accessToken);
        o.addProperty("scope", granted.scope);
        o.addProperty("expires_in", TOKEN_LIFE);
        o.addProperty("token_type", "Bearer");
        return o;
    }

    private Object rest(Req r) {
        String service = r.queryParam("nsp_svc");
        Token token = accessTokens.get(String.valueOf(r.form.get("access_token")));
        if (token == null) return error(401, "invalid_token", "unknown access token");
        long left = token.expires - server.now();
        if ("huawei.oauth2.user.getTokenInfo".equals(service)) {
            JsonObject o = new JsonObject();
            o.addProperty("open_id", token.grant.openId);
            o.addProperty("client_id", token.clientId);
            o.addProperty("scope", token.grant.scope);
            o.addProperty("expire_in", Math.max(0, left));
            return o;
        }
        if (left <= 0) return error(401, "invalid_token", "access token expired");
        if ("huawei.health.user.getUserInfo".equals(service)) {
            if (!token.grant.scope.contains(PROFILE_SCOPE)) return error(403, "insufficient_scope", "no profile scope");
            return new JsonObject();
        }
        if ("huawei.health.hr.getSamplePoints".equals(service)) {
            if (!token.grant.scope.contains(HR_SCOPE)) return error(403, "insufficient_scope", "no heart-rate scope");
            long start = Long.parseLong(r.form.get("startTime"));
            long end = Long.parseLong(r.form.get("endTime"));
            JsonArray points = new JsonArray();
            for (long[] reading : heartRate) {
                if (reading[0] >= start && reading[0] < end) {
                    JsonObject p = new JsonObject();
                    p.addProperty("startTime", reading[0]);
                    p.addProperty("endTime", reading[0]);
                    p.addProperty("key", "heart_rate");
                    p.addProperty("value", String.valueOf(reading[1]));
                    p.addProperty("unit", "bpm");
                    points.add(p);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("startTime", start);
            o.addProperty("endTime", end);
            o.add("samplePoints", points);
            return o;
        }
        return error(400, "invalid_request", "nsp_svc " + service);
    }

    private static StubServer.Reply error(int status, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return new StubServer.Reply(status, "application/json; charset=utf-8",
                Json.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private String newSecret() {
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }
}
