/*
 * Loads questionnaire metadata from a JSON asset in a locale-specific folder and caches the result
 * per id in a static map guarded by LOCK. The first call for an id reads and parses the asset;
 * later calls return the cached object. A null from a failed read or parse is cached too, so that
 * id is not retried while the process lives.
 */
package com.ralsavik.tcm.util;

import android.content.Context;
import android.util.Log;

import com.ralsavik.tcm.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONObject;

public class QuestionnaireLoader {
    private static final Object LOCK = new Object();
    private static HashMap<String, QuestionnaireInfo> cache = new HashMap<>();

    public static QuestionnaireInfo loadQuestionnaire(Context ctx, String questionnaireId) {
        // Lookup and parsing both run under the lock, so concurrent callers for one id parse it
        // only once, at the cost of serializing different ids.
        synchronized (LOCK) {
            if (cache.containsKey(questionnaireId)) {
                return cache.get(questionnaireId);
            } else {
                QuestionnaireInfo qi = parseQuestionnaire(ctx, questionnaireId);
                cache.put(questionnaireId, qi);
                return qi;
            }
        }
    }

    private static QuestionnaireInfo parseQuestionnaire(Context ctx, String questionnaireId) {
        QuestionnaireInfo qi = new QuestionnaireInfo();

        // Read questionnaire json data from assets.
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            // The folder name comes from the questionnaire_locate string resource, so the device's
            // resource qualifiers choose which set of assets is read.
            String filePath = "questionnaire/data/" +
                    ctx.getString(R.string.questionnaire_locate) +
                    "/" + questionnaireId + ".json";
            Log.d("loadAsset",filePath);
            reader = new BufferedReader(
                    new InputStreamReader(ctx.getAssets().open(filePath), "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so the lines are joined without newlines.
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;

        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException e) {}
            }
        }

        // Parse questionnaire json data to object.
        try {
            String json = sb.toString();
            // Removes the byte order mark, which JSONObject would otherwise meet as an unexpected
            // leading character.
            json = json.replace("\ufeff", "");
            JSONObject jo = new JSONObject(json);
            // The part field is read from the key "part1". A missing key throws JSONException,
            // which makes the whole result null.
            qi.part = jo.getString("part1");
            qi.introduction = jo.getString("introduction");
            qi.requiredTime = jo.getString("requiredTime");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return qi;
    }
}
