package com.midato.dictionary.model;

import android.graphics.Bitmap;

/**
 * What ShareDialog shares: a title, an image (the image URL, or the link for newsType "0") and
 * the news type. A null newsType makes ShareDialog download the image first.
 */
public class ShareInfo {
    private String title;
    private String image;
    private String newsType;
    // Shared as a plain image when newsType is "2".
    private Bitmap bitmap;

    public ShareInfo(String title, String image) {
        this.title = title;
        this.image = image;
    }

    public ShareInfo(String title, String image, String newsType) {
        this.title = title;
        this.image = image;
        this.newsType = newsType;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getNewsType() {
        return newsType;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
