/*
 * Shows a list of users as up to two class sections, each headed by a title row that shows the
 * class name. getIndex records where the first user with a different class name sits. getCount,
 * getItemId and getView all use that boundary to shift adapter positions around one or two title
 * rows. The boundary is recomputed in the constructor and in notifyDataSetChanged, so after the
 * list changes the adapter must be notified before rows are requested again.
 */
package com.brivafen.zhihu.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.domain.YUser;

import java.util.List;

public class AddressListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<YUser> lists;
	/**
	 * Index in lists of the first user whose class differs from the first user's class; 0 means
	 * there is no second section.
	 */
	private int index = 0;

	public AddressListAdapter(Context context, List<YUser> lists) {
		super();
		this.context = context;
		this.lists = lists;
		inflater = LayoutInflater.from(context);
		getIndex();
		System.out.println("-------------------------");
		System.out.println("index--" + index);
		System.out.println("-------------------------");

	}

	/**
	 * 遍历lists，记录第一个与首项班级名称不同的位置到index。
	 */
	private void getIndex() {
		// Reset first so that an empty or single-class list leaves 0 instead of a stale boundary.
		index = 0;
		if (lists.size() > 0) {
			String name = lists.get(0).getClassName();
			for (int i = 1; i < lists.size(); i++) {
				if (!lists.get(i).getClassName().equals(name)) {
					index = i;
					break;
				}
			}

		}

	}

	@Override
	public int getCount() {
		int num = 0;
		// An empty list gives 0 rows and no title; otherwise there is one title row, plus a second
		// when index is nonzero. Example: classes A,A,B,B,B give index 2 and 7 rows.
		if (lists.size() > 0) {
			if (index == 0) {
				num = lists.size() + 1;
			} else {
				num = lists.size() + 2;
			}

		} else {
			num = lists.size();
		}
		return num;
	}

	@Override
	public YUser getItem(int position) {
		// Title rows have no user and return null; other rows map through getItemId.
		int i = (int) getItemId(position);
		return i == -1 ? null : lists.get(i);
	}

	@Override
	public long getItemId(int position) {
		long pos = 0;
		// Title rows return -1; rows after the second title skip two rows, and the others skip
		// one. With index 2, positions 0 and 3 are titles, 1 maps to 0, 2 maps to 1, 4 maps to 2
		// and 6 maps to 4.
		if (position == 0 || (position == index + 1 && index != 0)) {
			pos = -1;
		} else if (position >= index+1 && index != 0) {
			pos = position - 2;
		} else {
			pos = position - 1;
		}
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_address_list, null);
			holder.imgHead = (ImageView) convertView
					.findViewById(R.id.item_address_headimg);
			holder.tvClass = (TextView) convertView
					.findViewById(R.id.item_address_class);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.item_address_name);
			holder.tvType = (TextView) convertView
					.findViewById(R.id.item_address_type);
			holder.rl = (RelativeLayout) convertView
					.findViewById(R.id.item_address_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Visibility is set both ways on every call because a recycled view may have held the
		// other kind of row.
		if ((position == index + 1&&index!=0)|| position == 0) {
			// 班级标题行：取该班级的第一个成员
			YUser user = lists.get(position == 0 ? 0 : index);
			holder.tvClass.setVisibility(View.VISIBLE);
			holder.tvClass.setText(user.getClassName());
			holder.rl.setVisibility(View.GONE);

		} else {
			YUser user = null;
			if (position >= index + 1&&index!=0) {
				user = lists.get(position - 2);
			} else {
				user = lists.get(position - 1);
			}
			holder.tvClass.setVisibility(View.GONE);
			holder.rl.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(user.getName())) {
				holder.tvName.setText(user.getName());
			} else {
				// Clearing the text keeps a recycled row from showing the previous user's name.
				holder.tvName.setText("");

			}

		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// The boundary is recomputed before super so that the count and the position mapping match
		// the new data when the list redraws.
		getIndex();
		super.notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView imgHead;
		TextView tvName;
		TextView tvType;
		TextView tvClass;
		RelativeLayout rl;
	}

}
