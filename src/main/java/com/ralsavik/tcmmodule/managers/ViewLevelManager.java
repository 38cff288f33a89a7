/*
 * Keeps two feature ladders, one for the ri view and one for the sleep view, each with an earned
 * level and an unlock state stored in shared preferences. The update methods derive a level from
 * recorded wear and sleep minutes and only ever raise the stored value. The unlock methods advance
 * the unlock state up to the earned level, flag the change and start a background sync. The flag
 * getters turn a level or unlock number into boolean arrays, and the static booleans record that
 * an unlock happened while the process has been running.
 */
package com.ralsavik.tcmmodule.managers;

import android.content.Context;

import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.Logger;

public class ViewLevelManager {

    /**
     * Set true by the unlock methods and never cleared here.
     */
    public static boolean riViewUnlocked;
    public static boolean riViewMaxed;
    public static boolean sleepUnlocked;

    public static void updateRiViewLevel(Context context) {
        int currRiLevel = SharePreference.getRiViewLevel(context);
        // computeRiViewLevel returns at most 2, and level 3 is set by tryUnlockRiViewMax.
        // Recomputing stops once 3 is stored, and a lower result never replaces a higher one.
        if (currRiLevel < 3) {
            int newRiLevel = computeRiViewLevel(context);
            if (newRiLevel > currRiLevel) {
                SharePreference.setRiViewLevel(context, newRiLevel);
            }
        }
    }

    private static int computeRiViewLevel(Context context) {
        // Sleep minutes are taken off the recorded total. Example: 600 minutes gives 1, 1000 gives
        // 2, and exactly 480 gives 0.
        int totalWearTime = ProviderQueries.getSumRecordTime(context) - ProviderQueries.getTotalSleepMinutes(context);
        Logger.logDebug("dayWearTime:" + totalWearTime);
        if (totalWearTime > 60 * 16) {
            return 2;
        } else if (totalWearTime > 60 * 8) {
            return 1;
        } else {
            return 0;
        }
    }

    public static void updateSleepViewLevel(Context context) {
        int currSleepLevel = SharePreference.getSleepViewLevel(context);
        // Same rule as the ri update: recomputing stops at 3 and the level is only raised.
        if (currSleepLevel < 3) {
            int newSleepLevel = computeSleepViewLevel(context);
            if (newSleepLevel > currSleepLevel) {
                SharePreference.setSleepViewLevel(context, newSleepLevel);
            }
        }
    }

    private static int computeSleepViewLevel(Context context) {
        int sumSleep = ProviderQueries.getSleepRecordCount(context);
        // The total from getTotalSleepMinutes, not an average.
        int totalSleepMin = ProviderQueries.getTotalSleepMinutes(context);

        // With one to three sleep records, the level follows total minutes: above 1200 is 3, above
        // 900 is 2 and above 600 is 1. Four or more records give at least 2. No records gives -1,
        // which never beats a stored level of 0 or more.
        if (sumSleep >= 1 && sumSleep < 4) {
            if (totalSleepMin > 60 * 20) {
                return 3;
            } else if (totalSleepMin > 60 * 15) {
                return 2;
            } else if (totalSleepMin > 60 * 10) {
                return 1;
            } else {
                return 0;
            }
        } else if (sumSleep >= 4) {
            if (totalSleepMin > 60 * 20) {
                return 3;
            }
            return 2;
        } else {
            return -1;
        }
    }

    public static boolean unlockRiView(Context context) {
        int currRiLevel = getRiViewLevel(context);
        int currRiUnlockState = getRiViewUnlock(context);
        // Each call moves the unlock state up by one, and only while it stays at or below the
        // earned level. Example: level 2 with state 1 unlocks to 2, and a second call then returns
        // false.
        if (currRiUnlockState + 1 <= currRiLevel) {
            SharePreference.setRiViewUnlock(context, currRiUnlockState + 1);
            AccountHelper.setUnlockFeaturesChanged(context, true);
            triggerSync(context);

            riViewUnlocked = true;
            return true;
        }
        return false;
    }

    public static boolean tryUnlockRiViewMax(Context context) {
        int sleepViewLevel = getSleepViewLevel(context);
        int currRiUnlockState = getRiViewUnlock(context);
        // Needs a sleep level of 2 or more and the ri unlock state already at 2, and then both the
        // ri level and the ri unlock jump to 3. Otherwise it tries a normal one-step unlock.
        if (sleepViewLevel >= 2 && currRiUnlockState == 2) {
            SharePreference.setRiViewLevel(context, 3);
            SharePreference.setRiViewUnlock(context, 3);
            AccountHelper.setUnlockFeaturesChanged(context, true);
            triggerSync(context);

            riViewMaxed = true;
            return true;
        }
        return unlockRiView(context);
    }

    public static boolean unlockSleepView(Context context) {
        int currSleepLevel = getSleepViewLevel(context);
        int currSleepUnlockState = getSleepViewUnlock(context);
        if (currSleepUnlockState + 1 <= currSleepLevel) {
            // Going from 1 to 2 while the sleep level is 3 skips straight to 3. In every other
            // case the state rises by one.
            if (currSleepUnlockState + 1 == 2 && currSleepLevel == 3) {
                SharePreference.setSleepViewUnlock(context, 3);
            } else {
                SharePreference.setSleepViewUnlock(context, currSleepUnlockState + 1);
            }
            AccountHelper.setUnlockFeaturesChanged(context, true);
            triggerSync(context);

            sleepUnlocked = true;
            return true;
        }
        return false;
    }

    public static int getRiViewLevel(Context context) {
        return SharePreference.getRiViewLevel(context);
    }

    public static boolean[] getRiViewLevelFlags(Context context) {
        int riViewLevel = ViewLevelManager.getRiViewLevel(context);
        int sleepViewLevel = ViewLevelManager.getSleepViewLevel(context);

        boolean[] flags = new boolean[3];
        // Level n sets the first n flags, and any other level sets none.
        if (riViewLevel == 1) {
            flags[0] = true;
        } else if (riViewLevel == 2) {
            flags[0] = true;
            flags[1] = true;
        } else if (riViewLevel == 3) {
            flags[0] = true;
            flags[1] = true;
            flags[2] = true;
        }

        // A sleep level of 2 or more also sets the third flag, whatever the ri level is.
        if (sleepViewLevel >= 2) {
            flags[2] = true;
        }

        return flags;
    }

    public static int getRiViewUnlock(Context context) {
        return SharePreference.getRiViewUnlock(context);
    }

    public static boolean[] getRiViewUnlockFlags(Context context) {
        int riViewUnlock = ViewLevelManager.getRiViewUnlock(context);

        boolean[] flags = new boolean[3];
        if (riViewUnlock == 1) {
            flags[0] = true;
        } else if (riViewUnlock == 2) {
            flags[0] = true;
            flags[1] = true;
        } else if (riViewUnlock == 3) {
            flags[0] = true;
            flags[1] = true;
            flags[2] = true;
        }

        return flags;
    }

    public static int getSleepViewLevel(Context context) {
        return SharePreference.getSleepViewLevel(context);
    }

    public static boolean[] getSleepViewLevelFlags(Context context) {
        int sleepViewLevel = ViewLevelManager.getSleepViewLevel(context);

        boolean[] flags = new boolean[2];
        // Level 3 sets both flags, and any other non-zero level, negative included, sets only the
        // first.
        if (sleepViewLevel == 3) {
            flags[0] = true;
            flags[1] = true;
        } else if (sleepViewLevel != 0) {
            flags[0] = true;
        }

        return flags;
    }

    public static int getSleepViewUnlock(Context context) {
        return SharePreference.getSleepViewUnlock(context);
    }

    public static boolean[] getSleepViewUnlockFlags(Context context) {
        int sleepViewUnlock = ViewLevelManager.getSleepViewUnlock(context);

        boolean[] flags = new boolean[2];
        // Values 1 and 2 set the first flag and 3 sets both. No other value sets a flag.
        if (sleepViewUnlock == 1 || sleepViewUnlock == 2) {
            flags[0] = true;
        } else if (sleepViewUnlock == 3) {
            flags[0] = true;
            flags[1] = true;
        }

        return flags;
    }

    public static void triggerSync(final Context context) {
        // Without a network nothing happens. Otherwise the sync runs on a new thread, so this
        // method does not wait for it.
        if (NetworkDialogs.isNetworkAvailable(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataSyncTask.startSync(context, (short) 8192);
                }
            }).start();
        }
    }

}
