/*
 * Tests the rules beneath the school screens: how AddressListAdapter turns a list of users into
 * title and contact rows, how SimpleJSON2Object reads contacts into YUser objects, when the
 * contacts request is refused, how the chat list treats conversations, and how CommonUtils sums up
 * a message. The adapter tests hand over a list and then change it, so the adapter must read the
 * caller's list again on each notifyDataSetChanged. The screen tests open MainActivity or
 * ChatActivity through Robolectric and idle the main looper before reading any list.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivafen.zhihu.activity.ChatActivity;
import com.brivafen.zhihu.activity.MainActivity;
import com.brivafen.zhihu.adapter.AddressListAdapter;
import com.brivafen.zhihu.domain.YUser;
import com.brivafen.zhihu.fragment.AddressListFragment;
import com.brivafen.zhihu.util.CommonUtils;
import com.brivafen.zhihu.util.SimpleJSON2Object;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules under the school jobs: the contacts' rows, the reading of contacts, the chat list and
 * the message digest.
 */
public class SchoolRulesTest extends AppTest {

	@Test
	public void contactRowsPutATitleBeforeEachOfTwoClasses() {
		List<YUser> users = new ArrayList<YUser>();
		// The adapter keeps the given list, so later adds and removes show after
		// notifyDataSetChanged; an empty list gives no rows, not even a title.
		AddressListAdapter adapter = new AddressListAdapter(app, users);
		assertEquals(0, adapter.getCount());
		users.add(user("王老师", "一班"));
		users.add(user("赵老师", "二班"));
		users.add(user("李妈妈", "二班"));
		adapter.notifyDataSetChanged();
		assertEquals(5, adapter.getCount());
		// A title row, with id -1, comes before each change of class; a contact row's id is its
		// index in users. Three users in two classes give 2 titles plus 3 contacts, so 5 rows.
		long[] ids = { -1, 0, -1, 1, 2 };
		String[] shown = { "一班", "王老师", "二班", "赵老师", "李妈妈" };
		for (int i = 0; i < 5; i++) {
			assertEquals(ids[i], adapter.getItemId(i));
			View row = adapter.getView(i, null, new FrameLayout(app));
			TextView text = (TextView) row.findViewById(ids[i] == -1 ? R.id.item_address_class : R.id.item_address_name);
			assertEquals(shown[i], text.getText().toString());
			// Title rows hide the contact part of the shared row layout.
			assertEquals(ids[i] == -1, row.findViewById(R.id.item_address_content).getVisibility() == View.GONE);
		}
		// Position 2 is the second title and has no item; position 3 maps to users index 1.
		assertNull(adapter.getItem(2));
		assertEquals("赵老师", adapter.getItem(3).getName());
		ListView list = new ListView(app);
		list.setAdapter(adapter);
		// With the first user gone, both left share the second class: one title and two contacts,
		// three rows, and the attached ListView sees the new count.
		users.remove(0);
		adapter.notifyDataSetChanged();
		assertEquals(3, list.getCount());
		assertEquals("李妈妈", adapter.getItem(2).getName());

		// Two contacts of one class need a single title, so the second contact sits at position 2
		// with id 1.
		adapter = new AddressListAdapter(app, Arrays.asList(user("王老师", "一班"), user("张爸爸", "一班")));
		assertEquals(3, adapter.getCount());
		assertEquals(-1, adapter.getItemId(0));
		assertEquals(1, adapter.getItemId(2));
	}

	@Test
	public void contactsAreReadIntoYUsersFieldByField() throws Exception {
		// The second object has a non-numeric uid and no chatId; it is still read, with chatId
		// left null.
		List<YUser> users = SimpleJSON2Object.json2List(new JSONArray("[{\"uid\":90001,\"chatId\":\"teacher_90001\","
				+ "\"name\":\"王老师\",\"userType\":2,\"className\":\"一班\",\"grade\":\"一年级\"},"
				+ "{\"uid\":\"?\",\"name\":\"张爸爸\",\"className\":\"二班\"}]"), YUser.class);
		assertEquals(2, users.size());
		assertEquals("teacher_90001", users.get(0).getChatId());
		assertEquals("王老师", users.get(0).getName());
		assertEquals("一班", users.get(0).getClassName());
		assertNull(users.get(1).getChatId());
		assertEquals("张爸爸", users.get(1).getName());
		assertEquals("二班", users.get(1).getClassName());
	}

	@Test
	public void contactsNeedAStoredUserWithAValidSign() throws Exception {
		// With no stored user the refusal comes at once, without any wait, and the list stays
		// empty.
		ListView contacts = contacts();
		assertEquals("账号错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, contacts.getCount());

		String phone = newPhone();
		register(phone, "secret1");
		logIn(phone, "secret1");
		// A second login made straight at the server, after the app's own login, leaves the app's
		// stored sign out of date, so the next contacts request is refused with a sign error.
		call("member/login", "account", phone, "password", "secret1", "deviceToken", "xxxx");
		contacts();
		waitFor(() -> "签名错误,请重新登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void chatListSkipsEmptyConversationsAndReloadsOnRefresh() {
		// Opening a chat and sending nothing leaves an empty conversation, which the chat list
		// skips.
		chat("parent_90003");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_address_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView history = (ListView) main.findViewById(R.id.list);
		assertFalse(names(history).contains("parent_90003"));

		ChatActivity chat = chat("parent_90003");
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("到校了");
		chat.findViewById(R.id.btn_send).performClick();
		// The chat list does not follow a send by itself; refresh reloads it.
		assertFalse(names(history).contains("parent_90003"));
		((AddressListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container)).refresh();
		shadowOf(Looper.getMainLooper()).idle();
		int row = names(history).indexOf("parent_90003");
		assertEquals("到校了", ((TextView) history.getChildAt(row).findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void digestNamesTheKindOfMessage() {
		// The received-location digest shows the logged-in name, so a login comes first; the
		// callbacks are left empty.
		EMChatManager.getInstance().login("parent_90002", "secret1", new EMCallBack() {
			public void onSuccess() {
			}

			public void onError(int code, String message) {
			}

			public void onProgress(int progress, String status) {
			}
		});
		EMMessage text = EMMessage.createSendMessage(EMMessage.Type.TXT);
		text.addBody(new TextMessageBody("明天见"));
		// A text message's digest is its body; every other kind gives a bracketed label.
		assertEquals("明天见", CommonUtils.getMessageDigest(text, app));
		assertEquals("[图片]", digest(EMMessage.Type.IMAGE, EMMessage.Direct.SEND));
		assertEquals("[语音]", digest(EMMessage.Type.VOICE, EMMessage.Direct.SEND));
		assertEquals("[文件]", digest(EMMessage.Type.FILE, EMMessage.Direct.SEND));
		assertEquals("[视频]", digest(EMMessage.Type.VIDEO, EMMessage.Direct.SEND));
		assertEquals("[位置]", digest(EMMessage.Type.LOCATION, EMMessage.Direct.SEND));
		assertEquals("parent_90002的位置", digest(EMMessage.Type.LOCATION, EMMessage.Direct.RECEIVE));
	}

	private String digest(EMMessage.Type type, EMMessage.Direct direct) {
		// Every message is created as a sent one, and direct is then overwritten, so one factory
		// covers both directions.
		EMMessage message = EMMessage.createSendMessage(type);
		message.direct = direct;
		return CommonUtils.getMessageDigest(message, app);
	}

	private static YUser user(String name, String className) {
		YUser user = new YUser();
		user.setName(name);
		user.setClassName(className);
		return user;
	}

	/**
	 * The contacts tab of a newly opened school home.
	 */
	private static ListView contacts() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_address_list).performClick();
		// Each idle commits the fragment switch started by the click before the next view is
		// looked up; the list returned may still be loading.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.fragment_address_list_al).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) main.findViewById(R.id.fragment_address_listveiw);
	}

	private ChatActivity chat(String userId) {
		// The same id is given as both userId and hxName.
		Intent intent = new Intent(app, ChatActivity.class).putExtra("userId", userId).putExtra("hxName", userId);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	/**
	 * The names shown in the chat list.
	 */
	private static List<String> names(ListView history) {
		// Idles first so list changes posted by a send or a refresh are drawn; only laid-out rows
		// are counted.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < history.getChildCount(); i++) {
			names.add(((TextView) history.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}
}
