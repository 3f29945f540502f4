/*
 * Stores a name and a pinyin string computed once from the trimmed name.
 */
package com.oblelor.opendoor.entity;

import com.oblelor.opendoor.util.Pingyin;

public class Goodunit {
	public String name;
	public String pinyin;
	public Goodunit(String name){
		this.name = name;
		pinyin = Pingyin.hanzi2pinyin(name.trim());
	}
}
