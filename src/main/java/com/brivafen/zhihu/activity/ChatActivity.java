/*
 * One-to-one text chat. onCreate takes userId as the partner account and hxName as the title, then
 * gets the chat SDK conversation for that account. An inline adapter shows the conversation's
 * messages. sendText builds a text message addressed to the partner and hands it to the chat
 * manager with a callback that only reports errors. It then clears the input and asks the list to
 * redraw.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.util.ToastUtil;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

/**
 * 聊天页面：与 userId 的会话，标题为 hxName
 */
public class ChatActivity extends Activity {
	private String toChatUsername;
	private EMConversation conversation;
	private EditText etSend;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		toChatUsername = getIntent().getStringExtra("userId");
		((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("hxName"));
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		etSend = (EditText) findViewById(R.id.et_sendmessage);
		// getCount and getItem read conversation.getAllMessages() on every call, so
		// notifyDataSetChanged alone is enough to pick up new messages.
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return conversation.getAllMessages().size();
			}

			@Override
			public EMMessage getItem(int position) {
				return conversation.getAllMessages().get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			// Two view types keep recycling apart: sent rows are type 0 and received rows type 1.
			// Each uses its own layout, so a convertView is only reused for a message of the same
			// direction.
			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return getItem(position).direct == EMMessage.Direct.SEND ? 0 : 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				EMMessage message = getItem(position);
				// Only a new view chooses its layout by direction. A reused view already matches
				// because of the view type.
				if (convertView == null) {
					convertView = LayoutInflater.from(ChatActivity.this).inflate(
							message.direct == EMMessage.Direct.SEND ? R.layout.row_sent_message
									: R.layout.row_received_message, null);
				}
				((TextView) convertView.findViewById(R.id.tv_chatcontent))
						.setText(((TextMessageBody) message.getBody()).getMessage());
				return convertView;
			}
		};
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText(etSend.getText().toString());
			}
		});
	}

	/**
	 * 发送文字消息；空内容不发送
	 */
	private void sendText(String content) {
		// Only empty text is dropped; text made only of spaces is still sent.
		if (content.length() == 0) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(content));
		// The receiver is the partner account taken from the userId extra.
		message.setReceipt(toChatUsername);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String error) {
				// Only failures are reported, as a toast with the SDK's error text. Success and
				// progress are ignored.
				ToastUtil.makeText(getApplicationContext(), "发送失败 " + error);
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// The input is cleared right after the send call, before the result arrives, so a failed
		// message's text is not put back.
		etSend.setText("");
		adapter.notifyDataSetChanged();
	}

	/**
	 * Layout-bound click method that closes the chat.
	 */
	public void onClick(View v) {
		finish();
	}
}
