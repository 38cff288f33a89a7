/*
 * Plays the questionnaire page's script against the object the app exposes to its web view,
 * reaching its methods by reflection. js is the single entry point: it finds a declared method by
 * name and argument count and invokes it. answerFirstOptions chains those calls in the order the
 * page uses, reading the locale and questionnaire id, loading the JSON and submitting one answer
 * per question.
 */
package com.ralsavik.tcm;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test helper: the questionnaire page's script (index.html), through the page's JavaScript interface. */
public final class QuestionnairePage {
    private QuestionnairePage() {}

    /** Calls a method of the page's JavaScript interface object as the page's script does. */
    public static Object js(Object bridge, String name, Object... args) throws Exception {
        // Only declared methods are searched, and the first match of name and arity wins; with
        // overloads of equal arity, which one is picked depends on reflection order.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Lets the call reach methods that are not public or that belong to a non-public
                // class.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Loads the questions, answers each with its first option and submits, as the page does. */
    public static void answerFirstOptions(Object bridge) throws Exception {
        JSONObject data = new JSONObject((String) js(bridge, "loadJSON",
                "data/" + js(bridge, "getLocate") + "/" + js(bridge, "getQuestionnaireId") + ".json"));
        JSONArray questions = data.getJSONArray("questions");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            // Each answer pairs the question's id, stored under "option", with the first entry of
            // that question's options array.
            answers.put(new JSONObject().put("option", q.getString("id")).put("answer", q.getJSONArray("options").getString(0)));
        }
        js(bridge, "submit", new JSONObject().put("id", data.getString("id")).put("answers", answers).toString());
    }
}
