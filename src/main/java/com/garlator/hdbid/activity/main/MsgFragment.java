/*
 * Switches the message tab between two panels, an auth list and a use list, each with its own
 * header, title and underline. Tapping a header calls msgTypeSwitch, which recolors both titles,
 * shows one panel and its underline, and hides the other. onResume always returns to the use panel
 * and refreshes it, so a switch to the auth panel lasts only until the tab resumes again. The root
 * view is inflated once and reused, and it is detached from any old parent before being returned.
 */
package com.garlator.hdbid.activity.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garlator.hdbid.R;
import com.garlator.hdbid.widget.msg.MsgAuthView;
import com.garlator.hdbid.widget.msg.MsgUseView;

/**
 * Tab页 消息
 */
public class MsgFragment extends Fragment implements View.OnClickListener {

    private View mView;
    private RelativeLayout mAuthHeaderRL;
    private TextView mAuthTitleTV;
    private ImageView mAuthLineIV;
    private MsgAuthView mAuthView;
    private RelativeLayout mUseHeaderRL;
    private TextView mUseTitleTV;
    private ImageView mUseLineIV;
    private MsgUseView mUseView;

    /**
     * These are the values msgTypeSwitch acts on; any other value changes nothing.
     */
    public static final int MSG_TYPE_AUTH = 1;
    public static final int MSG_TYPE_USE = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null == mView) {
            mView = inflater.inflate(R.layout.fragment_msg,container,false);
            initView(mView);
        }else{
            ViewGroup viewGroup = (ViewGroup) mView.getParent();
            if (null != viewGroup) {
                viewGroup.removeView(mView);
            }
        }
        return mView;
    }

    private void initView(View view) {
        mAuthHeaderRL = view.findViewById(R.id.msg_auth_header_rl);
        mAuthTitleTV = view.findViewById(R.id.msg_auth_title_tv);
        mAuthLineIV = view.findViewById(R.id.msg_auth_line_iv);
        mAuthView = view.findViewById(R.id.msg_auth_view);

        mUseHeaderRL = view.findViewById(R.id.msg_use_header_rl);
        mUseTitleTV = view.findViewById(R.id.msg_use_title_tv);
        mUseLineIV = view.findViewById(R.id.msg_use_line_iv);
        mUseView = view.findViewById(R.id.msg_use_view);

        mAuthHeaderRL.setOnClickListener(this);
        mUseHeaderRL.setOnClickListener(this);
    }

    private void initData(){
        // Each resume resets the tab to the use panel, and that branch also calls refreshData.
        msgTypeSwitch(MSG_TYPE_USE);
    }

    @Override
    public void onResume() {
        super.onResume();

        initData();
    }

    private void msgTypeSwitch(int msgType) {
        // The two branches mirror each other. The chosen title gets font_main and its line and
        // view become VISIBLE; the other title gets font_black and its line and view become GONE.
        if (msgType == MSG_TYPE_AUTH) {
            mAuthTitleTV.setTextColor(getResources().getColor(R.color.font_main));
            mAuthLineIV.setVisibility(View.VISIBLE);
            mAuthView.setVisibility(View.VISIBLE);

            mUseTitleTV.setTextColor(getResources().getColor(R.color.font_black));
            mUseLineIV.setVisibility(View.GONE);
            mUseView.setVisibility(View.GONE);
        } else if (msgType == MSG_TYPE_USE) {
            mUseTitleTV.setTextColor(getResources().getColor(R.color.font_main));
            mUseLineIV.setVisibility(View.VISIBLE);
            mUseView.setVisibility(View.VISIBLE);

            mAuthTitleTV.setTextColor(getResources().getColor(R.color.font_black));
            mAuthLineIV.setVisibility(View.GONE);
            mAuthView.setVisibility(View.GONE);

            // 刷新数据
            mUseView.refreshData();
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.msg_auth_header_rl) {
            msgTypeSwitch(MSG_TYPE_AUTH);
        } else if (v.getId() == R.id.msg_use_header_rl) {
            msgTypeSwitch(MSG_TYPE_USE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
