/*
 * Customer-service screen offering two help channels, each of which opens a web page in
 * WebViewActivity. On start it silently fetches both channel URLs and caches them in two fields. A
 * tap on a channel whose URL is still missing fetches again with a loading indicator and opens the
 * page once the URL arrives. A tap on a channel whose URL is already cached opens the page at
 * once.
 */
package com.garlator.hdbid.activity.mine;

import android.content.Intent;
import android.view.View;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.activity.common.WebViewActivity;
import com.garlator.hdbid.bean.response.ResourceResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.service.UtilService;
import com.garlator.hdbid.util.T;

public class MineServerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Type codes passed to UtilService.getResourceUrl. Only "1" and "2" make the callback open a
     * page after fetching. "4" is used for the silent fetch on start, which opens nothing.
     */
    private static final String SERVER_TYPE_VIDEO = "1";
    private static final String SERVER_TYPE_WORD = "2";
    private static final String SERVER_TYPE_ALL = "4";

    /**
     * Cached URLs stay null until a fetch succeeds. A null or empty value makes the next tap fetch
     * again instead of opening the page.
     */
    private String mVideoUrl;
    private String mWordUrl;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_mine_server);
    }

    @Override
    protected void initializeViews() {
        showTitle("客服");
        findViewById(R.id.mine_kefu_shipin).setOnClickListener(this);
        findViewById(R.id.mine_kefu_wenzi).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        getResourceUrl(SERVER_TYPE_ALL, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mine_kefu_shipin) {//客服视频
            if (mVideoUrl == null || mVideoUrl.isEmpty()) {
                getResourceUrl(SERVER_TYPE_VIDEO, true);
            } else {
                openServerVideo();
            }
        } else if (v.getId() == R.id.mine_kefu_wenzi) {//客服文字
            if (mWordUrl == null || mWordUrl.isEmpty()) {
                getResourceUrl(SERVER_TYPE_WORD, true);
            } else {
                openServerWord();
            }
        }
    }

    /**
     * isLoad controls both the loading indicator and the error toasts, so the fetch on start fails
     * without any visible sign. Example: tapping video while mVideoUrl is null calls
     * getResourceUrl("1", true), which shows the spinner; on ret 0 both URLs are stored and
     * openServerVideo runs.
     */
    private void getResourceUrl(String type, Boolean isLoad) {
        if (isLoad) {
            startLoading();
        }
        UtilService.getResourceUrl(type, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                if (isLoad) {
                    stopLoading();
                }
                // A nonzero ret means failure, and the cached URLs are left as they were.
                if (ret != 0) {
                    if (isLoad) {
                        T.showShort(msg);
                    }
                    return;
                }
                ResourceResponse.ResourceData data = (ResourceResponse.ResourceData) object;
                if (data == null) {
                    if (isLoad) {
                        T.showShort("获取资源失败");
                    }
                    return;
                }
                // Both URLs are overwritten whichever type was requested, so fetching one channel
                // also refreshes the other.
                mVideoUrl = data.getVideoUrl();
                mWordUrl = data.getWordUrl();

                // Type "4" matches neither branch, so the fetch on start only fills the cache.
                if (type.equals(SERVER_TYPE_VIDEO)) {
                    openServerVideo();
                } else if (type.equals(SERVER_TYPE_WORD)) {
                    openServerWord();
                }
            }
        });

    }

    /**
     * The page is launched with "title" and "url" extras. The video and text variants differ only
     * in which cached URL they pass.
     */
    private void openServerVideo() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", "客服");
        intent.putExtra("url", mVideoUrl);
        startActivity(intent);
    }


    private void openServerWord() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", "客服");
        intent.putExtra("url", mWordUrl);
        startActivity(intent);
    }

}
