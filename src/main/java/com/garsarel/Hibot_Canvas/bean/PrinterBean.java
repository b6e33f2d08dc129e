/*
 * Serializable snapshot of one printer: model, IP, names, status, temperature, error code, Z
 * value, print progress, id, and local/online/lamp flags. ScanCountAdd and ScanCountReduce keep
 * ScanCount between 0 and 3. ScanCountAdd raises the count on each call, while ScanCountReduce
 * lowers it and never goes below 0. The bOnLine field and the online field behind isLocalOnline
 * are independent flags that are set separately.
 */
package com.garsarel.Hibot_Canvas.bean;

import java.io.Serializable;

public class PrinterBean implements Serializable {

	String ModelName;
	String IP;
	String Name;
	String NickName;
	int Status;
	int currentTemperature;
	int errorCode;
	float Zvaule;
	int printProgress;
	boolean bExist;
	int printer_id;
	boolean bIsLocal;
	boolean bOnLine;
	long lastClickTime = 0;
	boolean bTurnOnLamp = false;

	/**
	 * Ranges from 0 to 3 when changed only through ScanCountAdd and ScanCountReduce.
	 */
	int ScanCount = 0;

	/**
	 * Starting from 0 the count jumps straight to 2, and otherwise it rises by one up to a cap of
	 * 3; a sequence of calls gives 0 → 2 → 3 → 3.
	 */
	public void ScanCountAdd() {
		if (ScanCount == 0) {
			ScanCount = 2;
		} else if (ScanCount < 3) {
			ScanCount++;
		}
	}

	/**
	 * Stops at 0. A count of 2 reaches 0 after two calls, and a count capped at 3 needs three.
	 */
	public void ScanCountReduce() {
		if (ScanCount > 0) {
			ScanCount--;
		}
	}

	public int getScanCount() {
		return ScanCount;
	}

	public boolean isbTurnOnLamp() {
		return bTurnOnLamp;
	}

	public void setbTurnOnLamp(boolean bTurnOnLamp) {
		this.bTurnOnLamp = bTurnOnLamp;
	}

	public long getLastClickTime() {
		return lastClickTime;
	}

	public void setLastClickTime(long lastClickTime) {
		this.lastClickTime = lastClickTime;
	}

	public boolean isbIsLocal() {
		return bIsLocal;
	}

	public void setbIsLocal(boolean bIsLocal) {
		this.bIsLocal = bIsLocal;
	}

	public boolean isbOnLine() {
		return bOnLine;
	}

	public void setbOnLine(boolean bOnLine) {
		this.bOnLine = bOnLine;
	}

	public String getModelName() {
		return ModelName;
	}

	public void setModelName(String modelName) {
		ModelName = modelName;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String iP) {
		IP = iP;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public int getCurrentTemperature() {
		return currentTemperature;
	}

	public void setCurrentTemperature(int currentTemperature) {
		this.currentTemperature = currentTemperature;
	}

	public int getPrintProgress() {
		return printProgress;
	}

	public void setPrintProgress(int printProgress) {
		this.printProgress = printProgress;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isbExist() {
		return bExist;
	}

	public void setbExist(boolean bExist) {
		this.bExist = bExist;
	}

	public String getNickName() {
		return NickName;
	}

	public void setNickName(String nickName) {
		NickName = nickName;
	}

	public int getPrinter_id() {
		return printer_id;
	}

	public void setPrinter_id(int printer_id) {
		this.printer_id = printer_id;
	}

	public float getZvaule() {
		return Zvaule;
	}

	public void setZvaule(float zvaule) {
		Zvaule = zvaule;
	}

	/**
	 * SSID defaults to an empty string rather than null.
	 */
	private int deviceType = 0;
	private String SSID = "";
	private boolean online = false;

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setSSID(String SSID) {
		this.SSID = SSID;
	}

	public void setLocalOnline(boolean online) {
		this.online = online;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public String getSSID() {
		return SSID;
	}

	public boolean isLocalOnline() {
		return online;
	}
}
