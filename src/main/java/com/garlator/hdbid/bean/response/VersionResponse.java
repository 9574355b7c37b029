/*
 * Adds three text fields under data, a version name, a url and content text, each null until it is
 * filled.
 */
package com.garlator.hdbid.bean.response;

public class VersionResponse extends BaseResponse {

    private VersionData data;

    public VersionData getData() {
        return data;
    }

    public static class VersionData {
        private String versionName;
        private String url;
        private String content;

        public String getVersionName() {
            return versionName;
        }

        public String getUrl() {
            return url;
        }

        public String getContent() {
            return content;
        }
    }
}
