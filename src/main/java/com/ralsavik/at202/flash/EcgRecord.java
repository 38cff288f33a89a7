/*
 * Record that also keeps decoded sample objects in the order they are appended; toString reports
 * the start header and the sample count.
 */
package com.ralsavik.at202.flash;

import java.util.ArrayList;
import java.util.List;

public class EcgRecord extends Record {

	private List<Object> samples;
	
	public EcgRecord(RecordHeader header) {
		super(header);
		samples = new ArrayList<Object>();
	}
	
	/**
	 * Appends in place, so when one record is merged into another their sample lists are
	 * concatenated.
	 */
	public void addSamples(List<Object> se) {
		this.samples.addAll(se);
	}
	
	public List<Object> getSamples(){
		return this.samples;
	}
	
	@Override
	public String toString(){
		return this.startHeader.toString() + "\nDataLen:" + this.samples.size();
	}
}
