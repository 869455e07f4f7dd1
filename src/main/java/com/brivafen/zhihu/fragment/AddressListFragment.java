/*
 * Hosts two child fragments in one container and switches between a chat page and the contact list
 * with two tab labels. initView creates both children, marks chat as current and shows it. onClick
 * swaps the container only when the tapped tab differs from the current one, as tracked by isChat,
 * and restyles both tabs. refresh is forwarded to the chat child only while it is attached.
 */
package com.brivafen.zhihu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivafen.zhihu.R;

import java.lang.reflect.Field;

/**
 *通讯录
 */
public class AddressListFragment extends Fragment implements View.OnClickListener {

	private View view;
	private TextView tvChat, tvAl;
	private Fragment[] fragments;
	private ChatFragment chat;
	private AddressListChildFragment address;
	private boolean isChat;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_address_list, null);
		initView();
		return view;
	}

	private void initView() {
		tvChat = (TextView) view.findViewById(R.id.fragment_address_list_chat);
		tvAl = (TextView) view.findViewById(R.id.fragment_address_list_al);
		tvChat.setOnClickListener(this);
		tvAl.setOnClickListener(this);
		isChat = true;
		chat = new ChatFragment();
		address = new AddressListChildFragment();
		fragments = new Fragment[]{chat, address};
		FragmentManager fm = getChildFragmentManager();
		// container is read here before its declaration below; its field initializer has already
		// run during construction, so it holds the layout id.
		fm.beginTransaction().replace(container, chat).commit();
	}

	private int container = R.id.fragment_container;

	/**
	 * 通过反射清空mChildFragmentManager
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		try {
			// Clears the private child-manager field of the support Fragment; if the library lacks
			// that field, the lookup fails and detaching throws a RuntimeException.
			Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
			field.setAccessible(true);
			field.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void refresh() {
		// fragments[0] is the chat child; while the contact tab is showing it has been replaced
		// out, so nothing is refreshed.
		if(!fragments[0].isAdded()){
			return;
		}
		if(chat!=null){
			chat.refresh();
		}
	}

	@Override
	public void onClick(View v) {
		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = null;
		switch (v.getId()) {
			case R.id.fragment_address_list_chat:
				// Tapping the tab that is already selected leaves fragment null, so no transaction
				// runs.
				if (!isChat) {//选择左边
					chooseLeft();
					isChat = true;
					fragment = fragments[0];
				}
				break;
			case R.id.fragment_address_list_al:
				if (isChat) {//选择右边
					chooseRight();
					isChat = false;
					fragment = fragments[1];
				}
				break;
		}

		if (fragment != null) {
			// replace removes the other child, so its view is destroyed and rebuilt on return, but
			// the instance is kept; the contact list therefore keeps its loaded data and skips a
			// new fetch.
			fm.beginTransaction().replace(container, fragment).commit();
		}
	}

	/**
	 * 选择右边
	 */
	private void chooseRight() {
		// Right tab selected: chat label turns red on its default background, contact label turns
		// white on its selected background; chooseLeft is the exact mirror.
		tvChat.setTextColor(getResources().getColor(R.color.red));
		tvChat.setBackgroundResource(R.drawable.address_list_top_left_default);
		tvAl.setTextColor(getResources().getColor(R.color.white));
		tvAl.setBackgroundResource(R.drawable.address_list_top_right_selected);
	}

	/**
	 * 选择左边
	 */
	private void chooseLeft() {
		tvChat.setTextColor(getResources().getColor(R.color.white));
		tvChat.setBackgroundResource(R.drawable.address_list_top_left_selected);
		tvAl.setTextColor(getResources().getColor(R.color.red));
		tvAl.setBackgroundResource(R.drawable.address_list_top_right_default);
	}
}
