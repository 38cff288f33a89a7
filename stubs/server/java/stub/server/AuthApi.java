// Part of the server stand-in for the app's backend, which can't be had: the account endpoints (user status, codes, log-in, passwords, phone number).
package stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * ServerApiAuthenticate (/api/check_user_status … /api/user_login) and the legacy
 * ServerAuthenticate (/api_sim/login/test.php). Phones are the prefixed numbers the app sends.
 */
final class AuthApi {
    private final StubServer s;

    AuthApi(StubServer s) {
        this.s = s;
        s.api("/api/check_user_status", false, this::checkUserStatus);
        s.api("/api/sms_service", false, this::smsService);
        s.api("/api/verify_code", false, this::verifyCode);
        s.api("/api/set_password", true, this::setPassword);
        s.api("/api/change_password", true, this::changePassword);
        s.api("/api/change_phoneno", true, this::changePhone);
        s.api("/api/user_login", false, this::login);
        s.api("/api/headertest.php", false, this::headerTest);
        s.page("/api_sim/login/test.php", this::legacyLogin); // the legacy client uses POST and GET
    }

    // =====================================================================================
    // ==  passwordFromSetRequest: turns the password field of set_password/change_password ==
    // ==  back into what user_login sends (Hasher.hash(pw)). It undoes the app's Encryptor, ==
    // ==  which sends "<key>:<base64 of DES/ECB/PKCS5Padding(data) under key>". Anything   ==
    // ==  that is not in that form is taken as it is. Owner of Encryptor: keep in step.     ==
    // =====================================================================================
    static String passwordFromSetRequest(String encrypted) {
        if (encrypted == null) return null;
        int colon = encrypted.indexOf(':');
        if (colon <= 0) return encrypted;
        try {
            String key = encrypted.substring(0, colon);
            byte[] data = Base64.getDecoder().decode(encrypted.substring(colon + 1));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return encrypted;
        }
    }

    /** {phoneno} → exist, setpw. */
    private Object checkUserStatus(Req r) {
        String phone = Json.str(r.json, "phoneno");
        if (!Accounts.validPhone(phone)) return Json.err(402, "phone number format error");
        User u = s.accounts.byPhone(phone);
        JsonObject o = Json.ok();
        o.addProperty("exist", u == null ? 0 : 1);
        o.addProperty("setpw", u != null && u.password != null ? 1 : 0);
        return o;
    }

    /** {phoneno} → a new code, returned in "code" in test mode; 413 past the hourly limit. */
    private Object smsService(Req r) {
        String phone = Json.str(r.json, "phoneno");
        if (!Accounts.validPhone(phone)) return Json.err(402, "phone number format error");
        String code = s.accounts.issueCode(phone, s.now());
        if (code == null) return Json.err(413, "too many codes requested, try again later");
        JsonObject o = Json.ok();
        if (s.returnCodes) o.addProperty("code", code);
        return o;
    }

    /**
     * {phoneno, code}: logs in by code, registering the phone if it is new → user_id,
     * access_token. {phoneno, userid, code}: only checks the code (before a password or phone
     * change); the check is remembered for change_phoneno.
     */
    private Object verifyCode(Req r) {
        String phone = Json.str(r.json, "phoneno");
        String code = Json.str(r.json, "code");
        String userid = Json.str(r.json, "userid");
        if (!Accounts.validPhone(phone)) return Json.err(402, "phone number format error");
        User owner = null;
        if (userid != null) {
            owner = s.accounts.byId(userid);
            if (owner == null) return Json.err(401, "userid inexistent");
        }
        int check = s.accounts.useCode(phone, code, s.now());
        if (check == 402) return Json.err(402, "code format error");
        if (check == 403) return Json.err(403, "wrong or expired code");
        if (owner != null) {
            s.accounts.markVerified(owner.id, phone, s.now());
            return Json.ok();
        }
        User u = s.accounts.byPhone(phone);
        boolean created = u == null;
        if (created) u = s.accounts.create(phone, s.now());
        JsonObject o = Json.reply(200, created ? "registered" : "verified");
        o.addProperty("user_id", u.id);
        o.addProperty("access_token", s.accounts.issueToken(u));
        return o;
    }

    /** {userid, password (encrypted)}. */
    private Object setPassword(Req r) {
        String pw = passwordFromSetRequest(Json.str(r.json, "password"));
        if (pw == null || pw.isEmpty()) return Json.err(400, "password missing");
        r.user.password = pw;
        return Json.ok();
    }

    /** {userid, new_password (encrypted as for set_password)}. */
    private Object changePassword(Req r) {
        String pw = passwordFromSetRequest(Json.str(r.json, "new_password"));
        if (pw == null || pw.isEmpty()) return Json.err(400, "new_password missing");
        r.user.password = pw;
        return Json.ok();
    }

    /** {userid, new_phone}; the new phone must have been verified with verify_code first. */
    private Object changePhone(Req r) {
        String phone = Json.str(r.json, "new_phone");
        if (!Accounts.validPhone(phone)) return Json.err(402, "phone number format error");
        User other = s.accounts.byPhone(phone);
        if (other != null && other != r.user) return Json.err(409, "phone number already registered");
        if (!s.accounts.takeVerified(r.user.id, phone, s.now())) return Json.err(403, "new phone not verified");
        s.accounts.changePhone(r.user, phone);
        return Json.ok();
    }

    /** {userid: phone, password: Hasher(pw)} → user_id, access_token; 401/406/408. */
    private Object login(Req r) {
        String phone = Json.str(r.json, "userid");
        String pw = Json.str(r.json, "password");
        User u = s.accounts.byPhone(phone);
        if (u == null) return Json.err(401, "phone number not registered");
        if (u.password == null) return Json.err(406, "password not set");
        if (!u.password.equals(pw)) return Json.err(408, "login failed");
        JsonObject o = Json.ok();
        o.addProperty("user_id", u.id);
        o.addProperty("access_token", s.accounts.issueToken(u));
        return o;
    }

    /** Echoes whether the Access_Token header came. */
    private Object headerTest(Req r) {
        String h = r.header("Access_Token");
        return h == null ? Json.err(400, "no Access_Token header") : Json.reply(200, "Access_Token: " + h);
    }

    /**
     * Legacy ServerAuthenticate: {json: "{id, type}"} → {respCode 0, respMsg, accessToken} when id
     * is a known user id or phone; respCode 1 otherwise.
     */
    private Object legacyLogin(Req r) {
        JsonObject reply = new JsonObject();
        User u = null;
        try {
            String inner = Json.str(r.json, "json");
            JsonObject acc = inner == null ? null : JsonParser.parseString(inner).getAsJsonObject();
            String id = Json.str(acc, "id");
            u = s.accounts.byId(id);
            if (u == null) u = s.accounts.byPhone(id);
        } catch (RuntimeException ignored) {
            // an unreadable body is answered like an unknown user
        }
        reply.addProperty("respCode", u == null ? 1 : 0);
        reply.addProperty("respMsg", u == null ? "unknown account" : "ok");
        if (u != null) reply.addProperty("accessToken", s.accounts.issueToken(u));
        return reply;
    }
}
