/*
 * Holds one camera's data as a serializable bean. Only devid, name, password and wanPassword are
 * stored in and read from the device table; the other fields are filled from LAN discovery and
 * status reports. Being Serializable lets the add, LAN list and setting screens pass it between
 * activities as the "devInfo" Intent extra.
 */
package com.daltatro.bean;

import java.io.Serializable;

/** A camera: saved fields come from the database, the rest from status reports. */
public class DevInfo implements Serializable {
	/**
	 * Fixed, so a serialized instance reads back as long as later field changes are compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * devid is the key the device table uses; where a name is blank, the add, LAN and setting
	 * screens set it to devid.
	 */
	private String devid, name, password, wanPassword, videotype, audioType, callId;
	// status 1 online / 0 offline; netType 1 internet / 2 LAN; alarm 1 armed / 2 disarmed
	private int hkid, channel, status, netType, callType, alarm;

	public String getDevid() { return devid; }
	public void setDevid(String v) { devid = v; }
	public String getName() { return name; }
	public void setName(String v) { name = v; }
	public String getPassword() { return password; }
	public void setPassword(String v) { password = v; }
	public String getWanPassword() { return wanPassword; }
	public void setWanPassword(String v) { wanPassword = v; }
	public String getVideotype() { return videotype; }
	public void setVideotype(String v) { videotype = v; }
	public String getAudioType() { return audioType; }
	public void setAudioType(String v) { audioType = v; }
	public String getCallId() { return callId; }
	public void setCallId(String v) { callId = v; }
	public int getHkid() { return hkid; }
	public void setHkid(int v) { hkid = v; }
	public int getChannel() { return channel; }
	public void setChannel(int v) { channel = v; }
	public int getStatus() { return status; }
	public void setStatus(int v) { status = v; }
	public int getNetType() { return netType; }
	public void setNetType(int v) { netType = v; }
	public int getCallType() { return callType; }
	public void setCallType(int v) { callType = v; }
	public int getAlarm() { return alarm; }
	public void setAlarm(int v) { alarm = v; }
}
