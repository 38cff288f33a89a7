/*
 * Base for a record that starts at one header, may end at another, and gathers raw byte chunks in
 * the order they are added. toFile names the output after the start header's time. It stores all
 * chunks concatenated as Base64 text with no line breaks.
 */
package com.ralsavik.at202.flash;

import android.util.Base64;

import com.ralsavik.at202.model.RecordFile;
import com.ralsavik.at202.util.ByteUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Record {

	protected RecordHeader startHeader;
	protected RecordHeader endHeader;
	protected List<byte[]> rawData;
	
	public Record(RecordHeader rh) {
		this.startHeader = rh;
		this.rawData =  new ArrayList<byte[]>();
	}
	
	public void addRawData(byte[] data) {
		rawData.add(data);
	}
	
	public void addAllRawData(List<byte[]> data) {
		rawData.addAll(data);
	}
	
	public void setEndHeader(RecordHeader eh) {
		this.endHeader = eh;
	}
	
	public RecordHeader getStartHeader(){
		return this.startHeader;
	}
	
	public RecordHeader getEndHeader() {
		return this.endHeader;
	}
	
	public List<byte[]> getRawData() {
		return this.rawData;
	}
	
	public RecordFile toFile() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // The 1000L makes the multiplication use long arithmetic. In int arithmetic any start time
        // above 2147483 seconds would overflow. The name is formatted in the default time zone.
        String fileName = df.format(new Date(startHeader.startTime*1000L));
        byte[] bytes = ByteUtils.concat(rawData);
        return new RecordFile(fileName, Base64.encodeToString(bytes, Base64.NO_WRAP));
	}
	
	@Override
	public String toString(){
		String result = this.startHeader.toString();
		result += "\nRawDataList size:"+this.rawData.size();
		return result;
	}
}
