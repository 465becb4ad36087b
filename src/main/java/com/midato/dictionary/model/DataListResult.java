/*
 * Holds the style, pinyin and shuowen strings plus the views and thumbnail lists of one result,
 * and passes them between components as a Parcelable. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them: three strings, then thumbnail, then views. Swapping
 * any pair would misread the stream.
 */
package com.midato.dictionary.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.midato.dictionary.model.entity.DataItemList;
import com.midato.dictionary.model.entity.ThumbnailItem;

import java.util.ArrayList;

public class DataListResult implements Parcelable {

    String style;
    String pinyin;
    String shuowen;
    ArrayList<DataItemList> views;
    ArrayList<ThumbnailItem> thumbnail;

    /**
     * Leaves every field null, for filling through the setters.
     */
    public DataListResult() {
    }

    @Override
    public String toString() {
        return "DataListResult{" +
                "style='" + style + '\'' +
                ", pinyin='" + pinyin + '\'' +
                ", shuowen='" + shuowen + '\'' +
                ", views=" + views +
                '}';
    }

    protected DataListResult(Parcel in) {
        style = in.readString();
        pinyin = in.readString();
        shuowen = in.readString();
        // A list written as null comes back as null here, not as an empty list.
        thumbnail = in.createTypedArrayList(ThumbnailItem.CREATOR);
        views = in.createTypedArrayList(DataItemList.CREATOR);
    }

    public static final Creator<DataListResult> CREATOR = new Creator<DataListResult>() {
        @Override
        public DataListResult createFromParcel(Parcel in) {
            return new DataListResult(in);
        }

        @Override
        public DataListResult[] newArray(int size) {
            return new DataListResult[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because no field carries file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(style);
        dest.writeString(pinyin);
        dest.writeString(shuowen);
        // Each element is written by its own writeToParcel, so ThumbnailItem and DataItemList must
        // mirror the CREATOR reads in the Parcel constructor.
        dest.writeTypedList(thumbnail);
        dest.writeTypedList(views);
    }


    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getShuowen() {
        return shuowen;
    }

    public void setShuowen(String shuowen) {
        this.shuowen = shuowen;
    }

    public ArrayList<DataItemList> getViews() {
        return views;
    }

    public void setViews(ArrayList<DataItemList> views) {
        this.views = views;
    }

    public ArrayList<ThumbnailItem> getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(ArrayList<ThumbnailItem> thumbnail) {
        this.thumbnail = thumbnail;
    }
}
