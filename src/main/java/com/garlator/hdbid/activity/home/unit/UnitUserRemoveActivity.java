/*
 * Removes one employee from a unit once the user has entered a reason. The employee id and unit
 * code come from the launching intent. The confirm button sends them, with the reason, to
 * UnitService.unitUserDel and closes the screen on success.
 */
package com.garlator.hdbid.activity.home.unit;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.service.UnitService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.T;

public class UnitUserRemoveActivity extends BaseActivity implements View.OnClickListener {
    private EditText mContentET;
    private Integer mUnitUserId;
    private String mUnitCode;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_unit_user_remove);
    }

    @Override
    protected void initializeViews() {
        showTitle("人员移除");
        mContentET = findViewById(R.id.user_remove_content_et);
        findViewById(R.id.user_remove_ok_btn).setOnClickListener(this);
        findViewById(R.id.user_remove_ll).setOnClickListener(this);
    }

    @Override
    protected void initializeData() {
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent.
        mUnitUserId = intent.getIntExtra("unitUserId", 0);
        mUnitCode = intent.getStringExtra("unitCode");
    }

    @Override
    public void onClick(View view) {
        // Runs for every click, so tapping the background layout only dismisses the keyboard.
        hideKeyBoard();
        if (ButtonUtil.isFastDoubleClick(view.getId())) {
            return;
        }
        if (view.getId() == R.id.user_remove_ok_btn) {
            String content = mContentET.getText().toString();
            // Only an empty string is rejected; whitespace-only text is sent as entered.
            if (content.isEmpty()) {
                T.showShort("请输入移除原因");
                return;
            }
            startLoading();
            UnitService.unitUserDel(mUnitCode, mUnitUserId, content, new BaseCallBack() {
                @Override
                public void onResult(Integer ret, String msg) {
                    // Loading stops for both outcomes; on failure the screen stays open with the
                    // server message so the user can retry.
                    stopLoading();
                    if (ret != 0) {
                        T.showShort(msg);
                    } else {
                        T.showShort("移除成功");
                        finishActivity();
                    }
                }
            });
        }
    }
}
