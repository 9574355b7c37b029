/*
 * Static file helpers: app-private writes, bitmap loading with or without EXIF rotation, Base64
 * encoding of a whole file, and recursive delete and copy of directories. Failures show up as
 * return values (null, "" or false) or a printed stack trace, not as thrown exceptions.
 * deleteDirectory and deleteFile call each other for nested folders, and copyFolder recurses into
 * itself.
 */
package com.garlator.hdbid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtil {

    // 以字节为单位写入文件数据
    public static void writeData(Context mContext, String fileName, byte[] data) {
        // Null or empty data returns before the file is opened, so any existing file keeps its
        // content.
        if (data == null) {
            return;
        }

        int len = data.length;
        if (len == 0) {
            return;
        }

        try {
            // MODE_PRIVATE replaces any earlier content. Errors are only printed, so the caller
            // cannot tell whether the write succeeded.
            try (FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                fos.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取文件图片
    public static Bitmap readImage(String fileName) {
        try {
            ExifInterface exif = new ExifInterface(fileName);
            int rotate = 0;
            // 读取图片中相机方向信息
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are mapped; flipped, transposed and unknown
            // orientations fall back to 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    rotate = 0;
                    break;
            }

            Bitmap bitmap;
            // The bitmap is decoded without its EXIF orientation, so the Matrix below applies the
            // rotation. An undecodable file ends in the catch and yields null.
            try (FileInputStream fis = new FileInputStream(fileName)) {
                bitmap = BitmapFactory.decodeStream(fis);
            }
            Matrix mat = new Matrix();
            mat.setRotate(rotate);
            // A 90 or 270 rotation swaps the dimensions, so a 4000x3000 image comes back as
            // 3000x4000; the true flag filters pixels while rotating.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        } catch (Exception e) {
            return null;
        }
    }

    // 读取文件图片
    public static Bitmap readImageFile(String fileName) {
        // No EXIF rotation is applied here; a missing or undecodable file returns null.
        try (FileInputStream fis = new FileInputStream(fileName)) {
            return BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            return null;
        }
    }

    // 将文件内容转换为base64
    public static String readFileDataToBase64(String strFilePath) {
        String strValue = "";

        try {
            File file = new File(strFilePath);
            // A missing file and any read error both return "", which cannot be told apart from an
            // empty file.
            if (!file.exists()) {
                return strValue;
            }

            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // The whole file is gathered in memory in 512-byte chunks before it is encoded.
            byte[] buff = new byte[512];
            int len = 0;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }

            out.close();
            in.close();

            strValue = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {

        }

        return strValue;
    }

    // 删除文件夹
    public static boolean deleteDirectory(String filePath) {
        boolean bDeleteRet = true;

        // A trailing separator is appended before the existence and directory checks.
        if (!filePath.endsWith(File.separator)) {
            filePath += File.separator;
        }

        File file = new File(filePath);
        // The result is false when the path is missing or is not a directory.
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }

        File[] files = file.listFiles();
        // Deletion stops at the first child that fails, leaving the remaining entries and this
        // directory in place.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                bDeleteRet = deleteFile(files[i].getAbsolutePath());
                if (!bDeleteRet) {
                    break;
                }
            } else {
                bDeleteRet = deleteDirectory(files[i].getAbsolutePath());
                if (!bDeleteRet) {
                    break;
                }
            }
        }

        if (!bDeleteRet) {
            return false;
        }

        // The directory itself is deleted only after all its children have been removed.
        return file.delete();
    }

    // 删除单个文件
    public static boolean deleteFile(String filePath) {
        boolean bRet = false;

        File file = new File(filePath);
        // The result is false for missing paths and for directories.
        if (file.isFile() && file.exists()) {
            bRet = file.delete();
        }

        return bRet;
    }

    // 复制整个文件夹内容
    public static boolean copyFolder(String oldPath, String newPath) {
        try {
            File newDir = new File(newPath);
            // The target is created along with any parents; if it already exists it is reused, and
            // files with the same name are overwritten.
            if (!newDir.exists() && !newDir.mkdirs()) {
                return false;
            }
            File oldDir = new File(oldPath);
            String[] file = oldDir.list();
            File path = null;
            // list() returns bare names, so each full path is rebuilt with or without an added
            // separator.
            for (int i = 0; i < file.length; i++) {
                if (oldPath.endsWith(File.separator)) {
                    path = new File(oldPath + file[i]);
                } else {
                    path = new File(oldPath + File.separator + file[i]);
                }

                if (path.isDirectory()) {
                    // 先创建文件夹; a subfolder that fails to copy fails the whole copy
                    if (!copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i])) {
                        return false;
                    }
                } else if (path.exists() && path.isFile() && path.canRead()) {
                    try (FileInputStream fis = new FileInputStream(path);
                         FileOutputStream fos = new FileOutputStream(newPath + "/" + path.getName())) {
                        int len = 0;
                        byte[] buff = new byte[1024];
                        while ((len = fis.read(buff)) != -1) {
                            fos.write(buff, 0, len);
                        }
                        fos.flush();
                    }
                }
            }
        } catch (Exception e) {
            // Any I/O error returns false, but files already copied stay in the target; the
            // streams are closed either way.
            return false;
        }

        // The result is true even when some entries were skipped.
        return true;
    }
}
