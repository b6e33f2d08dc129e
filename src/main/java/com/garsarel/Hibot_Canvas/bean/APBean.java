package com.garsarel.Hibot_Canvas.bean;

/**
 * A Wi-Fi network as listed for the user: the printer's index for it (-1 when the phone found it
 * itself), its SSID, signal level in dBm, encryption ("" for an open network) and whether the
 * printer has its password saved.
 */
public class APBean {
	/**
	 * -1 marks a network the phone found itself, which has no index on the printer.
	 */
	int index;
	String SSID;
	int level;
	/**
	 * Starts as "", so a bean whose encryption was never set also reads as open and length()
	 * works.
	 */
	String encryption = "";
	boolean hasSaved;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getSSID() {
		return SSID;
	}

	public void setSSID(String SSID) {
		this.SSID = SSID;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getEncryption() {
		return encryption;
	}

	/**
	 * Callers read the encryption with length(), so a missing value is kept as "" (open).
	 */
	public void setEncryption(String encryption) {
		this.encryption = encryption == null ? "" : encryption;
	}

	public boolean getHasSaved() {
		return hasSaved;
	}

	public void setHasSaved(boolean hasSaved) {
		this.hasSaved = hasSaved;
	}
}
