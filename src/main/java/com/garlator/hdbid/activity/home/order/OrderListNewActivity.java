/*
 * Presents orders under three tabs: a RadioGroup header and a ViewPager2 of three fragments kept
 * in step with each other. Swiping a page checks the matching radio button, and checking a button
 * moves the pager to the matching page. initializeData and onItemClick do nothing here.
 */
package com.garlator.hdbid.activity.home.order;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.interfaces.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表
 */
public class OrderListNewActivity extends BaseActivity implements OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioButton rb_todo, rb_invoice, rb_done;

    private RadioGroup rg_order;// 导航条容器

    private ViewPager2 vp;// 页面容器

    private ArrayList<Fragment> fragments;// 页卡视图集合

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_order_list2);
    }

    @Override
    protected void initializeViews() {
        showTitle("订单中心");
        rg_order = findViewById(R.id.rg_order);
        rb_todo = findViewById(R.id.rb_orderTodo);// 代办订单
        rb_invoice = findViewById(R.id.rb_orderInvoice);// 可开票订单
        rb_done = findViewById(R.id.rb_orderDone);// 已完成
        rg_order.setOnCheckedChangeListener(this);// 添加监听器
        // The order of this list fixes the page indexes (0 to-do, 1 invoiceable, 2 done). Both
        // switch statements rely on that order.
        fragments = new ArrayList<>();
        fragments.add(new FragmentOrderTodo());
        fragments.add(new FragmentOrderInvoice());
        fragments.add(new FragmentOrderDone());
        vp = findViewById(R.id.vp);
        MyFragmentPagerAdapter fragmentAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), getLifecycle(), fragments);
        vp.setAdapter(fragmentAdapter);
        // Checking a button here also fires onCheckedChanged, which calls setCurrentItem with the
        // index already shown.
        vp.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                switch (position) {
                    case 0:
                        rb_todo.setChecked(true);
                        break;
                    case 1:
                        rb_invoice.setChecked(true);
                        break;
                    case 2:
                        rb_done.setChecked(true);
                        break;
                }
            }
        });
    }

    /**
     * 与顶部导航条进行联动 RadioGroup监听 && 切换界面
     *
     * @param checkedId   选中的按钮id
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids outside these three cases leave the current page unchanged.
        switch (checkedId) {
            case R.id.rb_orderTodo:
                vp.setCurrentItem(0);
                break;
            case R.id.rb_orderInvoice:
                vp.setCurrentItem(1);
                break;
            case R.id.rb_orderDone:
                vp.setCurrentItem(2);
                break;
        }
    }

    @Override
    protected void initializeData() {

    }

    @Override
    public void onItemClick(View view, int pos) {

    }

    /**
     * Returns the prebuilt fragment instances by position, so the item count is the size of the
     * list passed in, three here.
     */
    public class MyFragmentPagerAdapter extends FragmentStateAdapter {
        List<Fragment> fragmentList = new ArrayList<>();

        public MyFragmentPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, List<Fragment> fragmentList) {
            super(fragmentManager, lifecycle);
            this.fragmentList = fragmentList;
        }
        @Override
        public Fragment createFragment(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            return fragmentList.size();
        }


    }
}
