/*
 * Settings page with six entries that share one click listener. Each tap only shows a toast naming
 * the tapped setting; no settings are read or changed here.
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
 * 设置
 *
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    private View view;
    private YBApplication app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setting, null);
        // Toasts use the application context rather than the activity.
        app = (YBApplication) getActivity().getApplicationContext();
        initView();
        return view;
    }

    private void initView() {
        // All six views register this fragment as listener, so onClick tells them apart only by
        // view id.
        view.findViewById(R.id.fragment_setting_1).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_2).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_3).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_4).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_5).setOnClickListener(this);
        view.findViewById(R.id.fragment_setting_6).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case maps one entry id to its title text in a toast; an id that is not listed does
        // nothing.
        switch (v.getId()) {
            case R.id.fragment_setting_1:
                ToastUtil.makeText(app, "手环设置");
                break;
            case R.id.fragment_setting_2:
                ToastUtil.makeText(app, "推送设置");
                break;
            case R.id.fragment_setting_3:
                ToastUtil.makeText(app, "问题反馈");
                break;
            case R.id.fragment_setting_4:
                ToastUtil.makeText(app, "版本更新");
                break;
            case R.id.fragment_setting_5:
                ToastUtil.makeText(app, "隐私协议");
                break;
            case R.id.fragment_setting_6:
                ToastUtil.makeText(app, "关于园宝");
                break;
        }
    }
}
