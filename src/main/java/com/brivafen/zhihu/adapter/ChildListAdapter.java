/*
 * Shows each child as a list row with a name, a wristband number (major), a temperature and an
 * avatar. Avatars found in the local image cache are decoded at once. Others are fetched by a
 * background thread through AndroidNetUtil, and the ImageView is tagged with the URL so that
 * handler h can locate it with findViewWithTag and set the returned bitmap. The list passed to the
 * constructor is kept and changed in place by setchild, addDatas and deletedatas.
 */
package com.brivafen.zhihu.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.util.AndroidNetUtil;
import com.brivafen.zhihu.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChildListAdapter extends BaseAdapter
{
    private ListView lv;
    private List<Children> datas;
    private Activity ac;
	/**
	 * Bound to the Looper of the thread that constructs the adapter. The message bundle carries
	 * the URL under "avatar" and a bitmap list under "value", and the first element of that list
	 * is shown.
	 */
	private Handler h = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            msg.getData().getString("avatar");
            View v = (View)lv.findViewWithTag(msg.getData().getString("avatar"));
            // A view that no longer carries the URL, such as one rebound to another row, gets
            // nothing.
            if (v != null){
                ImageView iv = (ImageView)v;

                ArrayList<Bitmap> list = msg.getData().getParcelableArrayList("value");
                Bitmap bit = (Bitmap)list.get(0);
                iv.setImageBitmap(bit);
            }

        }
    };
    public void setchild(String major,String temp){
		
		for(Children cl:datas){
			cl.equals(major);
		}
		
		// Sets the temperature on every child with this major. getView shows the new value only
		// after the caller triggers a refresh.
		for(int i=0;i<datas.size();i++){
			if(datas.get(i).getMajor().equals(major)){
				datas.get(i).setTemperature(temp);
				datas.set(i, datas.get(i));
			}
		}
	
	}

    public ChildListAdapter(Activity ac, List<Children> datas, ListView lv)
    {
        this.ac = ac;
        this.datas = datas;
        this.lv = lv;
    }

    @Override
    public int getCount()
    {
        return datas.size();
    }

    @Override
    public Object getItem(int position)
    {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        if (v == null)
        {
            v = LayoutInflater.from(ac).inflate(R.layout.listview_all_child_items, null);
        }
        TextView tv_name = (TextView)v.findViewById(R.id.lv_items_tv_name);
        TextView tv_major=(TextView)v.findViewById(R.id.lv_items_tv_major);
        TextView tv_temp=(TextView)v.findViewById(R.id.lv_items_tv_temp);
        ImageView iv = (ImageView)v.findViewById(R.id.lv_items_imageview);
        Children li = datas.get(position);
        final String icon = li.getAvatar();
        if (icon != null && icon.length() > 0)
        {
            iv.setVisibility(View.VISIBLE);
            String imagename = FileUtils.converPathToName(icon);
            // The cache lookup uses "image/" plus the name derived from the URL, while getImageSd
            // takes only the name.
            if (FileUtils.isFileExist("image/"+imagename)){
				// Dropping the tag stops a late download for a previous URL from replacing this
				// image.
				iv.setTag(null);
				try {
					iv.setImageBitmap(FileUtils.getImageSd(imagename));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else {
                 new Thread (new Runnable(){
					@Override
					public void run() {
						AndroidNetUtil.downloadFile(icon, h);
					}
                	 
                 }).start();

            	// The handler matches this tag when the download arrives.
            	iv.setTag(icon);
			}
        }
        tv_name.setText(li.getName());

        tv_major.setText("手环编号:"+li.getMajor());
        // A null temperature shows placeholder text instead of a value.
        if(li.getTemperature()!=null)
        {
        	tv_temp.setText("温度:"+li.getTemperature());
        }
        else 
        {
        	tv_temp.setText("温度:"+"暂无温度");
		}
		
        
		// The row view's tag holds its Children object; this is separate from the image view's URL
		// tag.
		v.setTag(li);
        return v;
    }

    public void addDatas(List list)
    {
        if (datas != null)
        {
            datas.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    public void deletedatas()
    {
        if (datas != null)
            datas.clear();
        // Notifies even when datas is null.
        this.notifyDataSetChanged();
    }

}
