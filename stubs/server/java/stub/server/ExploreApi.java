// Part of the server stand-in for the app's backend, which can't be had: the lab and ranking endpoints (points, lab page, past missions, mission status; ranks).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ServerApiExploreTcm: points, ranks and the lab page, computed by Missions from what everyone
 * synced. The app keeps some of these replies as raw strings (total_points is read with
 * JSONObject.getString, so it is sent as a string).
 */
final class ExploreApi {
    private final StubServer s;

    ExploreApi(StubServer s) {
        this.s = s;
        s.api("/api/total_points", true, this::totalPoints);
        s.api("/api/new_load_lab_page", true, this::labPage);
        s.api("/api/ended_mission_data", true, this::endedMissions);
        s.api("/api/load_main_page", true, this::mainPage);
        s.api("/api/mission_completion", true, this::missionCompletion);
        s.api("/api/load_lab_page", true, this::oldLabPage);
        s.api("/api/mission_rank_by_point", true, this::missionRanking);
        s.api("/api/all_rank_by_point", true, this::allRanking);
        s.api("/api/user_in_mission_rank", true, this::userInMissionRank);
        s.api("/api/user_in_all_rank", true, this::userInAllRank);
        s.api("/api/total_users", true, this::totalUsers);
        s.api("/api/all_point_rank_by_city", true, this::cityRanking);
    }

    private int currentPeriod() {
        return s.catalogue.periodAt(s.now());
    }

    /** → total_points (as a string). */
    private Object totalPoints(Req r) {
        JsonObject o = Json.ok();
        o.addProperty("total_points", String.valueOf(s.missions.totalPoints(r.user)));
        return o;
    }

    /** → user_rank, research_heros, wearing_wristband, wearing_ecg, points, mission_progress, people_finished. */
    private Object labPage(Req r) {
        int cur = currentPeriod();
        JsonObject o = Json.ok();
        o.addProperty("user_rank", s.missions.rank(r.user));
        o.addProperty("research_heros", s.missions.participants().size());
        o.addProperty("wearing_wristband", s.missions.wearing(cur, 0));
        o.addProperty("wearing_ecg", s.missions.wearing(cur, 1));
        o.addProperty("points", s.missions.totalPoints(r.user));
        o.addProperty("mission_progress", Math.min(cur, Catalogue.LAST_MISSION) + "/" + Catalogue.LAST_MISSION);
        o.addProperty("people_finished", s.missions.finishers(cur));
        return o;
    }

    /** → result[] {mission_number, rank, total_finisher, total_points} for each ended mission. */
    private Object endedMissions(Req r) {
        JsonArray list = new JsonArray();
        int last = Math.min(currentPeriod() - 1, Catalogue.LAST_MISSION);
        for (int m = 1; m <= last; m++) {
            JsonObject st = new JsonObject();
            st.addProperty("mission_number", m);
            st.addProperty("rank", s.missions.rankInMission(r.user, m));
            st.addProperty("total_finisher", s.missions.finishers(m));
            st.addProperty("total_points", s.missions.points(r.user, m));
            list.add(st);
        }
        JsonObject o = Json.ok();
        o.add("result", list);
        return o;
    }

    /** → mission_status[] {task_id, progress [band, ecg, quest], complete} so far, tasks, multiplier. */
    private Object mainPage(Req r) {
        int cur = Math.min(currentPeriod(), Catalogue.PERIOD_COUNT - 1);
        JsonArray status = new JsonArray();
        for (int m = 1; m <= cur; m++) {
            int[] p = s.missions.progress(r.user, m);
            JsonObject t = new JsonObject();
            t.addProperty("task_id", m);
            t.add("progress", Json.ints(p));
            t.addProperty("complete", s.missions.complete(r.user, m) ? 1 : 0);
            status.add(t);
        }
        JsonObject o = Json.ok();
        o.add("mission_status", status);
        o.addProperty("tasks", s.missions.completedCount(r.user));
        o.addProperty("multiplier", s.missions.multiplier(r.user, Math.max(cur, 1)));
        return o;
    }

    /** mission_completion[] (1 = complete) per mission, cur_multiplier. */
    private Object missionCompletion(Req r) {
        int[] done = new int[Catalogue.LAST_MISSION];
        for (int m = 1; m <= done.length; m++) done[m - 1] = s.missions.complete(r.user, m) ? 1 : 0;
        JsonObject o = Json.ok();
        o.add("mission_completion", Json.ints(done));
        o.addProperty("cur_multiplier", s.missions.multiplier(r.user, Math.max(currentPeriod(), 1)));
        return o;
    }

    /** The older lab page: lab_page_content with totals over all users. */
    private Object oldLabPage(Req r) {
        int cur = currentPeriod();
        int ecgMinutes = 0, sleeps = 0, quests = 0, symptoms = 0, completers = 0, patches = 0, bands = 0;
        Set<String> deviceNames = new HashSet<String>();
        for (User u : s.accounts.byId.values()) {
            for (JsonObject e : u.sync.all(SyncStore.Category.TASK_ECG_INDEX)) ecgMinutes += Json.integer(e, "record_time", 0);
            sleeps += u.sync.all(SyncStore.Category.SLEEP_REPORT).size();
            quests += u.sync.all(SyncStore.Category.QUESTIONNAIRE).size();
            symptoms += u.sync.all(SyncStore.Category.SYMPTOM).size();
            if (s.missions.completedCount(u) > 0) completers++;
            String mac = Json.str(u.deviceInfo, "mac");
            if (mac != null && !mac.isEmpty()) {
                patches++;
                deviceNames.add(String.valueOf(Json.str(u.deviceInfo, "name")));
            }
            if (!u.sync.all(SyncStore.Category.HWWEAR_INDEX).isEmpty()) bands++;
        }
        long start = s.catalogue.boundary(Math.max(cur - 1, 0)), end = s.catalogue.boundary(Math.min(cur, Catalogue.PERIOD_COUNT - 1));
        long elapsed = end > start ? Math.max(0, Math.min(100, (s.now() - start) * 100 / (end - start))) : 100;
        JsonObject c = new JsonObject();
        c.addProperty("Experiment_progress", Math.min(cur, Catalogue.LAST_MISSION) + "/" + Catalogue.LAST_MISSION);
        c.addProperty("Heartbeats_collected", ecgMinutes);
        c.addProperty("Mission_progress", elapsed + "%");
        c.addProperty("Questionnaire_Survey", quests);
        c.addProperty("S1", String.valueOf(bands));
        c.addProperty("Sleep_collected", sleeps);
        c.addProperty("Steps", "0");
        c.addProperty("Symptom_inputs", symptoms);
        c.addProperty("Total_mission_completers", completers);
        c.addProperty("UploadedData_different_makers", deviceNames.size());
        c.addProperty("X1", patches);
        JsonObject o = Json.ok();
        o.add("lab_page_content", c);
        return o;
    }

    // ---- rankings (no caller in the app reads them; kept simple) ---------------------------

    private JsonArray ranking(int mission) {
        List<long[]> rows = new ArrayList<long[]>(); // {points, index}
        List<User> users = s.missions.participants();
        for (int i = 0; i < users.size(); i++) {
            User u = users.get(i);
            rows.add(new long[]{mission > 0 ? s.missions.points(u, mission) : s.missions.totalPoints(u), i});
        }
        Collections.sort(rows, (a, b) -> Long.compare(b[0], a[0]));
        JsonArray out = new JsonArray();
        for (long[] row : rows) {
            User u = users.get((int) row[1]);
            JsonObject o = new JsonObject();
            o.addProperty("userid", u.id);
            o.addProperty("points", row[0]);
            o.addProperty("rank", mission > 0 ? s.missions.rankInMission(u, mission) : s.missions.rank(u));
            out.add(o);
        }
        return out;
    }

    private Object missionRanking(Req r) {
        JsonObject o = Json.ok();
        o.add("rank", ranking(Math.max(1, Json.integer(r.json, "mission_number", 1))));
        return o;
    }

    private Object allRanking(Req r) {
        JsonObject o = Json.ok();
        o.add("rank", ranking(0));
        return o;
    }

    private Object userInMissionRank(Req r) {
        int m = Math.max(1, Json.integer(r.json, "mission_number", 1));
        JsonObject o = Json.ok();
        o.addProperty("rank", s.missions.rankInMission(r.user, m));
        o.addProperty("points", s.missions.points(r.user, m));
        return o;
    }

    private Object userInAllRank(Req r) {
        JsonObject o = Json.ok();
        o.addProperty("rank", s.missions.rank(r.user));
        o.addProperty("points", s.missions.totalPoints(r.user));
        return o;
    }

    private Object totalUsers(Req r) {
        JsonObject o = Json.ok();
        o.addProperty("total_users", s.accounts.byId.size());
        return o;
    }

    /** Total points per city (the profile's Residence). */
    private Object cityRanking(Req r) {
        Map<String, Integer> byCity = new LinkedHashMap<String, Integer>();
        for (User u : s.missions.participants()) {
            String city = Json.str(u.profile, "Residence");
            if (city == null || city.isEmpty()) city = "unknown";
            Integer old = byCity.get(city);
            byCity.put(city, (old == null ? 0 : old) + s.missions.totalPoints(u));
        }
        List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(byCity.entrySet());
        Collections.sort(rows, (a, b) -> b.getValue() - a.getValue());
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Integer> e : rows) {
            JsonObject o = new JsonObject();
            o.addProperty("city", e.getKey());
            o.addProperty("points", e.getValue());
            out.add(o);
        }
        JsonObject o = Json.ok();
        o.add("city_rank", out);
        return o;
    }
}
