/*
 * Keeps app settings and per-user state in one private SharedPreferences file, with a string key
 * constant per value and a static getter and setter for each value. Each setter opens the file
 * through the given Context, takes a fresh Editor from getEditor and calls commit on its own, so
 * every setter is one separate write. Each getter supplies a fixed default when its key is absent,
 * and several defaults (-1, "UNKNOWN", "N/A") let callers tell "never set" apart from a real
 * value. Group methods clear related keys in one commit: removePreUserData for user data,
 * depairDeviceData for the paired device, and setToStartUpState for startup and unlock state.
 * setTutorial and setUnlockFeatures copy server response objects into several setters, one commit
 * each, so a failure partway leaves the earlier writes in place.
 */
package com.ralsavik.tcmmodule.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ralsavik.tcmmodule.network.models.RespGetTutorial;
import com.ralsavik.tcmmodule.network.models.UnlockFeatures;

/**
 * Holds only static members and no instance state; the preferences file is the only shared state,
 * so every method reads or writes the same store.
 */
public class SharePreference {
	/**
	 * Name of the preferences file that every method opens; changing it makes all previously
	 * stored values unreachable, because no method reads any other file.
	 */
	public static final String SHAREPREFERENCE_NAME = "com.ralsavik.tcm";

	/**
	 * The string values of these constants are the keys actually stored on disk, so renaming a
	 * constant is harmless, but changing its string makes existing stored values read back as
	 * their defaults.
	 */
	public static final String SPREF_PASSWORDSET_TAG = "PasswordSet";
	public static final String SPREF_USERNAME_TAG = "UserName";
	public static final String SPREF_AVATAR_TAG  = "Avatar";
	public static final String SPREF_BLE_MAC_TAG  = "MAC";
	public static final String SPREF_DEVICENAME_TAG  = "DeviceName";
	public static final String SPREF_DEVICEID_TAG  = "DeviceID";
	public static final String SPREF_DEVICEVER_TAG  = "DeviceVer";
	public static final String SPREF_BAND_MAC_TAG = "BandMac";
	public static final String SPREF_LATEST_FWVER_TAG = "LatestFwVer";
	public static final String SPREF_LAST_SYNCTIME_TAG = "LastSync";
	public static final String SPREF_LAST_SYNCSTATE_TAG = "SyncSate";
	public static final String SPREF_LAST_HWSLEEPRR_QUERYTIME = "LastHwRrTime";
	public static final String SPREF_ACC_LASTSTARTTIME_TAG = "AccStartTime";
	public static final String SPREF_ACC_LASTRECTIME_TAG = "AccRecTime";
	public static final String SPREF_AGREEMENT_TAG  = "Agreement";
	public static final String SPREF_CELLULAR_USAGE_TAG = "CellularUsage";
	public static final String SPREF_ECG_LASTSTARTTIME_TAG = "EcgStartTime";
	public static final String SPREF_ECG_LASTRECTIME_TAG = "EcgRecTime";
	public static final String SPREF_ECG_LASTWEARDATE_TAG = "EcgWearDate";
	public static final String SPREF_NEW_APK_TAG = "NewApk";
	public static final String SPREF_KIT_MODE = "KitMode";
	public static final String SPREF_KIT_COMPLETE = "KitComplete";
	public static final String SPREF_KNOWN_LEVEL = "KnownLevel";
	public static final String SPREF_ABNORMAL_KILLED = "AbKilled";
	public static final String SPREF_MANUAL_SLEEPEND = "ManualSleepEnd";
	public static final String SPREF_UPLOAD_TEMPRI = "UploadTempRi";
	public static final String SPREF_UPLOAD_TEMPSLEEP = "UploadTempSlp";
	public static final String SPREF_RIVIEW_LEVEL = "RiViewLevel";
	public static final String SPREF_RIVIEW_UNLOCK = "RiViewUnlock";
	public static final String SPREF_SLEEPVIEW_LEVEL = "SlpViewLevel";
	public static final String SPREF_SLEEPVIEW_UNLOCK = "SlpViewUnlock";
	public static final String SPREF_UNLOCK_REPORT = "UnlockReport";
	public static final String SPREF_ECG_ENABLED = "EcgEnabled";
	public static final String SPREF_LOTTERY_NOTIFICATION = "lottery";
	public static final String SPREF_LOTTERY_SUPPORTED = "lotterySupport";
	public static final String SPREF_USER_POINTS = "USER_POINTS";
	/**
	 * No method reads these three tutorial keys by name; they are reachable through the key
	 * parameter of getPointTutorial and setPointTutorial, and removePreUserData clears them.
	 */
	public static final String SPREF_ECG_POINT_TUTORIAL = "ECG_POINT_TUTORIAL";
	public static final String SPREF_BAND_POINT_TUTORIAL = "BAND_POINT_TUTORIAL";
	public static final String SPREF_QUESTIONNAIRE_POINT_TUTORIAL = "QUESTIONNAIRE_POINT_TUTORIAL";
	/**
	 * This key is stored as a long through getNewTaskStartTime and setNewTaskStartTime, unlike the
	 * int times elsewhere in this class.
	 */
	public static final String SPREF_NEW_TASK_START_TIME = "SPREF_NEW_TASK_START_TIME";
	public static final String SPREF_TASK_FINISH_STATE = "SPREF_TASK_FINISH_STATE";


	
	/**
	 * Second group of keys: login state and user id, RR read time, real-time record bookkeeping
	 * and the four page startup flags; removePreUserData clears the RR time and record keys, and
	 * setToStartUpState clears the startup flags.
	 */
	public static final String SPREF_LOGIN_STATE_TAG = "Login";
	public static final String SPREF_CURRENT_USERID_TAG = "UserID";
	public static final String SPREF_READRRTIME_TAG = "ReadRrTime";
	public static final String SPREF_RTRECORD_STARTTIME_TAG = "RtRecStartTime";
	public static final String SPREF_RTRECORD_STARTINDEX_TAG = "RtRecStart";
	public static final String SPREF_RTRECORD_ENDINDEX_TAG = "RtRecEnd";
	public static final String SPREF_JOURNAL_STARTUP = "JOURNAL_STARTUP";
	public static final String SPREF_STATS_STARTUP = "STATS_STARTUP";
	public static final String SPREF_TCM_STARTUP = "TCM_STARTUP";
	public static final String SPREF_TASK_STARTUP = "TASK_STARTUP";

	/**
	 * Tests only that a user id key is present, not its value, so a stored empty id still counts;
	 * no method here removes that key, so the result stays true after setLoginState(false) or
	 * removePreUserData.
	 */
	public static boolean isExist(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.contains(SPREF_CURRENT_USERID_TAG);
	}
	
	/**
	 * Returns a new Editor each call; its changes reach storage only when the caller commits,
	 * which every setter here does, and the boolean that commit returns is discarded throughout.
	 */
	private static Editor getEditor(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);		
		return spreferences.edit();
	}
	
	public static void setLoginState(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_LOGIN_STATE_TAG, stat);
		editor.commit();	
	}
	
	/**
	 * Reads false when no login state has been stored, for example on a first run.
	 */
	public static boolean getLoginState(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_LOGIN_STATE_TAG, false);
	}
	
	public static void setPasswordSet(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_PASSWORDSET_TAG, stat);
		editor.commit();	
	}
	
	public static boolean getPasswordSet(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_PASSWORDSET_TAG, false);
	}
			
	/**
	 * Writes the login flag as true and the user id in a single commit, so the two values are
	 * always stored together; logging out with setLoginState(false) leaves the id in place.
	 */
	public static void setCurrentUser(Context context, String value) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_LOGIN_STATE_TAG, true);
		editor.putString(SPREF_CURRENT_USERID_TAG, value);
		editor.commit();		
	}
	
	/**
	 * Returns an empty string when no id has been stored; use isExist to tell a missing key from a
	 * stored empty id.
	 */
	public static String getCurrentUser(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getString(SPREF_CURRENT_USERID_TAG, "");
	}
	
	/**
	 * After this commit the four startup getters read false, getRiViewUnlock and
	 * getSleepViewUnlock read 0 and getUnlockReport reads -1; the RiView and SleepView levels are
	 * kept.
	 */
	public static void setToStartUpState(Context context) {
		Editor editor = getEditor(context);
		editor.remove(SPREF_STATS_STARTUP);
		editor.remove(SPREF_TASK_STARTUP);
		editor.remove(SPREF_TCM_STARTUP);
		editor.remove(SPREF_JOURNAL_STARTUP);		
		editor.remove(SPREF_RIVIEW_UNLOCK);
		editor.remove(SPREF_SLEEPVIEW_UNLOCK);
		editor.remove(SPREF_UNLOCK_REPORT);
		editor.commit();
	}

	/**
	 * Clears user-scoped keys in one commit, but keeps login state, user id, cellular usage,
	 * firmware and APK versions, ECG enabled, lottery supported, abnormal-killed, manual sleep
	 * end, the startup flags and the RiView and SleepView unlock values; any new per-user key must
	 * be added here to be cleared on user change.
	 */
	public static void removePreUserData(Context context) {
		Editor editor = getEditor(context);
		editor.remove(SPREF_USERNAME_TAG);
		editor.remove(SPREF_PASSWORDSET_TAG);
		editor.remove(SPREF_AVATAR_TAG);
		editor.remove(SPREF_AGREEMENT_TAG);
		editor.remove(SPREF_LAST_SYNCTIME_TAG);
		editor.remove(SPREF_LAST_SYNCSTATE_TAG);
		editor.remove(SPREF_BLE_MAC_TAG);
		editor.remove(SPREF_DEVICENAME_TAG);
		editor.remove(SPREF_DEVICEID_TAG);
		editor.remove(SPREF_DEVICEVER_TAG);
		editor.remove(SPREF_BAND_MAC_TAG);
		editor.remove(SPREF_READRRTIME_TAG);
		editor.remove(SPREF_RTRECORD_STARTTIME_TAG);
		editor.remove(SPREF_RTRECORD_STARTINDEX_TAG);
		editor.remove(SPREF_RTRECORD_ENDINDEX_TAG);
		editor.remove(SPREF_ECG_LASTSTARTTIME_TAG);
		editor.remove(SPREF_ECG_LASTRECTIME_TAG);
		editor.remove(SPREF_ECG_LASTWEARDATE_TAG);
		editor.remove(SPREF_ACC_LASTSTARTTIME_TAG);
		editor.remove(SPREF_ACC_LASTRECTIME_TAG);
		editor.remove(SPREF_KIT_MODE);
		editor.remove(SPREF_KIT_COMPLETE);
		editor.remove(SPREF_KNOWN_LEVEL);
		editor.remove(SPREF_UPLOAD_TEMPRI);
		editor.remove(SPREF_UPLOAD_TEMPSLEEP);
		editor.remove(SPREF_LAST_HWSLEEPRR_QUERYTIME);
		editor.remove(SPREF_UNLOCK_REPORT);
		editor.remove(SPREF_RIVIEW_LEVEL);
		editor.remove(SPREF_SLEEPVIEW_LEVEL);
		editor.remove(SPREF_LOTTERY_NOTIFICATION);
		editor.remove(SPREF_USER_POINTS);
		editor.remove(SPREF_ECG_POINT_TUTORIAL);
		editor.remove(SPREF_BAND_POINT_TUTORIAL);
		editor.remove(SPREF_QUESTIONNAIRE_POINT_TUTORIAL);
		editor.remove(SPREF_NEW_TASK_START_TIME);
		editor.remove(SPREF_TASK_FINISH_STATE);
		
		editor.commit();
	}

	/**
	 * The device name is overwritten with "N/A" rather than removed, so getDeviceName returns
	 * "N/A" afterwards instead of ""; getDeviceID then returns "UNKNOWN" and getDeviceVer returns
	 * 0, while the band MAC, firmware version and ECG and ACC times are kept.
	 */
	public static void depairDeviceData(Context context) {
		Editor editor = getEditor(context);
		editor.putString(SPREF_DEVICENAME_TAG, "N/A");
		editor.remove(SPREF_BLE_MAC_TAG);
		editor.remove(SPREF_DEVICEID_TAG);
		editor.remove(SPREF_DEVICEVER_TAG);
		editor.remove(SPREF_RTRECORD_STARTTIME_TAG);
		editor.remove(SPREF_RTRECORD_STARTINDEX_TAG);
		editor.remove(SPREF_RTRECORD_ENDINDEX_TAG);
		editor.commit();
	}
	
	public static void setUserName(Context context, String value) {
		Editor editor = getEditor(context);
		editor.putString(SPREF_USERNAME_TAG, value);
		editor.commit();
	}
	
	public static String getUserName(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getString(SPREF_USERNAME_TAG, "");
	}
	
	public static void setAvatar(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_AVATAR_TAG, value);
		editor.commit();
	}
	
	/**
	 * Returns 1 when no avatar has been stored or after removePreUserData.
	 */
	public static int getAvatar(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_AVATAR_TAG, 1);
	}
	
	public static void setAgreementStatus(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_AGREEMENT_TAG, value);
		editor.commit();
	}
	
	/**
	 * The -1 default separates "never answered" from any stored status, including 0.
	 */
	public static int getAgreementStatus(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_AGREEMENT_TAG, -1);
	}

	public static void setCellularUsage(Context context, boolean value) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_CELLULAR_USAGE_TAG, value);
		editor.commit();		
	}
	
	public static boolean getCellularUsage(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_CELLULAR_USAGE_TAG, false);
	}
	
	public static void setLastSyncTime(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_LAST_SYNCTIME_TAG, value);
		editor.commit();		
	}	

	/**
	 * Returns 0 when no sync time has been stored; the value is an int, and removePreUserData
	 * clears it together with the sync state.
	 */
	public static int getLastSyncTime(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_LAST_SYNCTIME_TAG, 0);
	}
	
	public static void setLastSyncState(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_LAST_SYNCSTATE_TAG, value);
		editor.commit();		
	}

	public static int getLastSyncState(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_LAST_SYNCSTATE_TAG, 0);
	}

	/**
	 * Writes MAC, name and id in one commit; the two-argument overload below leaves any stored id
	 * unchanged.
	 */
	public static void setBleDevice(Context context, String mac, String name, String id) {
		Editor editor = getEditor(context);
		editor.putString(SPREF_BLE_MAC_TAG, mac);
		editor.putString(SPREF_DEVICENAME_TAG, name);
		editor.putString(SPREF_DEVICEID_TAG, id);
		editor.commit();
	}
	
	public static void setBleDevice(Context context, String mac, String name) {
		Editor editor = getEditor(context);
		editor.putString(SPREF_BLE_MAC_TAG, mac);
		editor.putString(SPREF_DEVICENAME_TAG, name);
		editor.commit();
	}

	public static void setMac(Context context, String mac) {
		Editor editor = getEditor(context);
		editor.putString(SPREF_BLE_MAC_TAG, mac);
		editor.commit();
	}
	
	/**
	 * Returns "" when no MAC is stored, which is also the case after removeMac, depairDeviceData
	 * or removePreUserData.
	 */
	public static String getMac(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getString(SPREF_BLE_MAC_TAG, "");
	}
	
	public static void removeMac(Context context) {
		Editor editor = getEditor(context);
		editor.remove(SPREF_BLE_MAC_TAG);
		editor.commit();
	}

	public static void setDeviceName(Context context, String name) {
		Editor editor = getEditor(context);		
		editor.putString(SPREF_DEVICENAME_TAG, name);
		editor.commit();
	}
	
	/**
	 * Returns "" if no name was ever stored or after removeDeviceName, but "N/A" after
	 * depairDeviceData.
	 */
	public static String getDeviceName(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getString(SPREF_DEVICENAME_TAG, "");
	}
	
	public static void removeDeviceName(Context context) {
		Editor editor = getEditor(context);
		editor.remove(SPREF_DEVICENAME_TAG);
		editor.commit();
	}
	
	public static void setDeviceID(Context context, String id) {
		Editor editor = getEditor(context);		
		editor.putString(SPREF_DEVICEID_TAG, id);
		editor.commit();
	}
	
	/**
	 * Returns "UNKNOWN" when no id is stored, unlike the other string getters, which return "".
	 */
	public static String getDeviceID(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getString(SPREF_DEVICEID_TAG, "UNKNOWN");
	}
	
	public static void removeDeviceID(Context context) {
		Editor editor = getEditor(context);
		editor.remove(SPREF_DEVICEID_TAG);
		editor.commit();
	}
	
	public static void setDeviceVer(Context context, int ver) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_DEVICEVER_TAG, ver);
		editor.commit();
	}

	public static int getDeviceVer(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_DEVICEVER_TAG, 0);
	}
	
	/**
	 * Stored under its own key, separate from the BLE MAC; removeMac and depairDeviceData leave it
	 * untouched, and only removePreUserData clears it.
	 */
	public static String getBandMac(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getString(SPREF_BAND_MAC_TAG, "");
	}
	
	public static void setBandMac(Context context, String mac) {
		Editor editor = getEditor(context);
		editor.putString(SPREF_BAND_MAC_TAG, mac);
		editor.commit();
	}
	
	public static void setReadRrTime(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_READRRTIME_TAG, value);
		editor.commit();		
	}
	
	public static int getReadRrTime(Context context) {		
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_READRRTIME_TAG, 0);
	}	
	
	/**
	 * Writes explicit zeros instead of removing the keys, which reads back the same as an absent
	 * key because both index getters default to 0; the record start time is not reset.
	 */
	public static void resetRtRecIndex(Context context) {
		Editor editor = getEditor(context);		
		editor.putInt(SPREF_RTRECORD_STARTINDEX_TAG, 0);
		editor.putInt(SPREF_RTRECORD_ENDINDEX_TAG, 0);
		editor.commit();		
	}
	
	/**
	 * Compares against the stored index and writes only on a change, returning whether it wrote.
	 * Example: stored 5, value 5 gives false and no write; value 7 stores 7 and gives true. With
	 * nothing stored, value 0 gives false, because the getter's default is 0. The read and the
	 * write are separate steps, so two concurrent callers can both see a change.
	 */
	public static boolean setRtRecStartIndex(Context context, int value) {
		if(getRtRecStartIndex(context) != value) {
			Editor editor = getEditor(context);		
			editor.putInt(SPREF_RTRECORD_STARTINDEX_TAG, value);
			editor.commit();
			return true;
		}
		else {
			return false;
		}
	}
	
	public static int getRtRecStartIndex(Context context) {		
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_RTRECORD_STARTINDEX_TAG, 0);
	}	
	
	/**
	 * Unlike the start index, this always writes and returns nothing.
	 */
	public static void setRtRecEndIndex(Context context, int value) {
		Editor editor = getEditor(context);		
		editor.putInt(SPREF_RTRECORD_ENDINDEX_TAG, value);
		editor.commit();	
	}
	
	public static int getRtRecEndIndex(Context context) {		
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_RTRECORD_ENDINDEX_TAG, 0);
	}
	
	public static void setLastEcgStartTime(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_ECG_LASTSTARTTIME_TAG, value);
		editor.commit();		
	}

	/**
	 * Same compare-then-write pattern as setRtRecStartIndex: true only when the stored start time
	 * differs from value, and 0 on an absent key returns false without writing.
	 */
	public static boolean setRtRecStartTime(Context context, int value) {
		if(getRtRecStartTime(context) != value) {
			Editor editor = getEditor(context);
			editor.putInt(SPREF_RTRECORD_STARTTIME_TAG, value);
			editor.commit();
			return true;
		}
		else {
			return false;
		}
	}

	public static int getRtRecStartTime(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_RTRECORD_STARTTIME_TAG, 0);
	}

	public static int getLastEcgStartTime(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_ECG_LASTSTARTTIME_TAG, 0);
	}
	
	public static void setLastEcgRecTime(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_ECG_LASTRECTIME_TAG, value);
		editor.commit();		
	}
	
	public static int getLastEcgRecTime(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_ECG_LASTRECTIME_TAG, 0);
	}
	
	/**
	 * The wear date is kept as a string, not an int time like the neighbouring ECG values; the
	 * getter returns "" when none is stored.
	 */
	public static void setLastEcgWearDate(Context context, String value) {
		Editor editor = getEditor(context);
		editor.putString(SPREF_ECG_LASTWEARDATE_TAG, value);
		editor.commit();		
	}

	public static String getLastEcgWearDate(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getString(SPREF_ECG_LASTWEARDATE_TAG, "");
	}
	
	public static void setLastAccStartTime(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_ACC_LASTSTARTTIME_TAG, value);
		editor.commit();		
	}
	
	public static int getLastAccStartTime(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_ACC_LASTSTARTTIME_TAG, 0);
	}
	
	public static void setLastAccRecTime(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_ACC_LASTRECTIME_TAG, value);
		editor.commit();		
	}
	
	public static int getLastAccRecTime(Context context) {		
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_ACC_LASTRECTIME_TAG, 0);
	}
	
	public static void setLatestFwVer(Context context, int value) {
		Editor editor = getEditor(context);		
		editor.putInt(SPREF_LATEST_FWVER_TAG, value);
		editor.commit();		
	}
	
	/**
	 * When no version has been stored, 158 is returned instead of 0.
	 */
	public static int getLatestFwVer(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_LATEST_FWVER_TAG, 158);
	}
	
	public static void setNewApkVer(Context context, int value) {
		Editor editor = getEditor(context);		
		editor.putInt(SPREF_NEW_APK_TAG, value);
		editor.commit();		
	}
	
	/**
	 * Returns 0 when no APK version has been stored; removePreUserData does not clear this key.
	 */
	public static int getNewApkVer(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_NEW_APK_TAG, 0);
	}
	
	public static void setKitMode(Context context, int value) {
		Editor editor = getEditor(context);
		// the given value is ignored; kit mode is always stored as 3
		editor.putInt(SPREF_KIT_MODE, 3);
		editor.commit();		
	}
	
	/**
	 * The default of 3 equals the value setKitMode writes, so an absent key and a key written by
	 * setKitMode read the same.
	 */
	public static int getKitMode(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_KIT_MODE, 3);
	}
	
	/**
	 * Only -1 is mapped to 0 before storing; every other value, including other negatives, is
	 * stored as is. Example: -1 stores 0, 2 stores 2, -2 stores -2.
	 */
	public static void setKitComplete(Context context, int value) {
		if(value == -1)
			value = 0;
		
		Editor editor = getEditor(context);
		editor.putInt(SPREF_KIT_COMPLETE, value);
		editor.commit();		
	}
	
	/**
	 * Also maps a stored -1 to 0, and the default is 0, so this getter never returns -1.
	 */
	public static int getKitComplete(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		int stat =  spreferences.getInt(SPREF_KIT_COMPLETE, 0);
		if(stat == -1)
			return 0;
		else
			return stat;
	}

	/**
	 * tutorial.kit goes through setKitComplete, so -1 becomes 0; each page field sets its startup
	 * flag true only when greater than 0, so 0 or a negative sets false. Example: page_tcm 2 gives
	 * true, page_tcm 0 gives false. Each of the five setters commits separately.
	 */
	public static void setTutorial(Context context, RespGetTutorial tutorial) {
		setKitComplete(context, tutorial.kit);
		setStatsStartup(context, tutorial.page_status > 0 ? true : false);
		setTaskStartup(context, tutorial.page_mission > 0 ? true : false);
		setTcmStartup(context, tutorial.page_tcm > 0 ? true : false);
		setJournalStartup(context, tutorial.page_journal > 0 ? true : false);		
	}

	/**
	 * The three int fields are stored as given, each with its own commit; setToStartUpState
	 * removes exactly these three keys again.
	 */
	public static void setUnlockFeatures(Context context, UnlockFeatures feature) {
		setUnlockReport(context, feature.report_unlocked);
		setRiViewUnlock(context, feature.ri_unlocked);
		setSleepViewUnlock(context, feature.sleep_unlocked);
	}
	
	public static void setLastKnownLevel(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_KNOWN_LEVEL, value);
		editor.commit();		
	}
	
	/**
	 * Returns 0 when no level is stored; removePreUserData clears it.
	 */
	public static int getLastKnownLevel(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_KNOWN_LEVEL, 0);
	}
	
	/**
	 * The four startup flags below share one pattern: they are written by setTutorial or directly,
	 * read false when absent, and removed by setToStartUpState.
	 */
	public static void setStatsStartup(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_STATS_STARTUP, stat);
		editor.commit();	
	}
	
	public static boolean getStatsStartup(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_STATS_STARTUP, false);
	}
	
	public static void setTaskStartup(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_TASK_STARTUP, stat);
		editor.commit();	
	}
	
	public static boolean getTaskStartup(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_TASK_STARTUP, false);
	}
	
	public static void setTcmStartup(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_TCM_STARTUP, stat);
		editor.commit();	
	}
	
	public static boolean getTcmStartup(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_TCM_STARTUP, false);
	}
	
	public static void setJournalStartup(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_JOURNAL_STARTUP, stat);
		editor.commit();	
	}
	
	public static boolean getJournalStartup(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_JOURNAL_STARTUP, false);
	}
	
	/**
	 * The key exists after any call: with an absent key and true, the getter's default 0 is
	 * written back, so 0 becomes a stored value.
	 */
	public static void setAbnormalKilled(Context context, boolean stat) {
		Editor editor = getEditor(context);
		// true keeps the stored value, false clears it
		if(stat==true)
			editor.putInt(SPREF_ABNORMAL_KILLED, getAbnormalKilled(context));
		else
			editor.putInt(SPREF_ABNORMAL_KILLED, 0);
		editor.commit();
	}
	
	/**
	 * Within this class only 0 or the already stored value is ever written to this key; the getter
	 * returns 0 when the key is absent.
	 */
	public static int getAbnormalKilled(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_ABNORMAL_KILLED, 0);
	}
	
	public static void setManualSleepEnd(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_MANUAL_SLEEPEND, value);
		editor.commit();		
	}
	
	/**
	 * Returns 0 when nothing is stored; removePreUserData does not clear this key.
	 */
	public static int getManualSleepEnd(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_MANUAL_SLEEPEND, 0);
	}
	
	/**
	 * The two temporary upload flags read false when absent and are both cleared by
	 * removePreUserData.
	 */
	public static void setUploadTempRi(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_UPLOAD_TEMPRI, stat);
		editor.commit();	
	}
	
	public static boolean getUploadTempRi(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_UPLOAD_TEMPRI, false);
	}
	
	public static void setUploadTempSleep(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_UPLOAD_TEMPSLEEP, stat);
		editor.commit();	
	}
	
	public static boolean getUploadTempSleep(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_UPLOAD_TEMPSLEEP, false);
	}
	
	public static void setLastQueryHwRrTime(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_LAST_HWSLEEPRR_QUERYTIME, value);
		editor.commit();		
	}
	
	/**
	 * Returns 0 when no query time is stored; removePreUserData clears it.
	 */
	public static int getLastQueryHwRrTime(Context context) {		
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_LAST_HWSLEEPRR_QUERYTIME, 0);
	}
	
	public static void setRiViewLevel(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_RIVIEW_LEVEL, value);
		editor.commit();		
	}
	
	/**
	 * The level keys default to 0 and are cleared by removePreUserData but kept by
	 * setToStartUpState.
	 */
	public static int getRiViewLevel(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_RIVIEW_LEVEL, 0);
	}
	
	/**
	 * Written by setUnlockFeatures from ri_unlocked; reads 0 when absent, for example after
	 * setToStartUpState.
	 */
	public static void setRiViewUnlock(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_RIVIEW_UNLOCK, value);
		editor.commit();		
	}
	
	public static int getRiViewUnlock(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_RIVIEW_UNLOCK, 0);
	}
	
	public static void setSleepViewLevel(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_SLEEPVIEW_LEVEL, value);
		editor.commit();		
	}
	
	public static int getSleepViewLevel(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_SLEEPVIEW_LEVEL, 0);
	}
	
	public static void setSleepViewUnlock(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_SLEEPVIEW_UNLOCK, value);
		editor.commit();		
	}
	
	public static int getSleepViewUnlock(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_SLEEPVIEW_UNLOCK, 0);
	}
	
	public static void setUnlockReport(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_UNLOCK_REPORT, value);
		editor.commit();		
	}
	
	/**
	 * Defaults to -1, unlike the RiView and SleepView unlock getters, which default to 0, so an
	 * absent report flag can be told apart from a stored 0.
	 */
	public static int getUnlockReport(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_UNLOCK_REPORT, -1);
	}
	
	public static void setEcgEnabled(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_ECG_ENABLED, stat);
		editor.commit();	
	}
	
	/**
	 * Reads false when absent; removePreUserData keeps this flag across a user change.
	 */
	public static boolean getEcgEnabled(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_ECG_ENABLED, false);
	}
	
	public static void setLotteryNotification(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_LOTTERY_NOTIFICATION, stat);
		editor.commit();	
	}
	
	/**
	 * Reads false when absent; removePreUserData clears this flag, but not the supported flag
	 * below.
	 */
	public static boolean getLotteryNotification(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_LOTTERY_NOTIFICATION, false);
	}
	
	public static void setLotterySupported(Context context, boolean stat) {
		Editor editor = getEditor(context);
		editor.putBoolean(SPREF_LOTTERY_SUPPORTED, stat);
		editor.commit();	
	}
	
	/**
	 * The only boolean getter in this class whose default is true, so lottery counts as supported
	 * until false is stored.
	 */
	public static boolean getLotterySupported(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(SPREF_LOTTERY_SUPPORTED, true);
	}
	
	public static void setUserPoints(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_USER_POINTS, value);
		editor.commit();
	}
	
	/**
	 * The -1 default lets callers tell "points not yet known" from a stored balance of 0.
	 */
	public static int getUserPoints(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_USER_POINTS, -1);
	}
	
	/**
	 * Reads any key as a boolean with default false; a key holding a non-boolean value makes
	 * getBoolean throw ClassCastException.
	 */
	public static boolean getPointTutorial(Context context, String key) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getBoolean(key, false);
	}
	
	/**
	 * Writes a boolean under any key, so passing a key that another setter here stores as an int
	 * replaces its type and makes that int getter throw.
	 */
	public static void setPointTutorial(Context context, String key, boolean value) {
		Editor editor = getEditor(context);
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Reading this key through getInt instead of getLong would throw, because it is written only
	 * with putLong; the default is 0.
	 */
	public static long getNewTaskStartTime(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getLong(SPREF_NEW_TASK_START_TIME, 0);
	}
	
	public static void setNewTaskStartTime(Context context, long value) {
		Editor editor = getEditor(context);
		editor.putLong(SPREF_NEW_TASK_START_TIME, value);
		editor.commit();
	}
	
	public static void setTaskFinishState(Context context, int value) {
		Editor editor = getEditor(context);
		editor.putInt(SPREF_TASK_FINISH_STATE, value);
		editor.commit();
	}
	
	/**
	 * Returns 0 when no state is stored; removePreUserData clears it together with the new-task
	 * start time.
	 */
	public static int getTaskFinishState(Context context) {
		SharedPreferences spreferences = context.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
		return spreferences.getInt(SPREF_TASK_FINISH_STATE, 0);
	}
	
}
