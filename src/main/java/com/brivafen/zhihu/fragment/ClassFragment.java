/*
 * Class page with six tappable entries that all share this fragment as their click listener. Only
 * the class entry does anything: it opens ScheduleInfoActivity. The other five ids are matched in
 * onClick but take no action.
 */
package com.brivafen.zhihu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.activity.ScheduleInfoActivity;

/**
 * 班级
 */
public class ClassFragment extends Fragment implements View.OnClickListener {

    private View view;
    private YBApplication app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_class, null);
        app = (YBApplication) getActivity().getApplicationContext();
        initview();
        return view;
    }

    private void initview() {
        // Every entry registers this fragment as its listener, so onClick tells them apart by view
        // id alone.
        view.findViewById(R.id.fragment_class_class).setOnClickListener(this);
        view.findViewById(R.id.fragment_class_foot).setOnClickListener(this);
        view.findViewById(R.id.fragment_class_notice).setOnClickListener(this);
        view.findViewById(R.id.fragment_class_medicine).setOnClickListener(this);
        view.findViewById(R.id.fragment_class_qiandao).setOnClickListener(this);
        view.findViewById(R.id.fragment_class_parents).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_class_class://班级
                // The intent carries no extras, so ScheduleInfoActivity starts without data from
                // this page.
                Intent intent = new Intent(getActivity(), ScheduleInfoActivity.class);
                startActivity(intent);
                break;
            // The remaining entries are matched but have empty branches, so tapping them has no
            // visible effect.
            case R.id.fragment_class_foot:
                break;
            case R.id.fragment_class_notice:
                break;
            case R.id.fragment_class_medicine:
                break;
            case R.id.fragment_class_qiandao:
                break;
            case R.id.fragment_class_parents:
                break;
        }
    }
}
