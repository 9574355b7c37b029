/*
 * Hosts the app's three bottom tabs and runs startup work. onCreate inflates the layout. initView
 * then asks for storage permissions, starting an update check only when they are granted, builds
 * the tab titles and fills a FragmentTabHost. initData may then open UnitJoinActivity on top.
 * tabItems, tabImages and fragmentArr are read by the same index, so entry i of each belongs to
 * tab i. Callers can show and dismiss a loading dialog, and two back presses within two seconds
 * send the user to the home screen and end the process.
 */
package com.garlator.hdbid.activity.main;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.home.unit.UnitJoinActivity;
import com.garlator.hdbid.update.UpdateManager;
import com.garlator.hdbid.util.ScreenUtil;
import com.garlator.hdbid.util.Util;
import com.garlator.hdbid.widget.LoadDialog;
import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * 主页
 */
public class MainActivity extends AppCompatActivity {

    private RxPermissions rxPermissions;

    // Tab页面标题
    private String[] tabItems;
    // Tab页面图标ID
    private final int[] tabImages = {
            R.drawable.tab_home_img_bg,
            R.drawable.tab_msg_img_bg,
            R.drawable.tab_mine_img_bg,
    };

    // fragment数组
    private final Class<?>[] fragmentArr = {
            HomeFragment.class,
            MsgFragment.class,
            MineFragment.class,
    };
    /**
     * Time of the last back press that showed the exit hint. Starting at 0 makes the first press
     * always show the hint.
     */
    private long mExitTime = 0;

    /**
     * Non-null only while a dialog is showing. startLoading and stopLoading use it as their only
     * flag, so repeated startLoading calls show a single dialog.
     */
    protected LoadDialog mLoadDlg = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        initView();
        initData();
    }

    private void initView() {
        // 设置透明状态栏
        ScreenUtil.setTranslucentStatus(this);

        rxPermissions = new RxPermissions(this);
        // RxPermissions emits one Boolean for the whole request, true only when every listed
        // permission is granted, so any refusal skips the update check.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Throwable {
                Util.logDebug("permissions: " + granted);
                if (granted)
                    new UpdateManager(MainActivity.this).checkUpdate();
            }
        });

        // The titles must exist before initViewPage runs, because it reads tabItems for each tab's
        // tag and label.
        tabItems = new String[]{getResources().getString(R.string.tab_home_title),
                getResources().getString(R.string.tab_msg_title),
                getResources().getString(R.string.tab_mine_title)};
        initViewPage();
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing extra defaults to 1, so only an explicit 2 opens UnitJoinActivity, which is
        // passed userType 0.
        int intoType = intent.getIntExtra("intoType", 1);

        if (intoType == 2) {
            Intent intent1 = new Intent(this, UnitJoinActivity.class);
            intent1.putExtra("userType", 0);
            startActivity(intent1);
        }

    }

    public void startLoading() {
        if (mLoadDlg == null) {
            mLoadDlg = new LoadDialog(this, R.style.CustomDialog);
            mLoadDlg.show();
        }
    }

    public void stopLoading() {
        if (mLoadDlg != null) {
            mLoadDlg.dismiss();
            mLoadDlg = null;
        }
    }

    private void initViewPage() {
        FragmentTabHost mTabHost = findViewById(R.id.main_tab_host);
        // setup must run before addTab. main_content is the container that receives the selected
        // tab's fragment.
        mTabHost.setup(this,getSupportFragmentManager(), R.id.main_content);

        // The loop is bounded by tabItems, so tabImages and fragmentArr need at least as many
        // entries.
        for(int i=0;i<tabItems.length;i++){
            mTabHost.addTab(mTabHost.newTabSpec(tabItems[i]).setIndicator(getTabItemView(i)), fragmentArr[i], null);
            // 设置Tab按钮的背景
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bar_bg);
            mTabHost.getTabWidget().setDividerDrawable(null);
        }
    }

    private View getTabItemView(int index){
        View view = View.inflate(this, R.layout.layout_tab_item,null);

        ImageView tabImageView = view.findViewById(R.id.tab_image_iv);
        tabImageView.setImageResource(tabImages[index]);

        TextView tabTitleTV = view.findViewById(R.id.tab_title_tv);
        tabTitleTV.setText(tabItems[index]);

        return view;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Example: presses at 10000 and 11500 ms differ by 1500, which is not above 2000, so
            // the second press leaves. A gap of exactly 2000 ms also leaves, and only gaps above
            // 2000 show the hint again.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Toast.makeText(this, R.string.app_exit_tip, Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                // 跳回系统桌面
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
                System.exit(0);
            }
            // Back is consumed in both branches, so the activity's default back handling never
            // runs.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
