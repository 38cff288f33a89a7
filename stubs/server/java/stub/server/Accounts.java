// Part of the server stand-in for the app's backend, which can't be had: accounts, verification codes and tokens.
package stub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Users by id and by phone, SMS codes, and access tokens. */
final class Accounts {
    static final long CODE_LIFETIME = 10 * 60;
    static final int CODES_PER_HOUR = 10;

    /** The last code issued for a phone. */
    static final class Code {
        final String value;
        final long expires;

        Code(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    final Map<String, User> byId = new LinkedHashMap<String, User>();
    private final Map<String, User> byPhone = new HashMap<String, User>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, Code> codes = new HashMap<String, Code>();
    /** The last code value per phone, kept after use (for tests). */
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final Map<String, List<Long>> codeTimes = new HashMap<String, List<Long>>();
    /** "userid phone" -> time a code for that phone was checked by verify_code with a userid. */
    private final Map<String, Long> verified = new HashMap<String, Long>();
    private final SecureRandom random = new SecureRandom();

    /** The app sends digits with a country prefix (0086…, 0886…, 0001…). */
    static boolean validPhone(String phone) {
        return phone != null && phone.matches("[0-9]{6,20}");
    }

    static boolean validCodeFormat(String code) {
        return code != null && code.matches("[0-9]{4}");
    }

    User byPhone(String phone) {
        return phone == null ? null : byPhone.get(phone);
    }

    User byId(String id) {
        return id == null ? null : byId.get(id);
    }

    User create(String phone, long now) {
        String id;
        do {
            id = String.format("%016x", random.nextLong());
        } while (byId.containsKey(id));
        User u = new User(id, phone, now);
        byId.put(id, u);
        byPhone.put(phone, u);
        return u;
    }

    void changePhone(User u, String newPhone) {
        byPhone.remove(u.phone);
        u.phone = newPhone;
        byPhone.put(newPhone, u);
    }

    String issueToken(User u) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", random.nextInt(256)));
        String token = sb.toString();
        tokens.put(token, u.id);
        return token;
    }

    User byToken(String token) {
        return token == null ? null : byId(tokens.get(token));
    }

    void revokeTokens(String userId) {
        Iterator<Map.Entry<String, String>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().equals(userId)) it.remove();
        }
    }

    /** A new 4-digit code for the phone, or null when the hourly limit is reached. */
    String issueCode(String phone, long now) {
        List<Long> times = codeTimes.get(phone);
        if (times == null) codeTimes.put(phone, times = new ArrayList<Long>());
        Iterator<Long> it = times.iterator();
        while (it.hasNext()) {
            if (it.next() <= now - 3600) it.remove();
        }
        if (times.size() >= CODES_PER_HOUR) return null;
        times.add(now);
        String value = String.format("%04d", random.nextInt(10000));
        codes.put(phone, new Code(value, now + CODE_LIFETIME));
        lastCodes.put(phone, value);
        return value;
    }

    String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /** Checks and uses up a code: 200 ok, 402 bad format, 403 wrong, expired or none issued. */
    int useCode(String phone, String code, long now) {
        if (!validCodeFormat(code)) return 402;
        Code c = codes.get(phone);
        if (c == null || c.expires < now || !c.value.equals(code)) return 403;
        codes.remove(phone);
        return 200;
    }

    void markVerified(String userId, String phone, long now) {
        verified.put(userId + " " + phone, now);
    }

    /** True once per verification made within the code lifetime. */
    boolean takeVerified(String userId, String phone, long now) {
        Long at = verified.remove(userId + " " + phone);
        return at != null && at > now - CODE_LIFETIME;
    }
}
