// Part of the server stand-in for the app's backend, which can't be had: the engineer test-log upload endpoints.
package stub.server;

import java.util.Base64;

/**
 * ServerApiAt202TestLog, the engineer screens' upload server: url-encoded forms, plain-text
 * answers. The app counts an upload as done when the answer contains "Success".
 */
final class TestLogApi {
    private static final String[] FIELDS = {"User_Name", "Device_ID", "Fw_Ver", "Dev_DateTime", "Base64_Content"};
    private final StubServer s;

    TestLogApi(StubServer s) {
        this.s = s;
        s.api("/demo_app/WAVE_RAW/RAW_UP.CFM", false, r -> upload(r, "WAVE_RAW"));
        s.api("/demo_app/RR/RAW_UP.CFM", false, r -> upload(r, "RR"));
        s.api("/demo_app/ACC/RAW_UP.CFM", false, r -> upload(r, "ACC"));
        s.api("/demo_app/behavior/RAW_UP.CFM", false, r -> upload(r, "behavior"));
        s.api("/demo_app/RAW_UP.CFM", false, this::rawBody);
    }

    private Object upload(Req r, String kind) {
        for (String f : FIELDS) {
            String v = r.form.get(f);
            if (v == null || v.isEmpty()) return "Error: " + f + " missing";
        }
        byte[] content;
        try {
            content = Base64.getMimeDecoder().decode(r.form.get("Base64_Content"));
        } catch (IllegalArgumentException e) {
            return "Error: Base64_Content is not base64";
        }
        s.testLogs.add(kind + " " + r.form.get("User_Name") + " " + r.form.get("Device_ID") + " "
                + r.form.get("Fw_Ver") + " " + r.form.get("Dev_DateTime") + " " + content.length);
        return "Success: " + kind + " " + content.length + " bytes";
    }

    /** A plain string body. */
    private Object rawBody(Req r) {
        if (r.body.length == 0) return "Error: empty body";
        s.testLogs.add("RAW - - - - " + r.body.length);
        return "Success: " + r.body.length + " bytes";
    }
}
