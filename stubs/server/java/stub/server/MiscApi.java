// Part of the server stand-in for the app's backend, which can't be had: the misc endpoints (time, countdown, mission dates, achievements, gifts, news, extra task).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** ServerApiMisc: server time, mission table, achievements, lottery overview, fun facts, news. */
final class MiscApi {
    private final StubServer s;

    MiscApi(StubServer s) {
        this.s = s;
        s.api("/api/cur_time", true, this::curTime);
        s.api("/api/next_start", true, this::nextStart);
        s.api("/api/get_started", true, this::getStarted);
        s.api("/api/get_achievement", true, this::achievements);
        s.api("/api/lottery_overview", true, this::lotteryOverview);
        s.api("/api/get_lotteryoverview", true, this::lotteryIcons);
        s.api("/api/ques_summary", true, this::funFacts);
        s.api("/api/get_news_index", true, this::newsIndex);
        s.api("/api/get_news_article", true, this::newsArticle);
        s.api("/api/get_extra_task", true, this::extraTask);
        s.api("/api/get_extra_progress", true, this::extraProgress);
    }

    /** → cur_time (unix seconds). */
    private Object curTime(Req r) {
        JsonObject o = Json.ok();
        o.addProperty("cur_time", s.now());
        return o;
    }

    /** → countdown: seconds until the first mission starts; negative once it has started. */
    private Object nextStart(Req r) {
        long left = s.catalogue.boundary(0) - s.now();
        JsonObject o = Json.ok();
        o.addProperty("countdown", left == 0 ? -1 : left);
        return o;
    }

    /** → mission_date[] (end date of each period); also records that the user has begun. */
    private Object getStarted(Req r) {
        if (r.user.startedAt == 0) r.user.startedAt = s.now();
        return missionTable(s);
    }

    static JsonObject missionTable(StubServer s) {
        JsonObject o = Json.ok();
        JsonArray dates = new JsonArray();
        for (String d : s.catalogue.missionDates()) dates.add(d);
        o.add("mission_date", dates);
        return o;
    }

    /** {achieve: count held} → the achievements earned after the first `achieve`. */
    private Object achievements(Req r) {
        int held = Math.max(0, Json.integer(r.json, "achieve", 0));
        s.missions.updateAchievements(r.user);
        JsonArray list = new JsonArray();
        List<String> earned = r.user.achievements;
        for (int i = held; i < earned.size(); i++) list.add(s.missions.achievement(earned.get(i)).toJson());
        JsonObject o = Json.ok();
        o.add("achievement", list);
        return o;
    }

    /** → lottery_overview {gift_infos: the gifts the user won, icon_ver}. */
    private Object lotteryOverview(Req r) {
        JsonObject overview = new JsonObject();
        overview.add("gift_infos", Json.array(r.user.gifts));
        overview.addProperty("icon_ver", s.catalogue.iconVersion());
        JsonObject o = Json.ok();
        o.add("lottery_overview", overview);
        return o;
    }

    /** {iconVer: held} → iconVer, icons[] {id, raw} newer than held. */
    private Object lotteryIcons(Req r) {
        int held = Json.integer(r.json, "iconVer", 0);
        JsonArray icons = new JsonArray();
        for (Catalogue.Prize p : s.catalogue.prizes) {
            if (p.iconVer <= held) continue;
            JsonObject icon = new JsonObject();
            icon.addProperty("id", p.iconId);
            icon.addProperty("raw", Base64.getEncoder().encodeToString(p.icon));
            icons.add(icon);
        }
        JsonObject o = Json.ok();
        o.addProperty("iconVer", s.catalogue.iconVersion());
        o.add("icons", icons);
        return o;
    }

    /**
     * {timestamp, lang} → questionnaire_summary[]: for the user's questionnaire with that
     * timestamp (else the latest), how everyone who answered the same questionnaire answered each
     * of its first three questions, next to the user's own answer.
     */
    private Object funFacts(Req r) {
        int ts = Json.integer(r.json, "timestamp", 0);
        boolean cn = Json.integer(r.json, "lang", 0) == 1;
        JsonObject mine = null;
        for (JsonObject q : r.user.sync.all(SyncStore.Category.QUESTIONNAIRE)) {
            if (Json.integer(q, "timestamp", 0) == ts) mine = q;
            else if (ts == 0 && (mine == null || Json.integer(q, "timestamp", 0) > Json.integer(mine, "timestamp", 0))) mine = q;
        }
        if (mine == null) return Json.err(404, "no questionnaire at this timestamp");
        String questId = Json.str(mine, "quest_id");

        // option -> answer -> count, over every user's answers to the same questionnaire
        Map<String, Map<String, Integer>> counts = new LinkedHashMap<String, Map<String, Integer>>();
        for (User u : s.accounts.byId.values()) {
            for (JsonObject q : u.sync.all(SyncStore.Category.QUESTIONNAIRE)) {
                if (questId == null || !questId.equals(Json.str(q, "quest_id"))) continue;
                for (Map.Entry<String, String> a : answers(q).entrySet()) {
                    Map<String, Integer> m = counts.get(a.getKey());
                    if (m == null) counts.put(a.getKey(), m = new LinkedHashMap<String, Integer>());
                    Integer c = m.get(a.getValue());
                    m.put(a.getValue(), c == null ? 1 : c + 1);
                }
            }
        }
        JsonArray summaries = new JsonArray();
        for (Map.Entry<String, String> a : answers(mine).entrySet()) {
            if (summaries.size() == 3) break;
            Map<String, Integer> m = counts.get(a.getKey());
            int total = 0;
            for (int c : m.values()) total += c;
            JsonArray stats = new JsonArray();
            for (Map.Entry<String, Integer> e : m.entrySet()) {
                JsonObject st = new JsonObject();
                st.addProperty("term", e.getKey());
                st.addProperty("percent", e.getValue() * 100 / total);
                stats.add(st);
            }
            JsonObject sum = new JsonObject();
            sum.addProperty("type", 1);
            sum.addProperty("part1", (cn ? "问题 " : "Question ") + a.getKey());
            sum.addProperty("part2", cn ? "大家的回答（" + total + " 人）" : "How everyone answered (" + total + ")");
            sum.add("answers", stats);
            sum.addProperty("myAnswer", a.getValue());
            summaries.add(sum);
        }
        JsonObject o = Json.ok();
        o.add("questionnaire_summary", summaries);
        return o;
    }

    /** QuestionnaireData.answers.answers[] {option, answer} as a map. */
    private static Map<String, String> answers(JsonObject questionnaire) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        JsonArray list = Json.arr(Json.obj(questionnaire, "answers"), "answers");
        if (list == null) return out;
        for (JsonElement e : list) {
            if (!e.isJsonObject()) continue;
            String option = Json.str(e.getAsJsonObject(), "option");
            String answer = Json.str(e.getAsJsonObject(), "answer");
            if (option != null && answer != null) out.put(option, answer);
        }
        return out;
    }

    /** {news_id: newest held, "0" = none} → news_index[] of later news, without the text. */
    private Object newsIndex(Req r) {
        int after = Json.integer(r.json, "news_id", 0);
        JsonArray list = new JsonArray();
        for (Catalogue.NewsItem n : s.catalogue.news) {
            if (n.id > after) list.add(newsJson(n, r.origin(), false));
        }
        JsonObject o = Json.ok();
        o.add("news_index", list);
        return o;
    }

    /** {news_id} → news with the article text, picture and author icon. */
    private Object newsArticle(Req r) {
        Catalogue.NewsItem n = s.catalogue.newsById(Json.integer(r.json, "news_id", -1));
        if (n == null) return Json.err(404, "no such news");
        JsonObject o = Json.ok();
        o.add("news", newsJson(n, r.origin(), true));
        return o;
    }

    private static JsonObject newsJson(Catalogue.NewsItem n, String origin, boolean full) {
        Base64.Encoder b64 = Base64.getEncoder();
        JsonObject article = new JsonObject();
        article.addProperty("title", n.title);
        article.addProperty("title_cn", n.titleCn);
        article.addProperty("pic_id", "news_pic_" + n.id);
        if (full) {
            article.addProperty("content", n.content);
            article.addProperty("content_cn", n.contentCn);
            article.addProperty("pic_raw", b64.encodeToString(n.picture));
        }
        JsonObject author = new JsonObject();
        author.addProperty("id", n.authorId);
        author.addProperty("name", n.authorName);
        author.addProperty("title", n.authorTitle);
        author.addProperty("bio", n.authorBio);
        if (full) author.addProperty("icon_raw", b64.encodeToString(n.authorIcon));
        JsonObject o = new JsonObject();
        o.addProperty("news_id", String.valueOf(n.id));
        // the app reads the date as "EEE, dd MMM yyyy HH:mm:ss z"
        o.addProperty("date", LocalDate.parse(n.date).atStartOfDay(ZoneId.systemDefault()).format(DateTimeFormatter.RFC_1123_DATE_TIME));
        o.addProperty("news_link", origin + "/news.html?id=" + n.id);
        o.add("article", article);
        o.add("author", author);
        o.addProperty("thumbnail_raw", b64.encodeToString(n.thumbnail));
        return o;
    }

    /** → ecg_req, band_req, quest_req of the extra task after the last period. */
    private Object extraTask(Req r) {
        JsonObject o = Json.ok();
        o.addProperty("ecg_req", s.catalogue.extraEcgReq);
        o.addProperty("band_req", s.catalogue.extraBandReq);
        o.addProperty("quest_req", s.catalogue.extraQuestReq);
        return o;
    }

    /** → ecg, band, quest done in the extra task (records with task_id = period count). */
    private Object extraProgress(Req r) {
        int[] p = s.missions.progress(r.user, Catalogue.PERIOD_COUNT);
        JsonObject o = Json.ok();
        o.addProperty("band", p[0]);
        o.addProperty("ecg", p[1]);
        o.addProperty("quest", p[2]);
        return o;
    }
}
