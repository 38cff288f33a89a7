/*
 * Holds the fields of a flash file header as public ints set by callers, together with a list of
 * bad block indexes that holds no duplicates and a completeness flag. getDisplayItems turns the
 * values into labelled rows, with one row per bad block index. toString produces a debug dump.
 * getDisplayItems shows the badBlockCount field, but toString prints the size of the index list
 * under that name, so the two outputs can differ.
 */
package com.ralsavik.at202.flash;

import com.ralsavik.at202.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class FileHeader {
	public int version;
	public int length;
	public int recordMode;
	public int badBlockCount;
	public int partitionCount;
	public int partStart;
	public int rawPartStart;
	public int accPartStart;
	public int rrPartStart;	
	public int rawPartEnd;	
	public int accPartEnd;
	public int rrPartEnd;
	public int rawRecStart;
	public int rawRecEnd;
	public int accRecStart;
	public int accRecEnd;
	public int rrRecStart;
	public int rrRecEnd;
	
	/**
	 * Public and reassignable; addBadBlockIndex and getBadBlockIndexCount replace a null list with
	 * a new empty one before using it.
	 */
	public List<Integer> badBlockIndexes = new ArrayList<Integer>();
	private boolean complete = false;
	
	public boolean isComplete(){
		return complete;
	}
	
	/**
	 * Nothing on this object sets the flag back to false.
	 */
	public void markComplete(){
		complete = true;
	}
	
	public void addBadBlockIndex(int index){
		if(badBlockIndexes == null){
			badBlockIndexes = new ArrayList<Integer>();
		}
		// A duplicate is dropped, so adding 5 twice leaves one entry. contains scans the whole
		// list, so each add takes time linear in its size.
		if(!badBlockIndexes.contains(index)){
			badBlockIndexes.add(index);
		}
	}
	
	public int getBadBlockIndexCount(){
		if(badBlockIndexes == null){
			badBlockIndexes = new ArrayList<Integer>();
		}
		return badBlockIndexes.size();
	}
	
	public List<KeyValue> getDisplayItems(){
		List<KeyValue> list = new ArrayList<KeyValue>();
		list.add(new KeyValue("版本", String.valueOf(this.version)));
		list.add(new KeyValue("表頭長度", String.valueOf(this.length)));
		list.add(new KeyValue("記錄模式", String.valueOf(this.recordMode)));
		list.add(new KeyValue("損壞Block數", String.valueOf(this.badBlockCount)));
		for(Integer index: this.badBlockIndexes){
			list.add(new KeyValue("損壞Block Index", String.valueOf(index)));
		}
		list.add(new KeyValue("資料區段數", String.valueOf(this.partitionCount)));
		list.add(new KeyValue("資料起始位置", String.valueOf(this.partStart)));
		list.add(new KeyValue("ECG區段起始位置", String.valueOf(this.rawPartStart)));
		list.add(new KeyValue("ACC區段起始位置", String.valueOf(this.accPartStart)));
		list.add(new KeyValue("RR區段起始位置", String.valueOf(this.rrPartStart)));
		// The only end value shown is rrPartEnd; rawPartEnd and accPartEnd appear only in
		// toString.
		list.add(new KeyValue("資料結尾位置", String.valueOf(this.rrPartEnd)));
		list.add(new KeyValue("ECG記錄位置", String.valueOf(this.rawRecStart)));
		list.add(new KeyValue("ECG記錄結尾位置", String.valueOf(this.rawRecEnd)));
		list.add(new KeyValue("ACC記錄位置", String.valueOf(this.accRecStart)));
		list.add(new KeyValue("ACC記錄結尾位置", String.valueOf(this.accRecEnd)));
		list.add(new KeyValue("RR記錄位置", String.valueOf(this.rrRecStart)));
		list.add(new KeyValue("RR記錄結尾位置", String.valueOf(this.rrRecEnd)));
		return list;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Version:"+this.version);sb.append("\n");
		sb.append("length:"+this.length);sb.append("\n");
		sb.append("recordMode:"+this.recordMode);sb.append("\n");
		sb.append("badBlockCount:"+this.badBlockIndexes.size());sb.append("\n");
		for(Integer idx: this.badBlockIndexes) {
			sb.append("badBlock:"+idx);sb.append("\n");					
		}
		sb.append("partitionCount:"+this.partitionCount);sb.append("\n");
		sb.append("partStart:"+this.partStart);sb.append("\n");
		sb.append("rawPartStart:"+this.rawPartStart);sb.append("\n");
		sb.append("rawPartEnd:"+this.rawPartEnd);sb.append("\n");
		sb.append("accPartStart:"+this.accPartStart);sb.append("\n");
		sb.append("accPartEnd:"+this.accPartEnd);sb.append("\n");
		sb.append("rrPartStart:"+this.rrPartStart);sb.append("\n");
		sb.append("rrPartEnd:"+this.rrPartEnd);sb.append("\n");
		sb.append("rawRecStart:"+this.rawRecStart);sb.append("\n");
		sb.append("rawRecEnd:"+this.rawRecEnd);sb.append("\n");
		// toString prints the raw and RR record positions; the ACC record positions are shown only
		// in getDisplayItems.
		sb.append("rrRecStart:"+this.rrRecStart);sb.append("\n");
		sb.append("rrRecEnd:"+this.rrRecEnd);
		return sb.toString();
	}
}
