/*
 * A Parcelable pair of strings. CREATOR rebuilds it through the protected constructor, which reads
 * the fields back in the order writeToParcel wrote them.
 */
package com.midato.dictionary.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cell of the per-character strip of a search answer ("thumbnail" entries): the character's
 * image and the character.
 */
public class ThumbnailItem implements Parcelable {
    private String img;
    private String wd;

    public ThumbnailItem() {
    }

    /**
     * Reads img, then wd. A new field must be read here at the same position it is written in
     * writeToParcel, or every later value shifts into the wrong field.
     */
    protected ThumbnailItem(Parcel in) {
        img = in.readString();
        wd = in.readString();
    }

    public static final Creator<ThumbnailItem> CREATOR = new Creator<ThumbnailItem>() {
        @Override
        public ThumbnailItem createFromParcel(Parcel in) {
            return new ThumbnailItem(in);
        }

        @Override
        public ThumbnailItem[] newArray(int size) {
            return new ThumbnailItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(img);
        dest.writeString(wd);
    }

    public String getImg() {
        return img;
    }

    public String getWd() {
        return wd;
    }
}
