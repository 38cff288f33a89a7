/*
 * Keeps a list of Achievement entries together with a seen_achieve counter and lastSyncTime. When
 * built from an array of responses, each entry is marked fresh and its base64 icon is decoded to a
 * png file before the entry is added. appendAchievements skips entries whose id is already
 * present, because list membership uses Achievement.equals.
 */
package com.ralsavik.tcmmodule.models.localstore;

import android.content.Context;
import android.util.Base64;

import com.ralsavik.tcmmodule.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class Achievements {

    public static final String FILEEXTENTION = ".png";

    public int seen_achieve;

    public List<Achievement> achievementList;

    public int lastSyncTime;

    public Achievements(){
        achievementList = new ArrayList<>();
    }

    /**
     * Changes the passed entries in place: isFresh becomes true, and raw is cleared once the icon
     * has been handled.
     */
    public Achievements(Context context, Achievement[] achievementResponses) {
        achievementList = new ArrayList<>();
        for (Achievement ach : achievementResponses) {
            ach.isFresh = true;
            ach.saveIconRawToFile(context);
            achievementList.add(ach);
        }
    }

    /**
     * Stores the given list reference as is, so later appends also change the caller's list.
     */
    public Achievements(List<Achievement> achievements){
        achievementList = achievements;
    }

    public void setLastSyncTime(int time){
        lastSyncTime = time;
    }

    public void setSeenAchieve(int val){
        seen_achieve = val;
    }

    public int getCount() {
        if (achievementList != null) {
            return achievementList.size();
        } else {
            return 0;
        }
    }

    /**
     * The duplicate check compares ids only, so an incoming entry with a known id is dropped even
     * when its other fields differ.
     */
    public void appendAchievements(Achievements others){
        for(Achievement a : others.achievementList){
            if (!this.achievementList.contains(a)) {
                this.achievementList.add(a);
            }
        }
    }

    public void setAllIsFresh(boolean isFresh) {
        for (Achievement a : achievementList) {
            a.isFresh = isFresh;
        }
    }

    public void saveIconRawToFile (Context context) {
        for (Achievement ach : achievementList) {
            ach.saveIconRawToFile(context);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Achievement a : achievementList) {
            result.append("\n" + a.toString());
        }
        return result.toString();
    }

    public class Achievement {
        public String id;
        public String title;
        public String content;
        public String title_cn;
        public String content_cn;
        public String iconFileName;

        public boolean isFresh;

        public String raw;

        /**
         * Decodes raw as base64 and writes it as id plus ".png", so id "a1" gives "a1.png".
         * iconFileName is set only when the write reports success, but raw is cleared either way,
         * so a second call does nothing.
         */
        public void saveIconRawToFile (Context context) {
            if (raw != null) {
                if (FileUtils.writeBytes(context, Base64.decode(raw, Base64.DEFAULT), id+FILEEXTENTION)) {
                    iconFileName = id + FILEEXTENTION;
                }

                raw = null;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            else if (!(obj instanceof Achievement))
                return false;
            else
                return this.id.equals(((Achievement) obj).id);
        }

        @Override
        public String toString() {
            return "id:" + this.id
                    + "\ntitle:" + this.title
                    + "\ncontent:" + this.content
                    + "\ntitle_cn:" + this.title_cn
                    + "\ncontent_cn:" + this.content_cn
                    + "\niconFileName:" + this.iconFileName;
        }
    }
}
