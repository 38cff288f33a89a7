/*
 * Per-mission statistics record of four integers, rendered as comma-separated label:value pairs,
 * which RespMissionStatistics prints one per line.
 */
package com.ralsavik.tcmmodule.network.models;

public class mission_statistics {
    public int mission_number;
    public int rank;
    public int total_finisher;
    public int total_points;

    @Override
    public String toString() {
        return "mission_number:" + mission_number +
               ",rank:" + rank +
               ",total_finisher:" + total_finisher +
               ",total_points:" + total_points;
    }
}
