/*
 * Shows the user's contact list and opens a chat with whichever contact is tapped. onCreateView
 * inflates the layout, takes the application context and the BraceletDao, then calls initView.
 * initView wires the row click, binds an AddressListAdapter to the shared lists field and, only
 * while that list is empty, posts the stored user's uid and sign to the contacts endpoint. A
 * successful reply fills lists in place and notifies the adapter; any other outcome only shows a
 * toast.
 */
package com.brivafen.zhihu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.activity.ChatActivity;
import com.brivafen.zhihu.adapter.AddressListAdapter;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.domain.YUser;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.NetConfig;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.SimpleJSON2Object;
import com.brivafen.zhihu.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录列表
 *
 */
public class AddressListChildFragment extends Fragment {

    private View view;
    private List<YUser> lists;
    private YBApplication app;
    private BraceletDao dao;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_child_address_list, null);
        app = (YBApplication) getActivity().getApplicationContext();
        dao = BraceletDao.getInstance(app);
        initView();
        return view;
    }

    private void initView() {
        ListView listView = (ListView) view.findViewById(R.id.fragment_address_listveiw);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the adapter's getItemId and is then used as an index into
                // lists, so the adapter's ids must match list positions; rows reporting -1 are
                // ignored.
                if (id != -1) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    YUser user = lists.get((int) id);
                    intent.putExtra("userId", user.getChatId());
                    intent.putExtra("hxName", user.getName());
                    startActivity(intent);
                }
            }
        });
        // The list lives on the fragment instance, not the view, so when the view is rebuilt the
        // contacts already loaded are kept and reused.
        if (lists == null) {
            lists = new ArrayList<>();
        }
        // The adapter holds this same list object, so later changes to lists appear after
        // notifyDataSetChanged.
        final AddressListAdapter adapter = new AddressListAdapter(getActivity(), lists);
        listView.setAdapter(adapter);

        // The request is only sent while nothing is loaded; with cached contacts the view is shown
        // without a network call.
        if(lists.size() <=0){
            User u = dao.queryUserById();
            // With no stored user there is nothing to send, so the list stays empty and only an
            // error toast appears.
            if(u==null){
                ToastUtil.makeText(app,"账号错误");
                return;
            }
            Map<String,Object> map = new HashMap();
            map.put("uid",u.getUid());
            map.put("sign",u.getSign());
            HnHttp.getInstance().doPost(NetConfig.CONTACTSLIST, map, new CallBack<String>() {

                @Override
                public void onSuccess(String t) {
                    System.out.println(t);
                    try {
                        ResultData data = new ResultData(t);
                        // Result code 0 means success; any other code shows the server's message
                        // and leaves the list as it is.
                        switch (data.getResult()) {
                            case 0:
                               List<YUser> datas = SimpleJSON2Object.json2List(data.getJSONArray(), YUser.class);
                                // An empty array changes nothing and shows no toast.
                                if(datas.size()>0){
                                    // The list is cleared and refilled rather than replaced,
                                    // because the adapter keeps a reference to this exact object.
                                    lists.clear();
                                    lists.addAll(datas);
                                    System.out.println(t);
                                    ToastUtil.makeText(app, "通讯录请求成功" + lists.size());
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            default:
                                ToastUtil.makeText(app, data.getMessage());
                                break;
                        }
                    } catch (Exception e) {
                        ToastUtil.makeText(app, "通讯录请求失败," + e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String msg) {
                    ToastUtil.makeText(app, msg);
                }
            });
        }
    }
}
