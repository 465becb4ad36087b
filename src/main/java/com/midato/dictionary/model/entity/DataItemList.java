package com.midato.dictionary.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One glyph of a result or favourites list. Gson fills it from the "views" entries of the search
 * answer, so the field names are those JSON keys. Parcelable for DataListResult, Serializable for
 * the saved favourites list.
 */
public class DataItemList implements Parcelable, Serializable {
    // thumbnail image
    private String img;
    // large image
    private String imgb;
    private String name;
    // script name, set by the list that shows the item
    private String font;
    private String key;
    // id of the favourite record
    private String favId;
    private String hanzi;
    // image height
    private Integer h;

    public DataItemList() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected DataItemList(Parcel in) {
        img = in.readString();
        imgb = in.readString();
        name = in.readString();
        font = in.readString();
        key = in.readString();
        favId = in.readString();
        hanzi = in.readString();
        h = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<DataItemList> CREATOR = new Creator<DataItemList>() {
        @Override
        public DataItemList createFromParcel(Parcel in) {
            return new DataItemList(in);
        }

        @Override
        public DataItemList[] newArray(int size) {
            return new DataItemList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(img);
        dest.writeString(imgb);
        dest.writeString(name);
        dest.writeString(font);
        dest.writeString(key);
        dest.writeString(favId);
        dest.writeString(hanzi);
        dest.writeValue(h);
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImgb() {
        return imgb;
    }

    public void setImgb(String imgb) {
        this.imgb = imgb;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFavId() {
        return favId;
    }

    public void setFavId(String favId) {
        this.favId = favId;
    }

    public String getHanzi() {
        return hanzi;
    }

    public void setHanzi(String hanzi) {
        this.hanzi = hanzi;
    }

    public Integer getH() {
        return h;
    }

    public void setH(Integer h) {
        this.h = h;
    }
}
