package com.oblelor.opendoor.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of open-record strings; the field is named data while the accessors say datas.
 */
public class OpenRecord {
	List<String> data = new ArrayList<String>();

	public List<String> getDatas() {
		return data;
	}

	public void setDatas(List<String> datas) {
		this.data = datas;
	}
	
}
