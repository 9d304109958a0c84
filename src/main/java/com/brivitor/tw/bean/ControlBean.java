/*
 * Serializable bean holding a control code and a list of ControlInfoBean entries.
 */
package com.brivitor.tw.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ControlBean implements Serializable{

	String controlCode;
	List<ControlInfoBean> controlInfoList = null;
	/**
	 * The list starts empty rather than null, so callers can add to getControlInfoList() at once;
	 * setControlInfoList can still replace it with any list or null.
	 */
	public ControlBean() {
		controlInfoList = new ArrayList<>();
	}
	public String getControlCode() {
		return controlCode;
	}
	public void setControlCode(String controlCode) {
		this.controlCode = controlCode;
	}
	public List<ControlInfoBean> getControlInfoList() {
		return controlInfoList;
	}
	public void setControlInfoList(List<ControlInfoBean> controlInfoList) {
		this.controlInfoList = controlInfoList;
	}
	
	
}
