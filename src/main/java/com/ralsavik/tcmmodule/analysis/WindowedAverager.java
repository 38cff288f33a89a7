/*
 * Splits RR intervals in milliseconds into consecutive windows of the given length. Each window's
 * mean interval becomes a beats-per-minute byte, with a shorter final window for any leftover
 * values.
 */
package com.ralsavik.tcmmodule.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * 將 RRI 資料（ms）依時間窗平均後轉換成 bpm 值。
 */
public class WindowedAverager{

    private int windowMinutes = 5;
    private int windowMillis;

    /**
     *
     * @param windowMinutes 時間計算單位，預設5分鐘
     */
    public WindowedAverager(int windowMinutes) {
        if (windowMinutes > 0) {
            this.windowMinutes = windowMinutes;
        }
        this.windowMillis = this.windowMinutes*60000;
    }

    public List<Byte> averageWindows(int[] values) {
        List<Byte> averages = new ArrayList<>();
        int milliSecs = 0, count = 0;

        for (int Rri : values) {
            milliSecs += Rri;
            count++;

            // A window closes once its total reaches the limit. For example, five minutes is
            // 300,000 ms, and a mean of 800 ms gives 75.
            if (milliSecs >= windowMillis) {
                averages.add(toBpm(milliSecs/count));
                milliSecs = count = 0;
            }
        }
        if (count > 0) {
            averages.add(toBpm(milliSecs / count));
        }
        return averages;
    }

    private Byte toBpm(int Rri){
        int bpm = (60*1000) / Rri;
        return new Byte((byte)bpm);
    }
}
