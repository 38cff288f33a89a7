// Part of the server stand-in for the app's backend, which can't be had: the sync endpoints (records, settings, profile, device, symptoms, reports, raw data, app and firmware).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.server.SyncStore.Category;

import java.util.Base64;
import java.util.Collections;

/**
 * ServerApiSyncData: per-user settings (device, relax model, profile, tutorial, unlocks, avatar,
 * Huawei token), the time-stamped record categories with their sync states, temp reports, raw
 * uploads, and the newest app and firmware.
 *
 * Uploads store records by key (see SyncStore); if every record sent was already stored unchanged
 * the answer is 511 "duplicate data", which the app counts as done (hwwear excepted: the app only
 * accepts 200 there). Downloads {timestamp: "<local stamp>"} return the records stamped later.
 */
final class SyncApi {
    private final StubServer s;

    SyncApi(StubServer s) {
        this.s = s;
        s.api("/api/check_mission_table", true, r -> MiscApi.missionTable(s));
        s.api("/api/check_sync_data_timestamp", true, this::syncStates);

        s.api("/api/set_device_info", true, r -> put(r, "deviceinfo", u -> u.deviceInfo = Json.obj(r.json, "deviceinfo")));
        s.api("/api/get_device_info", true, r -> get("deviceinfo", r.user.deviceInfo, 404, "no device info"));
        s.api("/api/set_relax_analysis", true, r -> put(r, "modeldata", u -> u.relaxModel = Json.obj(r.json, "modeldata")));
        s.api("/api/get_relax_analysis", true, r -> get("modeldata", r.user.relaxModel, 404, "no relax model"));
        s.api("/api/set_user_profile", true, r -> put(r, "profile", u -> u.profile = Json.obj(r.json, "profile")));
        s.api("/api/get_user_profile", true, r -> get("profile", r.user.profile, 412, "no profile"));
        s.api("/api/upload_tutorial_status", true, r -> put(r, "tutorial", u -> u.tutorial = Json.obj(r.json, "tutorial")));
        s.api("/api/get_tutorial_status", true, this::getTutorial);
        s.api("/api/upload_unlocked_features", true,
                r -> put(r, "unlock_features", u -> u.unlockFeatures = Json.obj(r.json, "unlock_features")));
        s.api("/api/get_unlocked_features", true, this::getUnlockFeatures);
        s.api("/api/set_hw_token", true, r -> put(r, "hwtoken", u -> u.hwToken = Json.obj(r.json, "hwtoken")));
        s.api("/api/get_hw_token", true, r -> get("hwtoken", r.user.hwToken, 404, "no hw token"));
        s.api("/api/get_equipment", true, this::getEquipment);
        s.api("/api/update_equipment", true, this::updateEquipment);
        s.api("/api/get_signature", true, this::getSignature);

        upload("/api/upload_symptom", Category.SYMPTOM, "symptom_data", true);
        upload("/api/update_symptom", Category.SYMPTOM, "symptom_data", false);
        s.api("/api/delete_symptom", true, this::deleteSymptoms);
        download("/api/download_symptom", Category.SYMPTOM, "symptom_data");
        s.api("/api/check_symptom_timestamp", true, this::symptomTimestamp);
        upload("/api/upload_sleepreport", Category.SLEEP_REPORT, "sleepreport_data", true);
        download("/api/download_sleepreport", Category.SLEEP_REPORT, "sleepreport_data");
        upload("/api/upload_relaxindex", Category.RELAX_INDEX, "relaxindex_data", true);
        download("/api/download_relaxindex", Category.RELAX_INDEX, "relaxindex");
        upload("/api/upload_questionnaire", Category.QUESTIONNAIRE, "questionnaires", true);
        download("/api/download_questionnaire", Category.QUESTIONNAIRE, "questionnaires");
        upload("/api/upload_task_ecgindex", Category.TASK_ECG_INDEX, "task_ecgindex", true);
        upload("/api/update_task_ecgindex", Category.TASK_ECG_INDEX, "task_ecgindex", false);
        download("/api/download_task_ecgindex", Category.TASK_ECG_INDEX, "task_ecgindex");
        upload("/api/upload_hwwear_index", Category.HWWEAR_INDEX, "task_hwwearindex", false);
        download("/api/download_hwwear_index", Category.HWWEAR_INDEX, "task_hwwearindex");

        s.api("/api/upload_temp_report", true, this::uploadTemp);
        s.api("/api/download_temp_report", true, this::downloadTemp);
        s.api("/api/upload_rawdata", true, this::uploadRaw);

        s.api("/api/get_firmware", true, this::firmware);
        s.api("/api/get_tcmapk", true, this::apk);
        s.api("/api/check_tcmapk_ver", true, this::apk);
    }

    // ---- settings kept as the JSON the app sent --------------------------------------------

    private interface Setter {
        void set(User u);
    }

    /** Stores the object field `field` of the body (400 when it is missing). */
    private static Object put(Req r, String field, Setter setter) {
        if (Json.obj(r.json, field) == null) return Json.err(400, field + " missing");
        setter.set(r.user);
        return Json.ok();
    }

    private static Object get(String field, JsonObject value, int missingCode, String missingMsg) {
        if (value == null) return Json.err(missingCode, missingMsg);
        JsonObject o = Json.ok();
        o.add(field, value.deepCopy());
        return o;
    }

    /** → the stored tutorial state, flat (intro_ques is answered as "ques"). */
    private Object getTutorial(Req r) {
        JsonObject t = r.user.tutorial == null ? new JsonObject() : r.user.tutorial;
        JsonObject o = Json.ok();
        o.addProperty("signature", Json.str(t, "signature"));
        for (String f : new String[]{"avatar", "kit", "required", "page_status", "page_mission", "page_journal", "page_tcm"}) {
            o.addProperty(f, Json.integer(t, f, 0));
        }
        o.addProperty("ques", Json.integer(t, "intro_ques", 0));
        return o;
    }

    private Object getUnlockFeatures(Req r) {
        JsonObject f = r.user.unlockFeatures;
        if (f == null) {
            f = new JsonObject();
            f.addProperty("report_unlocked", 0);
            f.addProperty("sleep_unlocked", 0);
            f.addProperty("ri_unlocked", 0);
        }
        return get("unlock_features", f, 0, null);
    }

    /** → now_wearing, unlocked, special_unlocked. */
    private Object getEquipment(Req r) {
        JsonObject o = Json.ok();
        o.addProperty("now_wearing", r.user.nowWearing);
        o.addProperty("unlocked", r.user.unlocked);
        o.addProperty("special_unlocked", r.user.specialUnlocked);
        return o;
    }

    /** {now_wearing, unlocked}: a null field leaves the stored value as it is. */
    private Object updateEquipment(Req r) {
        String wearing = Json.str(r.json, "now_wearing");
        String unlocked = Json.str(r.json, "unlocked");
        if (wearing == null && unlocked == null) return Json.err(400, "now_wearing missing");
        if (wearing != null) r.user.nowWearing = wearing;
        if (unlocked != null) r.user.unlocked = unlocked;
        return Json.ok();
    }

    /** → signature: the SVG uploaded with upload_sign_form. */
    private Object getSignature(Req r) {
        if (r.user.signatureSvg == null) return Json.err(404, "no signature");
        JsonObject o = Json.ok();
        o.addProperty("signature", r.user.signatureSvg);
        return o;
    }

    // ---- time-stamped categories ------------------------------------------------------------

    /** → syncstates_timestamp: the latest record timestamp per category. */
    private Object syncStates(Req r) {
        JsonObject states = new JsonObject();
        for (Category c : Category.values()) states.addProperty(c.stateName, r.user.sync.latest(c));
        JsonObject o = Json.ok();
        o.add("syncstates_timestamp", states);
        return o;
    }

    private void upload(String path, Category c, String field, boolean duplicateCode) {
        s.api(path, true, r -> {
            JsonArray items = Json.arr(r.json, field);
            if (items == null) return Json.err(400, field + " missing");
            int changed = r.user.sync.upsert(c, items);
            if (duplicateCode && changed == 0 && items.size() > 0) return Json.err(511, "duplicate data");
            return Json.reply(200, "stored " + changed + " of " + items.size());
        });
    }

    private void download(String path, Category c, String field) {
        s.api(path, true, r -> {
            JsonObject o = Json.ok();
            o.add(field, r.user.sync.newerThan(c, Json.integer(r.json, "timestamp", 0)));
            return o;
        });
    }

    /** {timestamp[]}: deletes symptom records by their timestamp; 510 if none was there. */
    private Object deleteSymptoms(Req r) {
        JsonArray stamps = Json.arr(r.json, "timestamp");
        if (stamps == null) return Json.err(400, "timestamp missing");
        int deleted = 0;
        for (JsonElement e : stamps) {
            int stamp = Json.asInt(e, Integer.MIN_VALUE);
            if (stamp != Integer.MIN_VALUE && r.user.sync.deleteByTimestamp(Category.SYMPTOM, stamp)) deleted++;
        }
        return deleted == 0 ? Json.err(510, "nothing to delete") : Json.reply(200, "deleted " + deleted);
    }

    /** → latest_timestamp of the symptom records. */
    private Object symptomTimestamp(Req r) {
        JsonObject o = Json.ok();
        o.addProperty("latest_timestamp", r.user.sync.latest(Category.SYMPTOM));
        return o;
    }

    // ---- temp reports and raw data ----------------------------------------------------------

    /** {data_type: "sleep_report"|"relax_index", data[]}: keeps the newest item. */
    private Object uploadTemp(Req r) {
        String type = Json.str(r.json, "data_type");
        if (!"sleep_report".equals(type) && !"relax_index".equals(type)) return Json.err(400, "unknown data_type");
        JsonArray data = Json.arr(r.json, "data");
        JsonObject newest = null;
        if (data != null) {
            for (JsonElement e : data) {
                if (!e.isJsonObject()) continue;
                JsonObject item = e.getAsJsonObject();
                if (newest == null || Json.integer(item, "timestamp", 0) >= Json.integer(newest, "timestamp", 0)) newest = item;
            }
        }
        if (newest == null) return Json.err(400, "data missing");
        r.user.sync.tempReports.put(type, newest.deepCopy());
        return Json.ok();
    }

    /** {data_type} → temp_relaxindex[] (505 if none) or temp_sleepreport_data[] (503 if none). */
    private Object downloadTemp(Req r) {
        String type = Json.str(r.json, "data_type");
        JsonObject item = r.user.sync.tempReports.get(type);
        JsonObject o;
        if ("relax_index".equals(type)) {
            if (item == null) return Json.err(505, "no temp relax index");
            o = Json.ok();
            o.add("temp_relaxindex", Json.array(Collections.singletonList(item.deepCopy())));
        } else if ("sleep_report".equals(type)) {
            if (item == null) return Json.err(503, "no temp sleep report");
            o = Json.ok();
            o.add("temp_sleepreport_data", Json.array(Collections.singletonList(item.deepCopy())));
        } else {
            return Json.err(400, "unknown data_type");
        }
        return o;
    }

    /** {rawdata{…, raw: base64}}: 500 if the same record was stored before. */
    private Object uploadRaw(Req r) {
        JsonObject raw = Json.obj(r.json, "rawdata");
        if (raw == null) return Json.err(400, "rawdata missing");
        byte[] bytes;
        try {
            String b64 = Json.str(raw, "raw");
            bytes = b64 == null ? new byte[0] : Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return Json.err(400, "raw is not base64");
        }
        if (!r.user.sync.addRaw(raw, bytes.length)) return Json.err(500, "duplicate data");
        return Json.reply(200, "stored " + bytes.length + " bytes");
    }

    // ---- newest app and firmware ------------------------------------------------------------

    /** → version, url of the firmware zip. */
    private Object firmware(Req r) {
        JsonObject o = Json.ok();
        o.addProperty("version", s.catalogue.firmwareVersion);
        o.addProperty("url", r.origin() + "/files/" + s.catalogue.firmwareFile());
        return o;
    }

    /** → version, url, name, desc, size of the newest app. */
    private Object apk(Req r) {
        String file = s.catalogue.appFile();
        JsonObject o = Json.ok();
        o.addProperty("version", s.catalogue.appVersion);
        o.addProperty("url", r.origin() + "/files/" + file);
        o.addProperty("name", s.catalogue.appName);
        o.addProperty("desc", s.catalogue.appDesc);
        o.addProperty("size", s.catalogue.files.get(file).length);
        return o;
    }
}
