/*
 * Form view with two tappable areas, one for the business license picture and one for the company
 * seal picture, plus a button for copying a seal address. Taps go to the host as request tag 2000
 * or 2001, or as onSealUrlCopyClick. setImage later takes the same tag with a file path, loads the
 * file and shows it in the matching ImageView.
 */
package com.garlator.hdbid.widget.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garlator.hdbid.R;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.FileUtil;

public class CreateUnitLicenseView extends LinearLayout implements View.OnClickListener {

    /**
     * Request tags for the license and seal pictures, shared between onClick and setImage.
     */
    public static final int YYZZ_REQUEST_TAG = 2000;
    public static final int DWGZ_REQUEST_TAG = 2001;

    private RelativeLayout
            mYYZZRL,
            mSealRL;

    private ImageView
            mYYZZIv,
            mSealIv;

    private Button
            mSealCopyBtn;

    private OnLicenseClickListener mListener;

    public CreateUnitLicenseView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and binds the fields that onClick and setImage
     * use.
     */
    public CreateUnitLicenseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_create_unit_license, this);

        mYYZZRL = findViewById(R.id.create_unit_yyzz_rl);
        mYYZZIv = findViewById(R.id.create_unit_yyzz_iv);
        mSealRL = findViewById(R.id.create_unit_seal_rl);
        mSealIv = findViewById(R.id.create_unit_seal_iv);
        mSealCopyBtn = findViewById(R.id.seal_url_copy_btn);

        mYYZZRL.setOnClickListener(this);
        mSealRL.setOnClickListener(this);
        mSealCopyBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignores a repeated tap on the same view id that ButtonUtil judges too fast.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }
        if(v.getId() == R.id.create_unit_yyzz_rl) {
            if(mListener != null) {
                mListener.onLicenseClick(YYZZ_REQUEST_TAG);
            }
        } else if(v.getId() == R.id.create_unit_seal_rl) {
            if(mListener != null) {
                mListener.onLicenseClick(DWGZ_REQUEST_TAG);
            }
        }
        // This check stands apart from the chain above, but the ids differ, so at most one branch
        // runs per tap. Each callback is skipped while no listener is set.
        if(v.getId() == R.id.seal_url_copy_btn) {
            if(mListener != null) {
                mListener.onSealUrlCopyClick();
            }
        }
    }

    /**
     * 设置企业资质的回调接口
     *
     * @param listener OnLicenseClickListener
     */
    public void setOnLicenseClickListener(OnLicenseClickListener listener) {
        mListener = listener;
    }

    public interface OnLicenseClickListener {
        /**
         * 点击图片回调接口
         * @param tag 请求码
         */
        void onLicenseClick(int tag);

        /**
         * 印章地址复制按钮点击回调接口
         */
        void onSealUrlCopyClick();
    }

    /**
     * The ImageView is made visible once its picture is set. Tags other than 2000 and 2001 do
     * nothing.
     */
    public void setImage(int imageClickTag, String filePath) {
        if(imageClickTag == YYZZ_REQUEST_TAG) {
            Bitmap image = FileUtil.readImageFile(filePath);
            mYYZZIv.setImageBitmap(image);
            mYYZZIv.setVisibility(VISIBLE);
        } else if(imageClickTag == DWGZ_REQUEST_TAG) {
            Bitmap image = FileUtil.readImageFile(filePath);
            mSealIv.setImageBitmap(image);
            mSealIv.setVisibility(VISIBLE);
        }
    }
}
