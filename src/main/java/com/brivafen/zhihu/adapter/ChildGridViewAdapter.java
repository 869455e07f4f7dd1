/*
 * Shows children in a grid with a name and an avatar. An avatar already saved as a local image is
 * decoded directly. Otherwise a background thread downloads it through AndroidNetUtil, and the
 * ImageView is tagged with the avatar URL so that handler h, on receiving the result, can find
 * that view in the grid with findViewWithTag and set the bitmap. datas is the list passed in by
 * the caller, and the mutating methods change it in place, most of them followed by
 * notifyDataSetChanged.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.util.AndroidNetUtil;
import com.brivafen.zhihu.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChildGridViewAdapter extends BaseAdapter {
    private GridView lv;
    private List<Children> datas;
    private Activity ac;
    
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the adapter,
     * which must have a Looper. Results arrive under "avatar" (the URL used as the tag) and
     * "value" (a list whose first bitmap is used).
     */
    private Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            msg.getData().getString("avatar");
            View v = (View) lv.findViewWithTag(msg.getData().getString("avatar"));
            // If no view in the grid carries that URL tag any more, the downloaded bitmap is
            // dropped.
            if (v != null) {
                ImageView iv = (ImageView) v;

                ArrayList<Bitmap> list = msg.getData().getParcelableArrayList("value");
                Bitmap bit = (Bitmap) list.get(0);
                iv.setImageBitmap(bit);
            }

        }
    };
    
    public void addchilds(){
    	
    }
    
    public void setchild(String major,String temp){
		
		for(Children cl:datas){
			cl.equals(major);
		}
		
		// Each child whose major equals major gets the new temperature. No notification follows,
		// so the caller must refresh the grid.
		for(int i=0;i<datas.size();i++){
			if(datas.get(i).getMajor().equals(major)){
				datas.get(i).setTemperature(temp);
				datas.set(i, datas.get(i));
			}
		}
	
	}

    public ChildGridViewAdapter(Activity ac, List<Children> datas, GridView lv) {
        this.ac = ac;
        this.datas = datas;
        this.lv = lv;
    }
    
    public void AddSafe(ArrayList<Children> clist){
    	// Clearing empties the list object currently held, which may be the caller's list, before
    	// the field switches to clist; no notification follows.
    	datas.clear();
    	this.datas=clist;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(ac).inflate(R.layout.activity_gridviewitems, null);
        }
        TextView tv_name = (TextView) v.findViewById(R.id.tv_gv_items_tvname);
        ImageView iv = (ImageView) v.findViewById(R.id.gv_items_head_images);
        Children li = datas.get(position);
        final String icon = li.getAvatar();
        // Only rows with a non-empty avatar touch the image view.
        if (icon != null && icon.length() > 0) {
            iv.setVisibility(View.VISIBLE);
            String imagename = FileUtils.converPathToName(icon);
            if (FileUtils.isFileExist("image/" + imagename)){
                // Clearing the tag keeps a pending download for an earlier URL from landing on
                // this recycled view.
                iv.setTag(null);
                try {
                    iv.setImageBitmap(FileUtils.getImageSd(imagename));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            else {
                // A new thread starts on each bind of an avatar that is not yet on disk.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AndroidNetUtil.downloadFile(icon, h);
                    }
                }).start();
                // This tag is what the handler matches when the download completes.
                iv.setTag(icon);
            }
        }
        tv_name.setText(li.getName());
        return v;
    }

    public void addDatas(List list) {
        if (datas != null) {
            datas.addAll(list);
            this.notifyDataSetChanged();
        }
    }
    /**
     * Replaces the contents while keeping the same list object, then refreshes.
     */
    public void addDatas2(List list) {
        if (datas != null) {
        	datas.clear();
            datas.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    public void deletedatas() {
        if (datas != null)
            datas.clear();
        // Notifies even when datas is null.
        this.notifyDataSetChanged();
    }

}
