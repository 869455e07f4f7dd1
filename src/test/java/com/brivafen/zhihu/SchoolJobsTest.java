/*
 * Drives the school home screen as a user would: switching its four tabs, opening the schedule,
 * contacts, a chat and the chat history, and the scan-bracelet screen. Views are found by id on
 * MainActivity and clicked. The main looper is idled after each click so fragment changes and list
 * loads have landed before anything is checked. Lists are read back through rows and texts, which
 * turn every shown row into one string of its visible texts, so assertions compare plain lists of
 * strings.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivafen.zhihu.activity.ChatActivity;
import com.brivafen.zhihu.activity.MainActivity;
import com.brivafen.zhihu.activity.ScanBracle;
import com.brivafen.zhihu.activity.ScheduleInfoActivity;
import com.brivafen.zhihu.fragment.AddressListFragment;
import com.brivafen.zhihu.fragment.ClassFragment;
import com.brivafen.zhihu.fragment.GrowthCenterFragment;
import com.brivafen.zhihu.fragment.SettingFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The school home with its tabs, the class schedule, contacts and chat, the scan-bracelet screen.
 */
public class SchoolJobsTest extends AppTest {

	@Test
	public void homeOpensOnTheClassTabAndSwitchesTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// shown idles first, so the transaction started by setup or the last tab click is
		// committed before main_container is read.
		assertTrue(shown(main) instanceof ClassFragment);
		main.findViewById(R.id.main_growth_center).performClick();
		assertTrue(shown(main) instanceof GrowthCenterFragment);
		// Entries on these tabs answer a click with a toast carrying their own label.
		click(main.findViewById(R.id.main_container), "荣誉榜");
		assertEquals("荣誉榜", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.main_setting).performClick();
		assertTrue(shown(main) instanceof SettingFragment);
		click(main.findViewById(R.id.main_container), "关于园宝");
		assertEquals("关于园宝", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.main_address_list).performClick();
		assertTrue(shown(main) instanceof AddressListFragment);
		main.findViewById(R.id.main_class).performClick();
		assertTrue(shown(main) instanceof ClassFragment);
	}

	@Test
	public void classEntryShowsTheWeekSchedule() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main.findViewById(R.id.main_container), "课程表");
		ScheduleInfoActivity schedule = next(main, ScheduleInfoActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The first eight grid cells form the header row: a time column, then the seven weekdays.
		assertEquals(Arrays.asList("时间", "周一", "周二", "周三", "周四", "周五", "周六", "周日"),
				rows((ViewGroup) schedule.findViewById(R.id.scheduleinfo_gv)).subList(0, 8));
	}

	@Test
	public void contactsByClassOpenAChatAndTheChatListShowsIt() throws Exception {
		// Registers the fixed account only when the server has no such user, so later runs just
		// log in.
		if (server.user("13800000001") == null) {
			register("13800000001", "secret1");
		}
		logIn("13800000001", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_address_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.list) != null);
		main.findViewById(R.id.fragment_address_list_al).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView contacts = (AbsListView) main.findViewById(R.id.fragment_address_listveiw);
		// Two class titles and three contacts make five rows; waiting lets the contacts load
		// finish first.
		waitFor(() -> contacts.getChildCount() == 5);
		assertEquals(Arrays.asList("一班", "王老师", "张爸爸", "二班", "赵老师"), rows(contacts));
		// Position 4 is the contact under the second class, whose chat id must reach ChatActivity
		// as the userId extra.
		contacts.performItemClick(contacts.getChildAt(4), 4, contacts.getItemIdAtPosition(4));
		ChatActivity chat = next(main, ChatActivity.class);
		assertEquals("teacher_90004", chat.getIntent().getStringExtra("userId"));
		assertEquals("赵老师", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("明天见");
		chat.findViewById(R.id.btn_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = rows((ViewGroup) chat.findViewById(R.id.list));
		assertEquals("明天见", sent.get(sent.size() - 1));
		// A second send without typing again must leave the message list unchanged.
		chat.findViewById(R.id.btn_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sent, rows((ViewGroup) chat.findViewById(R.id.list)));

		main.findViewById(R.id.fragment_address_list_chat).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView history = (AbsListView) main.findViewById(R.id.list);
		// texts joins the row's visible texts with spaces, so a history row reads chat id, space,
		// last message.
		int row = rows(history).indexOf("teacher_90004 明天见");
		history.performItemClick(history.getChildAt(row), row, row);
		chat = next(main, ChatActivity.class);
		// Opened from history, the title shows the chat id, and the messages sent before are
		// loaded again.
		assertEquals("teacher_90004", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		assertEquals(sent, rows((ViewGroup) chat.findViewById(R.id.list)));
	}

	@Test
	public void scanBraceletScreenShowsItsLayout() {
		ScanBracle scan = Robolectric.buildActivity(ScanBracle.class).setup().get();
		// The layout's root is itself a TextView, the only child of the content frame.
		View content = ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("扫描手环", ((TextView) content).getText().toString());
	}

	private static Fragment shown(MainActivity main) {
		// Idles so a pending fragment transaction is committed before the container is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	/**
	 * The shown texts of each row of a list or grid, joined.
	 */
	private static List<String> rows(ViewGroup list) {
		List<String> rows = new ArrayList<String>();
		// A list's children are only the rows currently laid out, so a long list yields just its
		// shown rows; trim drops the trailing space that texts leaves.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)).trim());
		}
		return rows;
	}

	/**
	 * Hidden or gone views give an empty string; a TextView, which Button and EditText extend,
	 * gives its text plus a space; a group gives its children's strings in order. A row holding
	 * texts a and b gives "a b ", which rows trims to "a b".
	 */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		String all = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all += texts(((ViewGroup) view).getChildAt(i));
			}
		}
		return all;
	}
}
