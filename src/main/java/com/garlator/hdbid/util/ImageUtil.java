package com.garlator.hdbid.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Scales decoded images down to a fixed target size and encodes them as Base64 JPEG.
 */
public class ImageUtil {
    /**
     * 压缩图片文件
     * @param imgPath 图片文件路径
     * @return 压缩后的图片
     */
    public static Bitmap compressImg(String imgPath) {
        try {
            Bitmap bm = FileUtil.readImageFile(imgPath);
            if (bm == null) {
                return null;
            }

            // Landscape or square images are capped by width and portrait images by height.
            // Images already within the target are left at their size.
            if (bm.getWidth() >= bm.getHeight()) {
                bm = resizeBitmap(bm, 200);
            } else {
                bm = resizeBitmapY(bm, 200);
            }
            Util.logDebug("...... image width: " + bm.getWidth() + " height: " + bm.getHeight());
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 根据指定宽度压缩图片文件
     * @param imgPath 图片文件路径
     * @param width 指定宽度
     * @return 压缩后的图片
     */
    public static Bitmap compressImg(String imgPath, int width) {
        try {
            Bitmap bm = FileUtil.readImageFile(imgPath);
            if (bm == null) {
                return null;
            }

            if (bm.getWidth() >= bm.getHeight()) {
                bm = resizeBitmap(bm, width);
            } else {
                bm = resizeBitmapY(bm, width);
            }
            Util.logDebug("...... image width: " + bm.getWidth() + " height: " + bm.getHeight());
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 压缩图片文件并进行Base64编码
     * @param imgPath 图片路径
     * @return 返回Base64后的图片
     */
    public static String compressImgToBase64(String imgPath) {
        if (imgPath == null || imgPath.length() == 0) {
            return "";
        }

        Bitmap bm = compressImg(imgPath);
        if (bm == null) {
            return "";
        }

        //bm --> byte
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 means the resize is the only size reduction applied before encoding.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        Util.logDebug("...... image length: " + data.length);

        //byte --> base64 string
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }


    /**
     * 根据指定宽度压缩图片文件并进行Base64编码
     * @param imgPath 图片路径
     * @param width 指定宽度
     * @return 返回Base64后的图片
     */
    public static String compressImgToBase64(String imgPath, int width) {
        if (imgPath == null || imgPath.length() == 0) {
            return "";
        }

        Bitmap bm = compressImg(imgPath, width);
        if (bm == null) {
            return "";
        }

        //bm --> byte
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        Util.logDebug("...... image length: " + data.length);

        //byte --> base64 string
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }


    /**
     * 适用于：宽大于等于高
     * 对图片进行Resize操作
     * @param bitmap 待处理的图片
     * @param newWidth 新图片宽度
     * @return 处理后的图片
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth) {
        // An image already within the target width comes back as the same instance and is not
        // recycled.
        if (bitmap.getWidth() <= newWidth) {
            return  bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float)newWidth) / width;
        // 新高度取整
        int newHeight = (int) ((float) height / width * newWidth);
        float scaleHeight = newHeight / (float) height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // 创建新的bitmap，具有正确的大小和缩放的原始位图的内容。
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        //原始的需要释放
        bitmap.recycle();
        // The input bitmap has been recycled by this point, so callers must use only the returned
        // bitmap.
        return resizedBitmap;
    }


    /**
     * 适用于：高大于宽
     * 对图片进行Resize操作
     * @param bitmap 待处理的图片
     * @param newHeight 新图片高度
     * @return 处理后的图片
     */
    public static Bitmap resizeBitmapY(Bitmap bitmap, int newHeight) {
        // An image already within the target height comes back as the same instance and is not
        // recycled.
        if (bitmap.getHeight() <= newHeight) {
            return  bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleHeight = ((float)newHeight) / height;
        // 新宽度取整
        int newWidth = (int) ((float) width / height * newHeight);
        float scaleWidth = newWidth / (float) width;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // 创建新的bitmap，具有正确的大小和缩放的原始位图的内容。
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        //原始的需要释放
        bitmap.recycle();
        return resizedBitmap;
    }
}
