package com.midato.dictionary.utils;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

/**
 * One placed glyph of a composition: its image url, the character (wd), the font key (sort),
 * the server's gd value, the loaded bitmap and the column layout it goes into.
 */
public class LayoutBitmapEntity {
	private String url;
	private String wd;
	private String sort;
	private Integer gd;
	private Bitmap bitmap;
	private LinearLayout linearLayout;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getWd() {
		return wd;
	}
	public void setWd(String wd) {
		this.wd = wd;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
	public Integer getGd() {
		return gd;
	}
	public void setGd(Integer gd) {
		this.gd = gd;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public LinearLayout getLinearLayout() {
		return linearLayout;
	}
	public void setLinearLayout(LinearLayout linearLayout) {
		this.linearLayout = linearLayout;
	}
}
