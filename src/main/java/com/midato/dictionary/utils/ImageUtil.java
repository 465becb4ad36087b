/*
 * Resizes a bitmap to exactly width × height without keeping its aspect ratio; non-positive sizes
 * give null.
 */
package com.midato.dictionary.utils;

import android.graphics.Bitmap;

public class ImageUtil {
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height){
        //检测width，height的合法性
        if(width<=0 || height <=0){
            return null;
        }
        //判断是否需要进行2次缩小
        if(bitmap.getWidth()/2 > width && bitmap.getHeight()/2 > height){
            // Example: 1000×800 to 200×150 takes this branch (500 > 200 and 400 > 150), so it goes
            // 1000×800, then 400×300, then 200×150.
            bitmap = Bitmap.createScaledBitmap(bitmap,2*width,2*height,true);
            bitmap = Bitmap.createScaledBitmap(bitmap,width,height,true);
        }else{
            bitmap = Bitmap.createScaledBitmap(bitmap,width,height,true);
        }
        return bitmap;
    }

}
