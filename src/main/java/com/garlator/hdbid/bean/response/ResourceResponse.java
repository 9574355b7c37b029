/*
 * Response whose data groups five resource URLs: video, word, service, book and help. Each field
 * is a plain string that is null when the server omits it, so callers must null-check before
 * opening a link.
 */
package com.garlator.hdbid.bean.response;

public class ResourceResponse extends BaseResponse {

    private ResourceData data;

    public ResourceData getData() {
        return data;
    }

    public void setData(ResourceData data) {
        this.data = data;
    }

    /**
     * Holds only strings; nothing here checks that a value is a well-formed URL.
     */
    public static class ResourceData {
        private String videoUrl;
        private String wordUrl;
        private String serviceUrl;
        private String bookUrl;
        private String helpUrl;

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getWordUrl() {
            return wordUrl;
        }

        public void setWordUrl(String wordUrl) {
            this.wordUrl = wordUrl;
        }

        public String getServiceUrl() {
            return serviceUrl;
        }

        public void setServiceUrl(String serviceUrl) {
            this.serviceUrl = serviceUrl;
        }

        public String getBookUrl() {
            return bookUrl;
        }

        public void setBookUrl(String bookUrl) {
            this.bookUrl = bookUrl;
        }

        public String getHelpUrl() {
            return helpUrl;
        }

        public void setHelpUrl(String helpUrl) {
            this.helpUrl = helpUrl;
        }
    }
}
