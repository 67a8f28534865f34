package com.telverel.wifidocutil;

/**
 * A page waiting to be generated. type 0 is a big page, type 1 a thumbnail.
 */
public class Page {
	public int pageNum;
	public int type;

	public Page(int pageNum, int type) {
		this.pageNum = pageNum;
		this.type = type;
	}
}
