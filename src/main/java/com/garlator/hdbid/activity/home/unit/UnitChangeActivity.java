/*
 * Android screen for changing a unit's name, its legal representative, or both, and then sending
 * the change to the server. initializeData reads the unitCode, unitName and taxNo extras and asks
 * UnitService for change info. The changeType the server returns decides which of three panels is
 * shown and how the OK button is handled. Images the user picks come back through onActivityResult
 * and are kept as Base64 strings, one field per panel slot. On OK, the chosen panel checks its own
 * inputs, the required images are checked, and the change is submitted. A free change returns to
 * the unit list; otherwise the payment status decides whether the payment screen opens.
 */
package com.garlator.hdbid.activity.home.unit;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlator.hdbid.MyApplication;
import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.response.OrderPayStatusResponse;
import com.garlator.hdbid.bean.response.UnitChangeMsgResponse;
import com.garlator.hdbid.bean.response.UnitChangeResponse;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.interfaces.UnitChangClickListener;
import com.garlator.hdbid.model.ActivityMgr;
import com.garlator.hdbid.model.UnitMgr;
import com.garlator.hdbid.service.OrderServer;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.FileUtil;
import com.garlator.hdbid.util.GlideEngine;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.util.Util;
import com.garlator.hdbid.widget.unit.UnitChangeAllView;
import com.garlator.hdbid.widget.unit.UnitChangeLegalView;
import com.garlator.hdbid.widget.unit.UnitChangeNameView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the click listener for the OK button and as the UnitChangClickListener each panel calls
 * when an image slot is tapped or the keyboard should close.
 */
public class UnitChangeActivity extends BaseActivity implements View.OnClickListener, UnitChangClickListener {

    /**
     * The three values are compared against the changeType the server returns. Any other value
     * leaves every panel hidden and makes OK do nothing.
     */
    public static final int  UNIT_CHANGE_TYPE_NAME = 1;
    public static final int  UNIT_CHANGE_TYPE_LEGAL= 2;
    public static final int  UNIT_CHANGE_TYPE_ALL= 3;

    private ImageView mLoadingIV;
    private TextView mTipTV;
    private UnitChangeNameView mNameView;
    private UnitChangeLegalView mLegalView;
    private UnitChangeAllView mAllView;
    private Button mOKBtn;

    //统一社会信用代码
    private String mUnitCode;
    /**
     * mUnitName and mTaxNo come from the launching intent. mUnitName is shown as the current name
     * and is also the fallback name passed to the payment screen.
     */
    private String mUnitName;
    private String mTaxNo;
    //变更类型
    private int mChangeType = UNIT_CHANGE_TYPE_NAME;
    //单位证明材料
    private String mNameLicenseImg;
    /**
     * These hold the Base64 data of compressed picked images and stay null until a pick succeeds.
     * Each change type has its own set, and submission checks only the set for mChangeType.
     */
    private String mNameSealImg;
    private String mLegalLicenseImg;
    private String mLegalLegalImg;
    private String mAllLicenseImg;
    private String mAllSealImg;
    private String mAllLegalImg;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_change);
        // Registers this screen with ActivityMgr under its local class name so closeAllActivity
        // can reach it. onDestroy removes it with the same key.
        ActivityMgr.getInstance().putActivity(getLocalClassName(), this);
    }

    @Override
    protected void initializeViews() {
        showTitle("信息变更");
        mLoadingIV = (ImageView) findViewById(R.id.unit_change_loading_iv);
        mTipTV = (TextView) findViewById(R.id.unit_change_tip_iv);
        mNameView = findViewById(R.id.unit_change_name_view);
        mLegalView = findViewById(R.id.unit_change_legal_view);
        mAllView = findViewById(R.id.unit_change_all_view);
        mOKBtn = (Button) findViewById(R.id.unit_change_ok_btn);
        // Only the OK button gets this listener; panel events arrive through the
        // UnitChangClickListener methods instead.
        findViewById(R.id.unit_change_ok_btn).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        Intent intent = getIntent();
        mUnitCode = intent.getStringExtra("unitCode");
        mUnitName = intent.getStringExtra("unitName");
        mTaxNo = intent.getStringExtra("taxNo");
        // Runs after the extras are read because the request is keyed by mUnitCode.
        getUnitChangeMsg();
    }

    //获取单位变更信息
    private void getUnitChangeMsg(){
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        // The spinning indicator stays visible until the change-info callback clears it on both
        // success and failure.
        mLoadingIV.startAnimation(rotateAnim);
        mLoadingIV.setVisibility(View.VISIBLE);

        UnitService.getUnitChangeMsg(mUnitCode, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                mLoadingIV.clearAnimation();
                mLoadingIV.setVisibility(View.GONE);
                if(ret == 0){
                    UnitChangeMsgResponse.ChangeInfo response = (UnitChangeMsgResponse.ChangeInfo)object;
                    // A null payload shows a toast and leaves the OK button hidden, so nothing can
                    // be submitted from this screen.
                    if(response == null){
                        T.showShort("服务返回数据为空");
                        return;
                    }
                    unitChangeAdd(response);
                    // OK becomes visible only after unitChangeAdd has set mChangeType and shown a
                    // panel, so onClick never dispatches on the default type.
                    mOKBtn.setVisibility(View.VISIBLE);
                }else{
                    // On failure, the server's message replaces the form in the tip text view.
                    mTipTV.setText(msg);
                    mTipTV.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //选择图片
    @Override
    public void onUnitChangeClick(int imgType) {
        // The panel's image tag is used as the picker's request code, so it comes back unchanged
        // as requestCode in onActivityResult.
        selectPic(imgType);
    }

    //点击布局，收起键盘
    @Override
    public void onUnitChangeHideKeyBoard() {
        hideKeyBoard();
    }

    @Override
    public void onClick(View v) {
        hideKeyBoard();
        // The duplicate-click guard comes after hideKeyBoard, so the keyboard closes even when a
        // repeat tap is ignored.
        if (ButtonUtil.isFastDoubleClick(v.getId(), 10000L)) // 在10秒以内重复点击
            return;
        if(v.getId() == R.id.unit_change_ok_btn) {
            if(mChangeType == UNIT_CHANGE_TYPE_NAME) {
                unitChangeNameOkAction();
            }else if(mChangeType == UNIT_CHANGE_TYPE_LEGAL) {
                unitChangeLegalOkAction();
            }else if(mChangeType == UNIT_CHANGE_TYPE_ALL) {
                unitChangeAllOkAction();
            }
        }
    }

    private void unitChangeNameOkAction(){
        // The panel checks its own text inputs first; ret 0 carries the new unit name as a String,
        // and any other ret carries the message to toast. Text errors are therefore reported
        // before missing-image errors.
        mNameView.getNewUnitInfo(new BaseValueCallBack(){
            @Override
            public void onResult(Integer ret, String msg, Object object){
                if(ret == 0){
                    if(mNameLicenseImg == null || mNameLicenseImg.length() == 0){
                        T.showShort("请上传营业执照");
                        return;
                    }
                    if(mNameSealImg == null || mNameSealImg.length() == 0){
                        T.showShort("请上传单位公章");
                        return;
                    }
                    String unitName = (String)object;
                    // Fields outside a name change are sent as empty strings. The empty unitName
                    // then makes getPayStatus fall back to mUnitName only in the legal case, not
                    // here.
                    unitInfoChange(unitName,"","",mNameLicenseImg,mNameSealImg,"");
                }else{
                    T.showShort(msg);
                }
            }
        });
    }

    private void unitChangeLegalOkAction(){
        mLegalView.getNewUnitInfo(new BaseValueCallBack(){
            @Override
            public void onResult(Integer ret, String msg, Object object){
                if(ret == 0){
                    if(mLegalLicenseImg == null || mLegalLicenseImg.length() == 0){
                        T.showShort("请上传营业执照");
                        return;
                    }
                    if(mLegalLegalImg == null || mLegalLegalImg.length() == 0){
                        T.showShort("请上传法人章");
                        return;
                    }
                    // The legal panel returns a Map keyed by legalName and legalId. A missing key
                    // yields null, which is passed straight to the service.
                    Map<String,String> map = (Map<String,String> )object;
                    String legalName = map.get("legalName");
                    String legalId = map.get("legalId");
                    // No new name and no seal image are sent. For example, with mUnitName set to
                    // the current name, the payment screen later receives that current name
                    // because unitName here is "".
                    unitInfoChange("",legalName,legalId,mLegalLicenseImg,"",mLegalLegalImg);
                }else{
                    T.showShort(msg);
                }
            }
        });
    }

    private void unitChangeAllOkAction(){
        mAllView.getNewUnitInfo(new BaseValueCallBack(){
            @Override
            public void onResult(Integer ret, String msg, Object object){
                if(ret == 0){
                    if(mAllLicenseImg == null || mAllLicenseImg.length() == 0){
                        T.showShort("请上传营业执照");
                        return;
                    }
                    if(mAllSealImg == null || mAllSealImg.length() == 0){
                        T.showShort("请上传单位公章");
                        return;
                    }
                    if(mAllLegalImg == null || mAllLegalImg.length() == 0){
                        T.showShort("请上传法人章");
                        return;
                    }
                    // The combined panel's Map adds a unitName key to the two legal keys, and all
                    // three images are required.
                    Map<String,String> map = (Map<String,String> )object;
                    String unitName = map.get("unitName");
                    String legalName = map.get("legalName");
                    String legalId = map.get("legalId");
                    unitInfoChange(unitName,legalName,legalId,mAllLicenseImg,mAllSealImg,mAllLegalImg);
                }else{
                    T.showShort(msg);
                }
            }
        });
    }

    /**
     * unitName is final because the callback passes it on to getPayStatus. The loading indicator
     * started here is stopped on every branch, either here or in getPayStatus.
     */
    private void unitInfoChange(final String unitName,String legalName,String legalId,String licensePic,String sealPic,String legalPic){
        startLoading();
        UnitService.unitInfoChange(mUnitCode, mChangeType, unitName, legalName, legalId, licensePic, sealPic, legalPic, new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                // Every branch of this callback either stops the loading indicator itself or hands
                // over to getPayStatus, which stops it.
                if(ret == 0){
                    UnitChangeResponse.PayData payData = (UnitChangeResponse.PayData)object;
                    if(payData == null){
                        // A null payData ends the flow silently, with no toast and no navigation.
                        stopLoading();
                        return;
                    }
                    // Objects.equals with the boxed 1 means a null or any other ifFree value takes
                    // the paid path and queries the payment status. Only a value equal to 1
                    // returns directly to the list.
                    if(!Objects.equals(payData.getIfFree(), 1)){
                        getPayStatus(unitName);
                    }else{
                        stopLoading();
                        T.showShort(msg);
                        // Clears the list cached in UnitMgr, opens UnitListActivity, then calls
                        // closeAllActivity on the registry this screen joined in setContentView.
                        UnitMgr.getInstance().clearUnitList();
                        Intent intent = new Intent(UnitChangeActivity .this, UnitListActivity.class);
                        startActivity(intent);
                        ActivityMgr.getInstance().closeAllActivity();
                    }
                }else{
                    stopLoading();
                    T.showShort(msg);
                }
            }
        });
    }

    private void getPayStatus(final String unitName){
        OrderServer.getOrderPayStatus(mUnitCode, "3", new BaseValueCallBack() {
            @Override
            public void onResult(Integer ret, String msg, Object object) {
                // Stopped before any branch so the indicator ends on success, a null payload and
                // failure alike.
                stopLoading();
                if(ret == 0){
                    OrderPayStatusResponse.OrderPayStatus response = (OrderPayStatusResponse.OrderPayStatus)object;
                    if(response == null){
                        T.showShort("服务返回数据为空");
                        return;
                    }
                    // payStatus 0 or 2 opens the payment screen, and 1 returns to the unit list.
                    // Any other value only stops loading and stays on this screen.
                    if(response.getPayStatus() == 0 || response.getPayStatus() == 2){
                        Intent intent = new Intent(UnitChangeActivity.this, UnitChangePayActivity.class);
                        intent.putExtra("unitCode", mUnitCode);
                        // An empty unitName, as sent for a legal-only change, falls back to the
                        // name received in the intent.
                        if(TextUtils.isEmpty(unitName)){
                            intent.putExtra("unitName", mUnitName);
                        }else{
                            intent.putExtra("unitName", unitName);
                        }
                        intent.putExtra("taxNo", mTaxNo);
                        // The price shown on the payment screen comes from the pay-status
                        // response, not from the change submission.
                        intent.putExtra("price", response.getPrice());
                        startActivity(intent);
                    }else if(response.getPayStatus() == 1){
                        UnitMgr.getInstance().clearUnitList();
                        Intent intent = new Intent(UnitChangeActivity .this, UnitListActivity.class);
                        startActivity(intent);
                        ActivityMgr.getInstance().closeAllActivity();
                    }
                }else{
                    T.showShort(msg);
                }
            }
        });
    }

    private void unitChangeAdd(UnitChangeMsgResponse.ChangeInfo item){
        // The server's type replaces the UNIT_CHANGE_TYPE_NAME default and from then on decides
        // which panel OK validates and which image set is checked.
        mChangeType = item.getChangeType();
        if(mChangeType == UNIT_CHANGE_TYPE_NAME) {
            // The name panel gets the current name from the intent and getEntName from the server.
            mNameView.setUnitInfo(mUnitName,item.getEntName());
            mNameView.setOnChangeNameClickListener(this);
            mNameView.setVisibility(View.VISIBLE);
        }else if(mChangeType == UNIT_CHANGE_TYPE_LEGAL) {
            mLegalView.setUnitInfo(item.getLegalName(),item.getLegalIdno());
            mLegalView.setOnChangeLegalClickListener(this);
            mLegalView.setVisibility(View.VISIBLE);
        }else if(mChangeType == UNIT_CHANGE_TYPE_ALL) {
            mAllView.setUnitInfo(mUnitName,item.getEntName(),item.getLegalName(),item.getLegalIdno());
            mAllView.setOnChangeAllClickListener(this);
            mAllView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * type is passed to forResult as the request code, so onActivityResult can match it against
     * the panels' tag constants. Exactly one image is picked, editing is enabled, and compression
     * is on.
     */
    private void selectPic(final int type){
        //进入相册
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .setCaptureLoadingColor(ContextCompat.getColor(MyApplication.getContext(),R.color.font_main))// 设置拍照调用相机启动时的loading颜色
                .maxSelectNum(1)// 最大图片选择数量 int
                .minSelectNum(1)// 最小选择数量 int
                .isEditorImage(true)//是否编辑图片
                .isCompress(true)
                .freeStyleCropMode(0)
                .minimumCompressSize(300)// 小于300kb的图片不压缩
                .forResult(type);//结果回调onActivityResult code
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing, so any image chosen earlier for that slot is kept.
        if (resultCode == RESULT_OK) {
            //图片选择结果回调
            List<LocalMedia> result = PictureSelector.obtainMultipleResult(data);
            // An empty or null result list is ignored, and the slot keeps its previous value.
            if(result==null || result.size() == 0) {
                return;
            }
            LocalMedia media = result.get(0);
            Util.logDebug("是否压缩: " + media.isCompressed());
            Util.logDebug("压缩: " + media.getCompressPath());
            Util.logDebug("原图: " + media.getPath());
            Util.logDebug("绝对路径: " + media.getRealPath());
            Util.logDebug("是否裁剪: " + media.isCut());
            Util.logDebug("裁剪: " + media.getCutPath());
            Util.logDebug("是否开启原图: " + media.isOriginal());
            Util.logDebug("原图路径: " + media.getOriginalPath());
            Util.logDebug("Android Q 特有Path: " + media.getAndroidQToPath());
            Util.logDebug("宽高: " + media.getWidth() + "x" + media.getHeight());
            Util.logDebug("Size: " + media.getSize());
            // Only compressed results are accepted, because both the stored Base64 data and the
            // panel preview are read from getCompressPath.
            if (!media.isCompressed()) {
                T.showShort("获取图片失败");
                return;
            }
            if(media!=null) {
                // The request code picks the slot: its Base64 field is filled for upload and the
                // owning panel gets the file path to preview. Unknown codes fall through to
                // default and are ignored.
                switch (requestCode) {
                    case UnitChangeNameView.UNIT_CHANGE_NAME_LICENSE_TAG:
                        if(media.isCompressed()) {
                            mNameLicenseImg = FileUtil.readFileDataToBase64( media.getCompressPath());
                            mNameView.setImage(requestCode,media.getCompressPath());
                        }
                        break;
                    case UnitChangeNameView.UNIT_CHANGE_NAME_SEAL_TAG:
                        if(media.isCompressed()) {
                            mNameSealImg = FileUtil.readFileDataToBase64( media.getCompressPath());
                            mNameView.setImage(requestCode,media.getCompressPath());
                        }
                        break;
                    case UnitChangeLegalView.UNIT_CHANGE_LEGAL_LICENSE_TAG:
                        if(media.isCompressed()) {
                            mLegalLicenseImg = FileUtil.readFileDataToBase64( media.getCompressPath());
                            mLegalView.setImage(requestCode,media.getCompressPath());
                        }
                        break;
                    case UnitChangeLegalView.UNIT_CHANGE_LEGAL_LEGAL_TAG:
                        if(media.isCompressed()) {
                            mLegalLegalImg = FileUtil.readFileDataToBase64( media.getCompressPath());
                            mLegalView.setImage(requestCode,media.getCompressPath());
                        }
                        break;
                    case UnitChangeAllView.UNIT_CHANGE_ALL_LICENSE_TAG:
                        if(media.isCompressed()) {
                            mAllLicenseImg = FileUtil.readFileDataToBase64( media.getCompressPath());
                            mAllView.setImage(requestCode,media.getCompressPath());
                        }
                        break;
                    case UnitChangeAllView.UNIT_CHANGE_ALL_SEAL_TAG:
                        if(media.isCompressed()) {
                            mAllSealImg = FileUtil.readFileDataToBase64( media.getCompressPath());
                            mAllView.setImage(requestCode,media.getCompressPath());
                        }
                        break;
                    case UnitChangeAllView.UNIT_CHANGE_ALL_LEGAL_TAG:
                        if(media.isCompressed()) {
                            mAllLegalImg = FileUtil.readFileDataToBase64(media.getCompressPath());
                            mAllView.setImage(requestCode,media.getCompressPath());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the ActivityMgr entry added in setContentView, using the same local class name
        // as the key.
        ActivityMgr.getInstance().closeActivity(getLocalClassName());
    }
}
