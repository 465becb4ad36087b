// Part of the Auth SDK stand-in: one share request as the stand-in's WeChat side received it.
package tech.ralmerix.auth;

import android.graphics.Bitmap;

public class ShareRequest {

    /** The action the caller set: 133 shares a link, 132 an image. */
    public final int action;
    /** True for the timeline (moments), false for a chat session. */
    public final boolean toTimeline;
    public final String title;
    public final String description;
    public final String url;
    /** The link thumbnail, or the image of an image share. */
    public final Bitmap bitmap;

    ShareRequest(int action, boolean toTimeline, String title, String description, String url, Bitmap bitmap) {
        this.action = action;
        this.toTimeline = toTimeline;
        this.title = title;
        this.description = description;
        this.url = url;
        this.bitmap = bitmap;
    }
}
