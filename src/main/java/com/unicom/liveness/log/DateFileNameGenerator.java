package com.unicom.liveness.log;

import com.elvishew.xlog.printer.file.naming.FileNameGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public  class  DateFileNameGenerator implements FileNameGenerator {
    /**
     * Starts at 0, so the first call with any later minute always builds a name.
     */
    private long lastTimeMillis = 0;
    /**
     * One formatter per thread, because SimpleDateFormat keeps mutable state and cannot be shared
     * across threads.
     */
    ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA);
        }
    };
    private String currentFileName;
    private String directory;

    public DateFileNameGenerator(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    @Override
    public boolean isFileNameChangeable() {
        return true;
    }

    @Override
    public String generateFileName(int logLevel, long timestamp) {
        // The name is recomputed only when the timestamp falls in another minute than the last one
        // used. Otherwise the cached name is reused. A clock moving backwards also triggers a new
        // name.
        if (timestamp / 60000 != lastTimeMillis / 60000) {
            SimpleDateFormat simpleDateFormat = dateFormat.get();
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            // The result is the directory string, a slash, then the 12-digit "yyyyMMddHHmm" stamp,
            // so each minute's file sits in the one directory.
            currentFileName = getDirectory() + "/" + simpleDateFormat.format(new Date(timestamp));
            lastTimeMillis = timestamp;
        }
        return currentFileName;
    }
}
