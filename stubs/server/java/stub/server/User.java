// Part of the server stand-in for the app's backend, which can't be had: one user's account, profile, records and lottery state.
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Everything the server keeps about one account. JSON pieces are kept as the app sent them. */
final class User {
    final String id;
    String phone;
    /** The password as log-in sends it (the Hasher output); null until one is set. */
    String password;
    long createdAt;
    /** When the user first asked for the mission table (pressed "begin task"); 0 = never. */
    long startedAt;

    JsonObject profile;
    byte[] photo;
    String photoName;
    String photoType;
    String signatureSvg;
    JsonObject deviceInfo;
    JsonObject relaxModel;
    JsonObject tutorial;
    JsonObject unlockFeatures;
    JsonObject hwToken;
    JsonObject shipping;
    String nowWearing = "";
    String unlocked = "";
    String specialUnlocked = "";

    final SyncStore sync = new SyncStore();

    // lottery
    boolean lotterySupported = true;
    /** Extra chances per mission given by a test, on top of the ones earned by the mission. */
    final Map<Integer, Integer> bonusChances = new HashMap<Integer, Integer>();
    /** Missions already drawn for, with {chances used, gifts won}. */
    final Map<Integer, int[]> draws = new TreeMap<Integer, int[]>();
    /** Gifts won, as LotteryOverview.GiftInfo objects {id, name, status, iconId, taskId}. */
    final List<JsonObject> gifts = new ArrayList<JsonObject>();
    /** Prize catalogue indexes won per mission (for check_lottery_chances). */
    final Map<Integer, List<Integer>> prizesByMission = new HashMap<Integer, List<Integer>>();

    /** Achievement ids in the order they were earned (get_achievement pages by this order). */
    final List<String> achievements = new ArrayList<String>();

    User(String id, String phone, long now) {
        this.id = id;
        this.phone = phone;
        this.createdAt = now;
    }
}
