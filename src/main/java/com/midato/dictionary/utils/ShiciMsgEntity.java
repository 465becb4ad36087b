/*
 * Plain data holder for two LayoutBitmapEntity collections, listLuokuan as a flat list and
 * listNeirong as a list of inner lists; setters store and getters return the given references
 * unchanged.
 */
package com.midato.dictionary.utils;

import java.util.List;

public class ShiciMsgEntity {
	private List<LayoutBitmapEntity> listLuokuan;
	private List<List<LayoutBitmapEntity>> listNeirong;
	public List<LayoutBitmapEntity> getListLuokuan() {
		return listLuokuan;
	}
	public void setListLuokuan(List<LayoutBitmapEntity> listLuokuan) {
		this.listLuokuan = listLuokuan;
	}
	public List<List<LayoutBitmapEntity>> getListNeirong() {
		return listNeirong;
	}
	public void setListNeirong(List<List<LayoutBitmapEntity>> listNeirong) {
		this.listNeirong = listNeirong;
	}
}
