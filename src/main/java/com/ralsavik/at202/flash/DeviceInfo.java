/*
 * Gathers device id, version, battery level and device Unix time from separate setter calls, and
 * tells a ReadyListener once all four hold non-empty, non-zero values. Each setter stores its
 * value and calls updateReady, which returns at the first missing field and otherwise goes through
 * setReady. setReady is the only place the listener is called, and only when ready changes from
 * false to true. setVersion also replaces config with PacketSettings.fromVersion, which
 * getConfigItems reads. The list, CSV and string methods format the current values whether or not
 * the object is ready.
 */
package com.ralsavik.at202.flash;

import com.ralsavik.at202.model.KeyValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceInfo {
	private boolean ready = false;
	private ReadyListener listener;
	private String deviceId = "";
	private int version;
	private int battery;
	private boolean charging;
	private long unixTime;	
	public PacketSettings config;
	
	public DeviceInfo(ReadyListener listener){
		this.listener = listener;
	}
	
	/**
	 * Leaves listener null, so reaching readiness calls nobody, and it leaves config unset because
	 * version is assigned directly instead of through setVersion.
	 */
	public DeviceInfo(String id, int ver){
		deviceId = id;
		version = ver;
	}
	
	public boolean isReady(){
		return ready;
	}
	
	/**
	 * Clears readiness without calling the listener and leaves config and charging as they are. A
	 * later full set of values fires onReady again.
	 */
	public void reset(){
		ready = false;
		deviceId = "";
		version = 0;
		battery = 0;
		unixTime = 0;
	}
	
	private void setReady(boolean b){
		if(!ready && b && listener != null){
			listener.onDeviceInfoReady();
		}
		ready = b;
	}
	
	/**
	 * Zero counts as missing for battery and time, so a device reporting 0% battery or a Unix time
	 * of 0 never becomes ready.
	 */
	private void updateReady(){
		if(ready) return;
		if(deviceId == null || deviceId.isEmpty()){
			return;
		}
		if(version == 0) {
			return;
		}
		if(battery == 0) {
			return;
		}
		if(unixTime == 0) {
			return;
		}
		setReady(true);
	}
	
	void setDeviceId(String id){
		deviceId = id;
		updateReady();
	}
	
	public String getDeviceId(){
		return deviceId;
	}
	
	void setVersion(int version){
		this.version = version;
		this.setConfig(PacketSettings.fromVersion(version));
		updateReady();
	}
	
	public int getVersion(){
		return version;
	}
	
	public void setBattery(int battery){
		this.battery = battery;
		updateReady();
	}
	
	public int getBattery(){
		return battery;
	}
	
	/**
	 * The int is widened to the long field, and getDateTime multiplies it as a long, so 1600000000
	 * seconds becomes 1600000000000 ms without overflow.
	 */
	void setUnixTime(int unixTime){
		this.unixTime = unixTime;
		updateReady();
	}
	
	public long getUnixTime(){
		return unixTime;
	}
	
	/**
	 * Charging is stored but takes no part in readiness, the item lists, the CSV line or toString.
	 */
	public void setCharging(boolean charging){
		this.charging = charging;
	}
	
	public Date getDateTime(){
		return new Date(unixTime * 1000);
	}
	
	void setConfig(PacketSettings config){
		this.config = config;
	}

	public List<KeyValue> getDeviceItems(){
		List<KeyValue> list = new ArrayList<KeyValue>();
		list.add(new KeyValue("設備ID", deviceId));
		list.add(new KeyValue("設備版本", String.valueOf(version)));
		list.add(new KeyValue("電池電量", String.valueOf(battery) + "%"));
		list.add(new KeyValue("設備Unix時間", String.valueOf(unixTime)));
		// A new formatter is made on every call, and it formats in the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		list.add(new KeyValue("設備日期時間", format.format(this.getDateTime())));
		return list;
	}
	
	/**
	 * Returns an empty list while config is null. The RR line reads config.rrEnabled.
	 */
	public List<KeyValue> getConfigItems(){
		List<KeyValue> list = new ArrayList<KeyValue>();
		if(config != null){
			list.add(new KeyValue("ECG取樣率", String.valueOf(config.ecgSampleRate) + " Hz"));
			list.add(new KeyValue("ECG解析度", String.valueOf(config.ecgBits) + " bits"));
			list.add(new KeyValue("ECG使用頻道數", String.valueOf(config.ecgChannels)));
			list.add(new KeyValue("加速度取樣率", String.valueOf(config.accSampleRate) + " Hz"));
			list.add(new KeyValue("加速度解析度", String.valueOf(config.accBits) + " bits"));
			if(config.rrEnabled) {
				list.add(new KeyValue("即時RR資料", "是"));
			}
			else {
				list.add(new KeyValue("即時RR資料", "否"));
			}		
		}
		return list;
	}
	
	/**
	 * Joins id, version, battery and Unix seconds with commas in that order, with no header row.
	 */
	public String toCsv(){
		return deviceId + "," + String.valueOf(version) + "," + String.valueOf(battery) + "," + String.valueOf(unixTime);
	}
	
	@Override
	public String toString(){
		return "Device ID:" + deviceId + "\nDevice Ver:" + version + "\nBattery:" + String.valueOf(battery) + "\nDevice UnixTime:" + String.valueOf(unixTime) + "\nDevice DateTime:" + getDateTime();
	}
}
