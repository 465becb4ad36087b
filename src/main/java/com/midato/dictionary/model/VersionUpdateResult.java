package com.midato.dictionary.model;

/**
 * Gson bean of the appversion.php answer; the field names are its JSON keys.
 */
public class VersionUpdateResult {
    // "1" when a newer version than the one sent exists
    private String status;
    // the APK to download
    private String url;
    private String version;
    // the update dialog's text
    private String msg;
    private String tips;
    private String about;
    private String ad_imgURL;
    private String ad_linkURL;
    private String ad_open;
    // VIP prices
    private int vip_a;
    private int vip_b;
    private int vip_c;

    public String getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getMsg() {
        return msg;
    }

    public String getTips() {
        return tips;
    }

    public String getAbout() {
        return about;
    }

    public String getAd_imgURL() {
        return ad_imgURL;
    }

    public String getAd_linkURL() {
        return ad_linkURL;
    }

    public String getAd_open() {
        return ad_open;
    }

    public int getVip_a() {
        return vip_a;
    }

    public int getVip_b() {
        return vip_b;
    }

    public int getVip_c() {
        return vip_c;
    }
}
