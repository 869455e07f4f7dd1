/*
 * Growth center page with five entries that share one click listener. Each tap only shows a toast
 * naming the tapped entry; nothing else is opened or loaded.
 */
package com.brivafen.zhihu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.util.ToastUtil;

/**
 * 成长中心
 *
 */
public class GrowthCenterFragment extends Fragment implements View.OnClickListener {

    private View view;
    private YBApplication app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_growth_center, null);
        // The application context is kept to build toasts, so they do not hold a reference to the
        // activity.
        app = (YBApplication) getActivity().getApplicationContext();
        initView();
        return view;
    }

    private void initView() {
        // All five views use this fragment as listener; a view id missing from the switch would
        // simply be ignored in onClick.
        view.findViewById(R.id.fragment_group_1).setOnClickListener(this);
        view.findViewById(R.id.fragment_group_2).setOnClickListener(this);
        view.findViewById(R.id.fragment_group_3).setOnClickListener(this);
        view.findViewById(R.id.fragment_group_4).setOnClickListener(this);
        view.findViewById(R.id.fragment_group_5).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case maps one entry id to its own title text shown in a toast.
        switch (v.getId()) {
            case R.id.fragment_group_1:
                ToastUtil.makeText(app, "每日一报");
                break;
            case R.id.fragment_group_2:
                ToastUtil.makeText(app, "每周一报");
                break;
            case R.id.fragment_group_3:
                ToastUtil.makeText(app, "成长记录");
                break;
            case R.id.fragment_group_4:
                ToastUtil.makeText(app, "荣誉榜");
                break;
            case R.id.fragment_group_5:
                ToastUtil.makeText(app, "家长月评");
                break;
        }
    }
}
