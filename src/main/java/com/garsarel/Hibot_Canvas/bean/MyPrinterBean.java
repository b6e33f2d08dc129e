/*
 * A PrinterBean with one extra flag, isColorShow, which starts false and is set or cleared by two
 * methods.
 */
package com.garsarel.Hibot_Canvas.bean;

public class MyPrinterBean extends PrinterBean {
	boolean isColorShow = false;
	
	public void setColorShowType(){
		this.isColorShow = true;
	}
	
	public void clearColorShowType()
	{
		this.isColorShow = false;
	}
	
	public boolean getColorShowType(){
		return this.isColorShow;
	}
}
