package com.garsarel.Hibot_Canvas.bean;

/**
 * The printer chosen for a print: its IP, name and Z offset.
 */
public class selectPrinterBean {
	/**
	 * There are no getters, and package-private fields can be read only from inside this package.
	 */
	String IP;
	String Name;
	float Zvaule;

	public void setIP(String IP) {
		this.IP = IP;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setZvaule(float zvaule) {
		Zvaule = zvaule;
	}
}
