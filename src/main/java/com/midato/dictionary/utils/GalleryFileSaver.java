/*
 * Saves bitmaps and video files into the shared Pictures area so they show up in the device
 * gallery. Images go through MediaStore: a row is inserted with IS_PENDING set to 1, the
 * compressed bytes are streamed into its URI, and then IS_PENDING is cleared. Transparent images
 * are either flattened onto white and saved as JPEG, or, after the user picks in a dialog, kept as
 * PNG. The callback overload stores its listener in a static field that the dialog reads when it
 * opens. Video follows the same insert, copy and publish path, and other private methods write
 * straight to the public Pictures folder and then request a media scan.
 */
package com.midato.dictionary.utils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * 将文件保存到相册
 */
public class GalleryFileSaver {

    /**
     * Subfolder under Pictures for images. The MediaStore path reaches it through
     * mPicDir.getName(), and the file-based paths join it onto the public Pictures directory
     * directly.
     */
    public static final String PIC_DIR_NAME = "midatoDictionary";
    private static final String TAG = "GalleryFileSaver";
    /**
     * Built once at class load. Only its last path segment is read, in getImageContentValues, so
     * the absolute path it resolves to plays no part in MediaStore saves.
     */
    private static File mPicDir = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), PIC_DIR_NAME);
    
    // 保存操作完成的回调接口
    public interface SaveImageCallback {
        /**
         * Receives false for null or recycled input, a null context, a cancelled dialog or any
         * write failure. It receives true only after the row is written and its pending flag
         * cleared.
         */
        void onSaveResult(boolean success);
    }
    
    /**
     * One slot shared by every caller of the callback overload, overwritten on each call.
     */
    private static SaveImageCallback saveImageCallback;

    // 保存图片的方法 - 同步版本
    public static boolean saveBitmapToAlbum(Context context, Bitmap bitmap) {
        // Null or recycled input returns false before any allocation. Unlike the callback
        // overload, this one never asks the user: transparent bitmaps are always flattened onto
        // white and saved as JPEG.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        if (context == null) {
            return false;
        }
        
        // processTransparentBackground hands back the same instance when there is no alpha. The
        // identity check in finally therefore recycles only a temporary white copy and leaves the
        // caller's bitmap usable.
        Bitmap processedBitmap = processTransparentBackground(bitmap);
        try {
            return saveBitmapToAlbumAfterQ(context, processedBitmap);
        } catch (Exception e) {
            Log.e(TAG, "保存图片到相册失败", e);
            return false;
        } finally {
            if (processedBitmap != bitmap && !processedBitmap.isRecycled()) {
                processedBitmap.recycle();
            }
        }
    }

    /**
     * Callback may be null, and every branch checks for it. For opaque bitmaps and bad input the
     * callback fires before this method returns; for bitmaps with alpha it fires later from a
     * dialog button.
     */
    public static void saveBitmapToAlbum(Context context, Bitmap bitmap, SaveImageCallback saveImageCallback) {
        if (bitmap == null || bitmap.isRecycled()) {
            if (saveImageCallback != null) {
                saveImageCallback.onSaveResult(false);
            }
            return;
        }
        if (context == null) {
            if (saveImageCallback != null) {
                saveImageCallback.onSaveResult(false);
            }
            return;
        }
        
        // The dialog takes the callback stored here when it opens, so each dialog answers its own
        // caller.
        GalleryFileSaver.saveImageCallback = saveImageCallback;
        
        // An alpha channel is what triggers the dialog. An opaque bitmap goes straight to JPEG at
        // quality 90, since flattening would change nothing.
        if (bitmap.hasAlpha()) {
            showBackgroundChoiceDialog(context, bitmap);
        } else {
            try {
                boolean result = saveBitmapToAlbumAfterQ(context, bitmap);
                
                if (saveImageCallback != null) {
                    saveImageCallback.onSaveResult(result);
                }
            } catch (Exception e) {
                Log.e(TAG, "保存图片到相册失败", e);
                if (saveImageCallback != null) {
                    saveImageCallback.onSaveResult(false);
                }
            }
        }
    }
    
    private static void showBackgroundChoiceDialog(Context context, Bitmap bitmap) {
        SaveImageCallback saveImageCallback = GalleryFileSaver.saveImageCallback;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("选择背景");
        
        // 创建单选按钮组
        android.widget.RadioGroup radioGroup = new android.widget.RadioGroup(context);
        radioGroup.setOrientation(android.widget.RadioGroup.VERTICAL);
        
        // 添加"白色背景"选项
        RadioButton radioButtonWhite = new RadioButton(context);
        radioButtonWhite.setText("白色背景（适合在相册中查看）");
        // White is preselected, so pressing OK without touching the buttons saves a flattened
        // JPEG.
        radioButtonWhite.setChecked(true); 
        radioGroup.addView(radioButtonWhite);
        
        // 添加"保留透明背景"选项
        RadioButton radioButtonTransparent = new RadioButton(context);
        radioButtonTransparent.setText("保留透明背景（PNG格式）");
        radioGroup.addView(radioButtonTransparent);
        
        builder.setView(radioGroup);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any state other than the white button being checked falls through to the PNG
                // branch. The bitmap is captured by this listener, so the caller must keep it
                // unrecycled until the user presses a button.
                boolean useWhiteBackground = radioButtonWhite.isChecked();
                boolean result;
                try {
                    if (useWhiteBackground) {
                        // 处理透明背景，替换为白色
                        Bitmap processedBitmap = processTransparentBackground(bitmap);
                        // The flattened copy is a new ARGB_8888 bitmap written as JPEG. The
                        // transparent choice writes the caller's original bitmap as PNG, which
                        // keeps its alpha.
                        result = saveBitmapToAlbumAfterQ(context, processedBitmap);
                    } else {
                        // 保留透明背景（PNG格式）
                        result = saveBitmapToAlbumAfterQPng(context, bitmap);
                    }
                    
                    // 调用回调
                    if (saveImageCallback != null) {
                        saveImageCallback.onSaveResult(result);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "保存图片到相册失败", e);
                    if (saveImageCallback != null) {
                        saveImageCallback.onSaveResult(false);
                    }
                }
            }
        });
        // Cancel still reports false, so the caller hears back on every button.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 用户取消保存，调用回调
                if (saveImageCallback != null) {
                    saveImageCallback.onSaveResult(false);
                }
            }
        });
        // Blocks dismissal by back press or an outside tap, which would otherwise close the dialog
        // without invoking either listener and leave the callback silent.
        builder.setCancelable(false); 
        // Showing a dialog needs a context that can host a window, such as an Activity.
        builder.show();
    }
    
    /**
     * Returns the input unchanged when it has no alpha. Otherwise it fills a same-size ARGB_8888
     * bitmap with white and draws the original over it with the default source-over blend: a fully
     * transparent pixel becomes white, and black at alpha 128 becomes a gray of about 127. The
     * caller owns the returned copy.
     */
    private static Bitmap processTransparentBackground(Bitmap originalBitmap) {
        if (!originalBitmap.hasAlpha()) {
            return originalBitmap;
        }
        
        Bitmap whiteBackgroundBitmap = Bitmap.createBitmap(
            originalBitmap.getWidth(), 
            originalBitmap.getHeight(), 
            Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(whiteBackgroundBitmap);
        canvas.drawColor(Color.WHITE);
        
        // 然后绘制原始位图
        canvas.drawBitmap(originalBitmap, 0, 0, null);

        return whiteBackgroundBitmap;
    }

    // 保存bitmap到相册 - Android 9及以下
    private static boolean saveBitmapToAlbumBeforeQPng(Context context, Bitmap bitmap) {
        // 在SD卡的Pictures文件夹中创建一个目录 - 保存为PNG格式
        File appDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), PIC_DIR_NAME + 
                File.separator + System.currentTimeMillis() + ".png");

        // The file name is the epoch-millisecond time plus .png. Two saves in the same millisecond
        // resolve to the same file; the exists check then skips creation and the second write
        // overwrites the first.
        boolean result = false;
        OutputStream outputStream = null;

        try {
            if (!appDir.exists()) {
                // The Pictures/midatoDictionary folder is created on demand before the file.
                appDir.getParentFile().mkdirs();
                appDir.createNewFile();
            }

            outputStream = new BufferedOutputStream(new FileOutputStream(appDir));
            // PNG is lossless, so the quality value of 100 is ignored by the encoder.
            result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            // 刷新输出流确保数据写入
            outputStream.flush();
            
            // 验证文件是否存在且有内容
            if (result && appDir.exists() && appDir.length() > 0) {
                result = true;
            } else {
                result = false;
            }
            
        } catch (IOException e) {
            Log.e(TAG, "保存PNG图片到相册失败: " + e.getMessage());
            result = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流失败: " + e.getMessage());
                    // A failed close also flips the result, which in turn skips the media scan
                    // below.
                    result = false;
                }
            }
        }
        
        // 只有在文件确实存在时才进行媒体扫描
        if (result) {
            // The scan runs asynchronously. This method returns before it finishes, and the
            // completion lambda only logs.
            MediaScannerConnection.scanFile(context, new String[]{appDir.getAbsolutePath()},
                    new String[]{"image/png"}, (path, uri) -> {
                        Log.d(TAG, "saveImgToAlbum: 扫描完成 " + path + " " + uri);
                    });
        }
        
        return result;
    }

    // 保存bitmap到相册 - Android 10+
    private static boolean saveBitmapToAlbumAfterQ(Context context, Bitmap bitmap) {
        // With no mounted external storage, the row goes to the internal volume instead.
        Uri insertUri = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.INTERNAL_CONTENT_URI;

        // With false, the row gets a .jpg name, image/jpeg and IS_PENDING 1, so other apps do not
        // see it while bytes are still being written.
        ContentValues imageContentValues = getImageContentValues(context, false);
        Uri imageUri = context.getContentResolver().insert(insertUri, imageContentValues);
        if (imageUri == null) {
            Log.e(TAG, "插入媒体记录失败");
            return false;
        }

        OutputStream outputStream = null;
        boolean result = false;
        try {
            outputStream = context.getContentResolver().openOutputStream(imageUri);
            // JPEG has no alpha channel, which is why callers flatten transparent bitmaps onto
            // white before reaching this method.
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            // 刷新输出流确保数据写入
            outputStream.flush();
            
            // The pending flag is cleared only after a successful compress. An update that touches
            // zero rows turns the result into failure.
            if (result) {
                imageContentValues.clear();
                imageContentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                int updateCount = context.getContentResolver().update(imageUri, imageContentValues, null, null);
                
                if (updateCount > 0) {
                    Log.d(TAG, "图片保存成功，URI: " + imageUri.toString());
                } else {
                    Log.e(TAG, "更新媒体记录失败");
                    result = false;
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "保存图片到相册失败: " + e.getMessage());
            result = false;
            // 如果保存失败，清理已创建的记录
            try {
                // On an exception the inserted row is deleted, so no empty entry remains. If that
                // delete also throws, the error is only logged.
                context.getContentResolver().delete(imageUri, null, null);
            } catch (Exception deleteError) {
                Log.e(TAG, "删除失败记录失败: " + deleteError.getMessage());
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流失败: " + e.getMessage());
                    // A failure while closing the stream also reports false.
                    result = false;
                }
            }
        }
        return result;
    }
    
    // 保存bitmap到相册 - Android 10+ - 保存为PNG格式
    private static boolean saveBitmapToAlbumAfterQPng(Context context, Bitmap bitmap) {
        // Same sequence as the JPEG variant, but with isPng true and PNG encoding, so transparency
        // survives in the stored image.
        Uri insertUri = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.INTERNAL_CONTENT_URI;

        ContentValues imageContentValues = getImageContentValues(context, true);
        Uri imageUri = context.getContentResolver().insert(insertUri, imageContentValues);
        if (imageUri == null) {
            Log.e(TAG, "插入媒体记录失败");
            return false;
        }

        OutputStream outputStream = null;
        boolean result = false;
        try {
            outputStream = context.getContentResolver().openOutputStream(imageUri);
            // 使用PNG格式压缩，保留透明度
            result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // 刷新输出流确保数据写入
            outputStream.flush();
            
            // As in the JPEG variant, pending is cleared only after a successful compress, and
            // zero updated rows means failure.
            if (result) {
                imageContentValues.clear();
                imageContentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                int updateCount = context.getContentResolver().update(imageUri, imageContentValues, null, null);
                
                if (updateCount > 0) {
                    Log.d(TAG, "PNG图片保存成功，URI: " + imageUri.toString());
                } else {
                    Log.e(TAG, "更新媒体记录失败");
                    result = false;
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "保存PNG图片到相册失败: " + e.getMessage());
            result = false;
            // 如果保存失败，清理已创建的记录
            try {
                // Removes the half-written row when any step throws.
                context.getContentResolver().delete(imageUri, null, null);
            } catch (Exception deleteError) {
                Log.e(TAG, "删除失败记录失败: " + deleteError.getMessage());
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流失败: " + e.getMessage());
                    result = false;
                }
            }
        }
        return result;
    }

    // 保存bitmap到相册 - Android 9及以下
    private static boolean saveBitmapToAlbumBeforeQ(Context context, Bitmap bitmap) {
        // 在SD卡的Pictures文件夹中创建一个目录 - 明确保存为JPEG格式
        File appDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), PIC_DIR_NAME
                + File.separator + System.currentTimeMillis() + ".jpg");

        // Same file-based flow as the PNG variant, but writes JPEG at quality 90 to a .jpg name.
        boolean result = false;
        OutputStream outputStream = null;

        try {
            if (!appDir.exists()) {
                appDir.getParentFile().mkdirs();
                appDir.createNewFile();
            }

            outputStream = new BufferedOutputStream(new FileOutputStream(appDir));
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);

            // 刷新输出流确保数据写入
            outputStream.flush();
            
            // 验证文件是否存在且有内容
            if (result && appDir.exists() && appDir.length() > 0) {
                result = true;
            } else {
                result = false;
            }

            // 写入完成后回收bitmap
            if (!bitmap.isRecycled()) {
                // Recycles the bitmap it was given once the write succeeds or fails without an
                // exception, so a caller must not draw or reuse that bitmap after this returns.
                bitmap.recycle();
            }
            
        } catch (IOException e) {
            Log.e(TAG, "保存图片到相册失败: " + e.getMessage());
            result = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流失败: " + e.getMessage());
                    result = false;
                }
            }
        }
        
        // 只有在文件确实存在时才进行媒体扫描
        if (result) {
            MediaScannerConnection.scanFile(context, new String[]{appDir.getAbsolutePath()},
                    new String[]{"image/*"}, (path, uri) -> {
                        Log.d(TAG, "saveImgToAlbum: 扫描完成 " + path + " " + uri);
                    });
        }

        return result;
    }

    // 获取图片的ContentValues参数
    public static ContentValues getImageContentValues(Context context, boolean isPng) {
        // Shared by both MediaStore image writers, and the returned values are inserted as the
        // row's initial columns.
        ContentValues imageContentValues = new ContentValues();
        
        String mimeType;
        String fileName;
        
        if (isPng) {
            // Each System.currentTimeMillis call is separate, so the name and the three date
            // columns may differ by a millisecond or two.
            fileName = System.currentTimeMillis() + ".png";
            mimeType = "image/png";
        } else {
            fileName = System.currentTimeMillis() + ".jpg";
            mimeType = "image/jpeg";
        }
        
        imageContentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        imageContentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // 保存的位置，相对路径
        imageContentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
                + File.separator + mPicDir.getName());
        // 设置pending状态，写入完成后再清除
        imageContentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        // 时间信息
        imageContentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        imageContentValues.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis());
        imageContentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());

        return imageContentValues;
    }

    // 视频保存函数
    public static boolean saveVideoToAlbum(Context context, String videoFile) {
        Log.d(TAG, "saveVideoToAlbum() videoFile = [" + videoFile + "]");
        // Every video save takes the MediaStore path.
        return saveVideoToAlbumAfterQ(context, videoFile);
    }

    private static boolean saveVideoToAlbumAfterQ(Context context, String videoFile) {
        try {
            ContentResolver resolver = context.getContentResolver();

            File sourceFile = new File(videoFile);
            // 设置参数
            ContentValues createValues = getVideoContentValues(context, sourceFile, System.currentTimeMillis());
            // Video rows always go to the external volume, unlike images, which fall back to
            // internal storage.
            Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, createValues);

            // The copy happens only when the app targets Q or later, and it deletes the source
            // file afterward. A successful save therefore moves the file, and callers must not
            // expect it to remain at its old path.
            copyFileAfterQ(context, resolver, sourceFile, videoUri);

            createValues.clear();
            // The initial values set no IS_PENDING, and this step writes 0 once the copy is done.
            createValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            context.getContentResolver().update(videoUri, createValues, null, null);
            // Asks for a media scan of the new content URI.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri));
            // True whenever nothing threw; the row count returned by update is not checked.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the source in 1 KB chunks to Pictures/PIC_DIR_NAME under the source's own file name,
     * replacing any file already there. If the output cannot be opened, the exception is caught
     * and false returned.
     */
    private static boolean saveVideoToAlbumBeforeQ(Context context, String videoFile) {
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File sourceFile = new File(videoFile);
        File saveFile = new File(picturesDir, PIC_DIR_NAME +
                File.separator + sourceFile.getName());
        FileInputStream fis = null;
        BufferedOutputStream bos = null;
        try {
            fis = new FileInputStream(sourceFile);
            bos = new BufferedOutputStream(new FileOutputStream(saveFile));
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            MediaScannerConnection.scanFile(context, new String[]{saveFile.getAbsolutePath()},
                    new String[]{"video/*"}, (path, uri) -> {
                        Log.d(TAG, "saveVideoToAlbum: " + path + " " + uri);
                    });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private static void copyFileAfterQ(Context context, ContentResolver resolver, File sourceFile,
                                       Uri desUri) throws IOException {
        // Below that target SDK the method returns without writing anything.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
            // try-with-resources closes the output stream before the source file is deleted.
            try (OutputStream os = resolver.openOutputStream(desUri)) {
                Files.copy(sourceFile.toPath(), os);
            }
            sourceFile.delete();
        }
    }

    public static ContentValues getVideoContentValues(Context context, File videoFile, long time) {
        ContentValues contentValues = new ContentValues();
        // Videos go to Pictures/<package name>, not the PIC_DIR_NAME folder used for images. The
        // Images.Media keys work here because they come from MediaColumns, which video rows share.
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES +
                File.separator + context.getPackageName());
        contentValues.put(MediaStore.Images.Media.TITLE, videoFile.getName());
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, videoFile.getName());
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
        // One caller-supplied time fills all three date columns.
        contentValues.put(MediaStore.Images.Media.DATE_TAKEN, time);
        contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, time);
        contentValues.put(MediaStore.Images.Media.DATE_ADDED, time);
        // File.length gives 0 for a missing file, so a bad path still yields a row with size 0
        // until the copy fails.
        contentValues.put(MediaStore.Images.Media.SIZE, videoFile.length());
        return contentValues;
    }
}
