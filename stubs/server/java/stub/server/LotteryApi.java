// Part of the server stand-in for the app's backend, which can't be had: the lottery endpoints (shipping address, chances, draws).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ServerApiLottery: shipping address, draw chances and draws. A mission's draw opens one day after
 * it ends and closes when the next one ends; its chances are one per requirement met plus any a
 * test granted, and one draw uses them all. Error codes are the app's (ChanceChecker): 801 no
 * shipping info, 802 no chance (none left, or no draw open), 803 already drawn, 806 account not
 * supported.
 */
final class LotteryApi {
    private final StubServer s;

    LotteryApi(StubServer s) {
        this.s = s;
        s.api("/api/upload_shipping_info", true, this::uploadShipping);
        s.api("/api/check_shipping_info", true, this::checkShipping);
        s.api("/api/check_lottery_chances", true, this::checkChances);
        s.api("/api/new_check_lottery_chances", true, this::newCheckChances);
        s.api("/api/get_next_lottery_date", true, this::nextDate);
        s.api("/api/new_lottery_result", true, this::draw);
        s.api("/api/lottery_history", true, this::history);
    }

    /** {shipping_data: {name, address, phone, wechat_id}}. */
    private Object uploadShipping(Req r) {
        JsonObject data = Json.obj(r.json, "shipping_data");
        if (data == null) return Json.err(400, "shipping_data missing");
        if (isBlank(Json.str(data, "name")) || isBlank(Json.str(data, "address"))) {
            return Json.err(400, "name and address are required");
        }
        r.user.shipping = data.deepCopy();
        return Json.ok();
    }

    /** → name, user_address, phone_number, wechat_ID; 801 if none was given. */
    private Object checkShipping(Req r) {
        JsonObject d = r.user.shipping;
        if (d == null) return Json.err(801, "no shipping information");
        JsonObject o = Json.ok();
        o.addProperty("name", Json.str(d, "name"));
        o.addProperty("user_address", Json.str(d, "address"));
        o.addProperty("phone_number", Json.str(d, "phone"));
        o.addProperty("wechat_ID", Json.str(d, "wechat_id"));
        return o;
    }

    /** {mission_number} → lottery_chances, lottery_tag, lottery_result[] (prize numbers won). */
    private Object checkChances(Req r) {
        if (!r.user.lotterySupported) return Json.err(806, "this account is not supported for lottery");
        int m = Json.integer(r.json, "mission_number", -1);
        JsonObject o = Json.ok();
        o.addProperty("lottery_chances", s.missions.chances(r.user, m));
        o.addProperty("lottery_tag", s.missions.lotteryTag(r.user, m));
        JsonArray won = new JsonArray();
        List<Integer> prizes = r.user.prizesByMission.get(m);
        if (prizes != null) for (int p : prizes) won.add(p);
        o.add("lottery_result", won);
        return o;
    }

    /** → last_mission and cur_mission {mission_num, chances, lottery_tag}. */
    private Object newCheckChances(Req r) {
        if (!r.user.lotterySupported) return Json.err(806, "this account is not supported for lottery");
        int cur = s.catalogue.periodAt(s.now());
        JsonObject o = Json.ok();
        o.add("last_mission", s.missions.chanceObject(r.user, cur - 1));
        o.add("cur_mission", s.missions.chanceObject(r.user, cur));
        return o;
    }

    /** {mission_number} → next_lottery_start, next_lottery_end (unix seconds). */
    private Object nextDate(Req r) {
        int m = Json.integer(r.json, "mission_number", -1);
        if (m < 1 || m > Catalogue.LAST_MISSION) return Json.err(404, "no draw for this mission");
        long[] w = s.catalogue.window(m);
        JsonObject o = Json.ok();
        o.addProperty("next_lottery_start", w[0]);
        o.addProperty("next_lottery_end", w[1]);
        return o;
    }

    /** → draws with every chance of the last mission: gift_info[] won, chances 0, lottery_tag 1. */
    private Object draw(Req r) {
        User u = r.user;
        if (!u.lotterySupported) return Json.err(806, "this account is not supported for lottery");
        long now = s.now();
        int m = s.catalogue.periodAt(now) - 1;
        long[] w = s.catalogue.window(m);
        if (now < w[0] || now >= w[1]) return Json.err(802, "no prize draw is open now");
        if (u.draws.containsKey(m)) return Json.err(803, "already drew for mission " + m);
        int chances = s.missions.chances(u, m);
        if (chances <= 0) return Json.err(802, "no lottery chance left for mission " + m);

        List<JsonObject> won = new ArrayList<JsonObject>();
        List<Integer> prizeNumbers = new ArrayList<Integer>();
        for (int i = 0; i < chances; i++) {
            int p = s.catalogue.drawOne();
            if (p < 0) continue;
            Catalogue.Prize prize = s.catalogue.prizes.get(p);
            JsonObject gift = new JsonObject();
            gift.addProperty("id", "gift_" + (u.gifts.size() + 1));
            gift.addProperty("name", prize.name);
            gift.addProperty("status", prize.physical ? 200 : 100); // not shipped / not redeemed
            gift.addProperty("iconId", prize.iconId);
            gift.addProperty("taskId", m);
            u.gifts.add(gift);
            won.add(gift.deepCopy());
            prizeNumbers.add(p);
        }
        u.draws.put(m, new int[]{chances, won.size()});
        u.prizesByMission.put(m, prizeNumbers);

        JsonObject o = Json.reply(200, won.isEmpty() ? "no prize this time" : "won " + won.size());
        o.add("gift_info", Json.array(won));
        o.addProperty("chances", s.missions.chances(u, m));
        o.addProperty("lottery_tag", s.missions.lotteryTag(u, m));
        return o;
    }

    /** → result[][]: {mission, chances used, gifts won} per draw. */
    private Object history(Req r) {
        JsonArray rows = new JsonArray();
        for (Map.Entry<Integer, int[]> e : r.user.draws.entrySet()) {
            rows.add(Json.ints(e.getKey(), e.getValue()[0], e.getValue()[1]));
        }
        JsonObject o = Json.ok();
        o.add("result", rows);
        return o;
    }

    private static boolean isBlank(String v) {
        return v == null || v.trim().isEmpty();
    }
}
