package com.velriza.obj;

/**
 * A searched tag (row of now_praying_search).
 */
public class NowPraying {
	private String tag;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
