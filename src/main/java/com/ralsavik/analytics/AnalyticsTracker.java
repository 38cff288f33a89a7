/*
 * Sends app analytics to Mixpanel through one static client shared by every method. init must run
 * first, because the other methods call the client and a call made before init throws
 * NullPointerException unless that method catches it. The remaining methods register device
 * details as super properties, set a people profile, or track events named with a "TCM - " prefix
 * and a local timestamp. Only init and identify take the lock.
 */
package com.ralsavik.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {
    /**
     * Monitor held by init and identify while they assign or use the client.
     */
    final private static Object lock = new Object();
    private static MixpanelAPI tracker;

    public static void init(Context context) {
        synchronized (lock) {
            tracker = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
        }
    }

    public static void identify(String userModel) {
        synchronized (lock) {
            tracker.identify(userModel);
        }
    }

    public static void identifyUserProfile(String userId, String phone, JSONObject userProfile) {
        // A null profile skips everything, including identifying the user.
        if (userProfile != null) {
            try{
                String rePhone = phone;
                // Numbers longer than 10 characters that start with '0' lose their first four
                // characters, so an 11-character number keeps its last seven. A null phone throws
                // here, and the catch leaves the profile without $phone and without the name move.
                if(phone.length() > 10 && phone.charAt(0) == '0'){
                    rePhone = phone.substring(4);
                }
                userProfile.put("$phone",rePhone);

                // getString throws when "Name" is absent, and the catch then leaves the profile
                // unchanged apart from $phone; a name that is found is moved to the "$name" key.
                String name = userProfile.getString("Name");
                if(name != null){
                    userProfile.put("$name",name);
                    userProfile.remove("Name");
                }
            }catch( Exception e ){
            }

            // The user is identified before the properties are set, so they attach to this userId.
            tracker.getPeople().identify(userId);
            tracker.getPeople().set(userProfile);
            tracker.getPeople().setPushRegistrationId("YOUR_GCM_SENDER_ID");
        }
    }

    public static void identifyEcg(String id, int ver) {
        try {
            JSONObject ecgObj = new JSONObject();
            ecgObj.put("ecgId", id);
            ecgObj.put("ecgVer", ver);
            tracker.registerSuperProperties(ecgObj);
        } catch (JSONException ex) {
            Log.e("AppLog", "identifyEcg failed", ex);
        }
    }

    public static void identifyBand(String id, String name) {
        try {
            JSONObject bandObj = new JSONObject();
            bandObj.put("bandId", id);
            bandObj.put("bandType", name);
            tracker.registerSuperProperties(bandObj);
        } catch (JSONException ex) {
            Log.e("AppLog", "identifyEcg failed", ex);
        }
    }

    public static void identifyHuaweiDevice(PackageInfo pkInfo, String token) {
        try {
            JSONObject bandObj = new JSONObject();
            if (pkInfo != null) {
                bandObj.put("huawei.bone.version", pkInfo.versionName);
            }
            // A null token throws here; the catch logs it, and no properties are registered,
            // including a version already put.
            if (!token.isEmpty()) {
                bandObj.put("huawei.token", token);
            }
            tracker.registerSuperProperties(bandObj);
        } catch (Exception ex) {
            Log.e("AppLog", "identifyEcg failed", ex);
        }
    }

    public static void trackTcm(String desc) {
        JSONObject obj = new JSONObject();

        // If putting the timestamp fails, the error is printed and the event is still tracked.
        // trackTcmMessage instead skips tracking when its JSON cannot be built.
        try {
            obj.put("local_timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tracker.track("TCM - " + desc, obj);
    }

    public static void trackTcmMessage(String desc, String message) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("local_timestamp", System.currentTimeMillis());
            obj.put("msg", message);
            tracker.track("TCM - " + desc, obj);
        } catch (JSONException ex) {
            Log.e("AppLog", "trace failed", ex);
        }
    }

    public static void flush(){
        try {
            tracker.flush();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
