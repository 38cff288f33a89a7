/*
 * Collects the headers, decoded RR samples and raw byte blocks of one recording session and turns
 * them into an upload file. Each addRrDataList call stores the offset where its samples begin, and
 * toString pairs these offsets with the headers at the same positions. Sessions sort and compare
 * by their first header's start time.
 */
package com.ralsavik.at202.flash;

import com.ralsavik.at202.model.RecordFile;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordSession implements Serializable, Comparable {

    protected List<RecordHeader> headerList;
    protected List<RrSample> rrRecDataList;
    protected List<Integer> rrRecDataIdxList;
    protected List<byte[]> rrRawDataList;

    public RecordSession() {
        headerList = new ArrayList<>();
        rrRecDataList = new ArrayList<>();
        rrRecDataIdxList = new ArrayList<>();
        rrRawDataList = new ArrayList<>();
    }

    /**
     * Holds the given lists by reference, so later changes by the caller show up in this session.
     */
    public RecordSession(List<RecordHeader> headerList, List<RrSample> rrRecDataList, List<Integer> rrRecDataIdxList,
                         List<byte[]> rrRawDataList) {
        this.headerList = headerList;
        this.rrRecDataList = rrRecDataList;
        this.rrRecDataIdxList = rrRecDataIdxList;
        this.rrRawDataList = rrRawDataList;
    }

    /**
     * Makes shallow copies of the lists. With isMarkLost the raw blocks are dropped and an empty
     * list is kept instead.
     */
    protected RecordSession(RecordSession other, boolean isMarkLost) {
        this.headerList = new ArrayList<>(other.getHeaderList());
        this.rrRecDataList = new ArrayList<>(other.getRrList());
        this.rrRecDataIdxList = new ArrayList<>(other.getRecDataIdxList());

        if (isMarkLost) {
            rrRawDataList = new ArrayList<>();
        } else {
            this.rrRawDataList = new ArrayList<>(other.getRrRawDataList());
        }
    }

    public void addHeader(RecordHeader header) {
        headerList.add(header);
    }

    public List<RecordHeader> getHeaderList() {
        return headerList;
    }

    /**
     * Returns null when there are no headers, unlike getLastHeader, which returns an all-zero
     * header.
     */
    public RecordHeader getFirstHeader() {
        if (headerList.size() > 0) {
            return headerList.get(0);
        }

        return null;
    }

    public RecordHeader getLastHeader() {
        if (headerList.size() > 0) {
            return headerList.get(headerList.size() - 1);
        }

        return new RecordHeader();
    }

    protected List<Integer> getRecDataIdxList() {
        return rrRecDataIdxList;
    }

    /**
     * Throws IndexOutOfBoundsException when no data block has been added.
     */
    public int getLastIdx() {
        return rrRecDataIdxList.get(rrRecDataIdxList.size() - 1);
    }


    private void addRecDataIdx(Integer idx) {
        rrRecDataIdxList.add(idx);
    }

    /**
     * The offset is taken before appending: with 30 samples held, adding 10 records offset 30 and
     * leaves 40 samples.
     */
    public void addRrDataList(List<RrSample> rrRecDataList) {
        addRecDataIdx(this.rrRecDataList.size());

        this.rrRecDataList.addAll(rrRecDataList);
    }

    public List<RrSample> getRrList() {
        return rrRecDataList;
    }

    public void addRrRawData(byte[] rrRawData) {
        this.rrRawDataList.add(rrRawData);
    }

    public void addRrRawList(List<byte[]> rrRawDataList) {
        this.rrRawDataList.addAll(rrRawDataList);
    }


    public List<byte[]> getRrRawDataList() {
        return rrRawDataList;
    }

    /**
     * Needs at least one header, or get(0) throws. The save time is the first header's startTime
     * in seconds, times 1000, formatted in the default time zone; the content is that header's
     * text followed by one line per sample.
     */
    public RecordFile toUploadContent() {
        DateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String saveTime = sdf.format(new Date(headerList.get(0).startTime * 1000L));

        StringBuilder sb = new StringBuilder();

        sb.append(headerList.get(0));

        for (int i = 0; i < rrRecDataList.size(); i++) {
            sb.append("\n" + rrRecDataList.get(i));
        }

        RecordFile record = new RecordFile(saveTime, sb.toString());

        return record;
    }

    /**
     * A session with no headers ranks as start time 0; a non-session argument throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        RecordSession session = (RecordSession) another;

        int thisVal = 0;
        int anotherVal = 0;

        if (headerList.size() > 0) {
            thisVal = getFirstHeader().startTime;
        }

        if (session.headerList.size() > 0) {
            anotherVal = session.getFirstHeader().startTime;
        }

        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    /**
     * Sessions are equal when they have the same header count and the same first and last start
     * times; samples and raw data are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecordSession that = (RecordSession) o;

        if (this.headerList.size() != that.headerList.size())
            return false;

        if (this.headerList.size() > 0) {
            if (this.getFirstHeader().startTime != that.getFirstHeader().startTime)
                return false;
            if (this.getLastHeader().startTime != that.getLastHeader().startTime)
                return false;
        }

        return true;
    }

    /**
     * Needs at least as many data offsets as headers, or get(i) throws.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < headerList.size(); i++) {
            sb.append(headerList.get(i));
            sb.append(",Data Index:" + rrRecDataIdxList.get(i) + "\n");
        }

        sb.append(",Data size:" + rrRecDataList.size() + "\n");

        return sb.toString();
    }
}
