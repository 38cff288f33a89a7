// Part of the server stand-in: the Huawei ID OAuth token endpoint that the band setup signs in with.
package stub.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The Huawei ID OAuth token endpoint, which the app's HuaweiTokenApi reaches when the tcm.server
 * setting points it here. A sign-in on Huawei's page is StubServer.huaweiSignIn: it issues a
 * one-time code for the scope the user granted. The endpoint trades the code for an access and
 * refresh token pair that carries that scope (OAuth 2.0 form posts and replies; a refused grant
 * gets HTTP 400 with error and error_description).
 */
final class HuaweiCloudApi {
    static final long TOKEN_LIFE = 3600;

    private final SecureRandom random = new SecureRandom();
    /** One-time sign-in codes, each with the scope it grants. */
    private final Map<String, String> codes = new HashMap<String, String>();

    HuaweiCloudApi(StubServer s) {
        s.api("/oauth2/v2/token", false, this::token);
    }

    String signIn(String scope) {
        String code = newSecret();
        codes.put(code, scope);
        return code;
    }

    private Object token(Req r) {
        String grant = r.form.get("grant_type");
        if (!"authorization_code".equals(grant)) return error("unsupported_grant_type", "grant_type " + grant);
        String scope = codes.remove(String.valueOf(r.form.get("code")));
        if (scope == null) return error("invalid_grant", "unknown or used code");
        JsonObject o = new JsonObject();
        o.addProperty("access_token", newSecret());
        o.addProperty("refresh_token", newSecret());
        o.addProperty("scope", scope);
        o.addProperty("expires_in", TOKEN_LIFE);
        o.addProperty("token_type", "Bearer");
        return o;
    }

    private static StubServer.Reply error(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return new StubServer.Reply(400, "application/json; charset=utf-8",
                Json.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private String newSecret() {
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }
}
