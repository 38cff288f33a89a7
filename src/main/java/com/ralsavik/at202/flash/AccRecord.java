/*
 * Record that RecordParser builds for each page whose header version is 0x09 or 0x0B.
 */
package com.ralsavik.at202.flash;

public class AccRecord extends Record {

	public AccRecord(RecordHeader header) {
		super(header);
	}

}
