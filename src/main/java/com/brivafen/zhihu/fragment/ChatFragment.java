/*
 * Lists chat conversations that have at least one message. refresh() rebuilds the shared
 * conversations list from the chat manager on every onResume, and the inline adapter reads that
 * same list. Each row shows the partner's user name and a digest of the last message. Tapping a
 * row opens ChatActivity for that user name.
 */
package com.brivafen.zhihu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.activity.ChatActivity;
import com.brivafen.zhihu.util.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表：每个会话显示对方的聊天账号和最后一条消息
 */
public class ChatFragment extends Fragment {

    /**
     * Filled only by refresh(). The adapter and the click handler both index into it by position,
     * so they always see the list that refresh() last built.
     */
    private List<EMConversation> conversations = new ArrayList<EMConversation>();
    private BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return conversations.size();
            }

            @Override
            public EMConversation getItem(int position) {
                return conversations.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_chat_history, null);
                }
                EMConversation conversation = getItem(position);
                ((TextView) convertView.findViewById(R.id.name)).setText(conversation.getUserName());
                ((TextView) convertView.findViewById(R.id.message)).setText(
                        CommonUtils.getMessageDigest(conversation.getLastMessage(), getActivity()));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EMConversation conversation = conversations.get(position);
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("userId", conversation.getUserName());
                // hxName gets the same user name, so the chat title shows the account itself.
                intent.putExtra("hxName", conversation.getUserName());
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so messages exchanged in ChatActivity appear here.
        // onCreateView has already set adapter by this point, and refresh() relies on that.
        refresh();
    }

    /**
     * 重新读取有消息的会话
     */
    public void refresh() {
        // Clearing first means a conversation that was deleted or emptied disappears instead of
        // lingering.
        conversations.clear();
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            // Conversations with no last message are left out, so a chat that was opened but never
            // used does not appear.
            if (conversation.getLastMessage() != null) {
                conversations.add(conversation);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
