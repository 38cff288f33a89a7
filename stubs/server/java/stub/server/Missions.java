// Part of the server stand-in for the app's backend, which can't be had: each user's missions, points, multiplier and lottery chances, computed from the synced records.
package stub.server;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

/**
 * Mission progress, points, ranks, lottery chances and achievements, all computed from what the
 * users have synced. A mission's progress is {band wear minutes (hwwear index wear_time), ECG
 * minutes (sum of task ECG index record_time), required questionnaires answered}, taken from the
 * records whose task_id is the mission number; it is complete at 4320 / 960 / 1, as in the app.
 */
final class Missions {
    static final int BAND_REQ = 3 * 24 * 60;
    static final int ECG_REQ = 20 * 48;
    static final int MAX_MULTIPLIER = 4;

    private final Catalogue cat;
    private final Accounts accounts;

    Missions(Catalogue cat, Accounts accounts) {
        this.cat = cat;
        this.accounts = accounts;
    }

    // ---- one user, one mission ------------------------------------------------------------

    /** {band minutes, ECG minutes, questionnaires}; required ones only unless it is the extra task. */
    int[] progress(User u, int mission) {
        int band = 0, ecg = 0, quest = 0;
        for (JsonObject r : u.sync.all(SyncStore.Category.HWWEAR_INDEX)) {
            if (Json.integer(r, "task_id", -1) == mission) band = Math.max(band, Json.integer(r, "wear_time", 0));
        }
        for (JsonObject r : u.sync.all(SyncStore.Category.TASK_ECG_INDEX)) {
            if (Json.integer(r, "task_id", -1) == mission) ecg += Json.integer(r, "record_time", 0);
        }
        boolean extra = mission >= Catalogue.PERIOD_COUNT;
        for (JsonObject r : u.sync.all(SyncStore.Category.QUESTIONNAIRE)) {
            if (Json.integer(r, "task_id", -1) != mission) continue;
            if (extra || Json.integer(Json.obj(r, "attribute"), "required_type", 0) == 1) quest++;
        }
        return new int[]{band, ecg, quest};
    }

    int requirementsMet(User u, int mission) {
        int[] p = progress(u, mission);
        return (p[0] >= BAND_REQ ? 1 : 0) + (p[1] >= ECG_REQ ? 1 : 0) + (p[2] >= 1 ? 1 : 0);
    }

    boolean complete(User u, int mission) {
        return requirementsMet(u, mission) == 3;
    }

    /** 1 plus the run of completed missions just before this one, up to MAX_MULTIPLIER. */
    int multiplier(User u, int mission) {
        int m = 1;
        for (int i = mission - 1; i >= 1 && m < MAX_MULTIPLIER && complete(u, i); i--) m++;
        return m;
    }

    /** 1 point per band hour, per 10 ECG minutes, 50 per questionnaire, 100 × multiplier if complete. */
    int points(User u, int mission) {
        int[] p = progress(u, mission);
        int pts = Math.min(p[0], BAND_REQ) / 60 + Math.min(p[1], ECG_REQ) / 10 + 50 * Math.min(p[2], 1);
        if (complete(u, mission)) pts += 100 * multiplier(u, mission);
        return pts;
    }

    int totalPoints(User u) {
        int sum = 0;
        for (int m = 1; m <= Catalogue.PERIOD_COUNT; m++) sum += points(u, m);
        return sum;
    }

    int completedCount(User u) {
        int n = 0;
        for (int m = 1; m <= Catalogue.LAST_MISSION; m++) if (complete(u, m)) n++;
        return n;
    }

    // ---- lottery --------------------------------------------------------------------------

    /** Chances left for a mission: one per requirement met plus any granted, 0 once drawn. */
    int chances(User u, int mission) {
        if (mission < 1 || mission > Catalogue.LAST_MISSION || u.draws.containsKey(mission)) return 0;
        Integer bonus = u.bonusChances.get(mission);
        return requirementsMet(u, mission) + (bonus == null ? 0 : bonus);
    }

    /** 0 = not drawn yet, 1 = drawn, -1 = no such mission. */
    int lotteryTag(User u, int mission) {
        if (mission < 1 || mission > Catalogue.LAST_MISSION) return -1;
        return u.draws.containsKey(mission) ? 1 : 0;
    }

    JsonObject chanceObject(User u, int mission) {
        JsonObject o = new JsonObject();
        o.addProperty("mission_num", Math.max(0, mission));
        o.addProperty("chances", chances(u, mission));
        o.addProperty("lottery_tag", lotteryTag(u, mission));
        return o;
    }

    // ---- everyone -------------------------------------------------------------------------

    boolean participant(User u) {
        return u.startedAt > 0 || !u.sync.isEmpty();
    }

    List<User> participants() {
        List<User> out = new ArrayList<User>();
        for (User u : accounts.byId.values()) if (participant(u)) out.add(u);
        return out;
    }

    /** 1 + the number of participants with more total points. */
    int rank(User u) {
        int mine = totalPoints(u), rank = 1;
        for (User o : participants()) if (o != u && totalPoints(o) > mine) rank++;
        return rank;
    }

    int rankInMission(User u, int mission) {
        int mine = points(u, mission), rank = 1;
        for (User o : participants()) if (o != u && points(o, mission) > mine) rank++;
        return rank;
    }

    int finishers(int mission) {
        int n = 0;
        for (User o : accounts.byId.values()) if (complete(o, mission)) n++;
        return n;
    }

    /** Users with band (index 0) or ECG (index 1) data in the mission. */
    int wearing(int mission, int index) {
        int n = 0;
        for (User o : accounts.byId.values()) if (progress(o, mission)[index] > 0) n++;
        return n;
    }

    // ---- achievements ---------------------------------------------------------------------

    static final class Achievement {
        final String id, title, content, titleCn, contentCn;
        final byte[] icon;
        final Predicate<User> condition;

        Achievement(String id, String title, String content, String titleCn, String contentCn, int rgb,
                    Predicate<User> condition) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.titleCn = titleCn;
            this.contentCn = contentCn;
            this.icon = Catalogue.png(new Color(rgb), id);
            this.condition = condition;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("title", title);
            o.addProperty("content", content);
            o.addProperty("title_cn", titleCn);
            o.addProperty("content_cn", contentCn);
            o.addProperty("raw", Base64.getEncoder().encodeToString(icon));
            return o;
        }
    }

    final List<Achievement> achievements = new ArrayList<Achievement>();

    {
        achievements.add(new Achievement("ach_profile", "Known researcher", "You filled in your profile.",
                "研究员登记", "您已填写个人资料。", 0x4a90d9, u -> u.profile != null));
        achievements.add(new Achievement("ach_consent", "Signed up", "You signed the consent form.",
                "签署同意书", "您已签署知情同意书。", 0x417505, u -> u.signatureSvg != null));
        achievements.add(new Achievement("ach_first_ecg", "First heartbeat", "Your first ECG record arrived.",
                "第一次心跳", "收到您的第一条心电记录。", 0xd0021b, u -> !u.sync.all(SyncStore.Category.TASK_ECG_INDEX).isEmpty()));
        achievements.add(new Achievement("ach_first_band", "Band on", "Your first band wear time arrived.",
                "戴上手环", "收到您的第一条手环佩戴记录。", 0xf5a623, u -> !u.sync.all(SyncStore.Category.HWWEAR_INDEX).isEmpty()));
        achievements.add(new Achievement("ach_first_questionnaire", "Thoughtful", "You answered a questionnaire.",
                "认真作答", "您已完成一份问卷。", 0x9013fe, u -> !u.sync.all(SyncStore.Category.QUESTIONNAIRE).isEmpty()));
        achievements.add(new Achievement("ach_first_journal", "Diarist", "You wrote your first journal entry.",
                "日记作者", "您写下了第一条日记。", 0x50e3c2, u -> !u.sync.all(SyncStore.Category.SYMPTOM).isEmpty()));
        achievements.add(new Achievement("ach_mission", "Mission accomplished", "You completed a mission.",
                "任务完成", "您完成了一个任务。", 0x7ed321, u -> completedCount(u) >= 1));
        achievements.add(new Achievement("ach_three_missions", "Veteran", "You completed three missions.",
                "资深研究员", "您完成了三个任务。", 0x8b572a, u -> completedCount(u) >= 3));
        achievements.add(new Achievement("ach_first_draw", "Lucky hand", "You took part in a prize draw.",
                "幸运之手", "您参加了抽奖。", 0xbd10e0, u -> !u.draws.isEmpty()));
    }

    /** Adds the newly met achievements to the user's list, keeping the order they were earned. */
    void updateAchievements(User u) {
        for (Achievement a : achievements) {
            if (!u.achievements.contains(a.id) && a.condition.test(u)) u.achievements.add(a.id);
        }
    }

    Achievement achievement(String id) {
        for (Achievement a : achievements) if (a.id.equals(id)) return a;
        return null;
    }
}
