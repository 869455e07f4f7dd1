/*
 * Static helpers used across the app: message settings kept in the "_config" preferences file,
 * network and storage checks, a one-line preview of a chat message, the foreground activity's
 * name, display strings for a signal reading and a raw power value, and a phone number check. The
 * methods keep no state of their own. setInfor and hasInfor share the config_flag key, so hasInfor
 * reports true only after setInfor stored true there.
 */
package com.brivafen.zhihu.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.brivafen.zhihu.Constant;
import com.brivafen.zhihu.R;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
	public static final int SHARE_MODE = 0;
	public static final String config = "_config";
	public static final String config_sound ="_config_sound";
	public static final String config_vibrate ="_config_vibrate";
	public static final String config_gps ="_config_gps";
	public static final String config_flag = "__config_flag";
	public static final String config_showcontent = "__config_showcontent";
	public static final int HOMEPAGE=100;//首页
	public static final int OTHERPAGE=101;//其他页面
	 public static boolean FLGA=false;
	/**
	 * Each value is committed on its own. The pairings are not one-to-one by name: time goes to
	 * config_gps and isShock goes to config_vibrate.
	 */
	public static void setInfor(Context ctx,String username,String onclickSound,String time,String isShock,
			Boolean isReciveNotice,String showMessageContent){
		SharedPreferences config = getInfor(ctx);
		config.edit().putString(config_sound, onclickSound).commit();
		config.edit().putString(config_gps, time).commit();
		config.edit().putString(config_vibrate, isShock).commit();
		config.edit().putBoolean(config_flag, isReciveNotice).commit();
		config.edit().putString(config_showcontent, showMessageContent).commit();
	}
	
	/**
	 * Mode 0 equals Context.MODE_PRIVATE, so this opens the same file that hasInfor reads.
	 */
	public static SharedPreferences getInfor(Context ctx){
		return ctx.getSharedPreferences(config,0);
	}
	
	
	/**
	 * 是否已经设置消息设置
	 * @param ctx
	 * @return
	 */
	public static boolean hasInfor(Context ctx){
		SharedPreferences sp = ctx.getSharedPreferences(config,
				Context.MODE_PRIVATE);
		
		// Returns the isReciveNotice value last saved by setInfor, or false if none was saved.
		return sp.getBoolean(config_flag, false);
	}
	
	/** 
     * 判断网络连接是否已开 
	 * @return 
     * true 已打开 false 未打开 
     */
    public static boolean isNetWorkConnected(Context context) {  
        if (context != null) {  
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
                    .getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
            if (mNetworkInfo != null) {  
                // A null context, no active network, or an active network that reports itself
                // unavailable all yield false.
                return mNetworkInfo.isAvailable();  
            }  
        }  
        return false;  
    }  
    
    public static boolean isExitsSdcard(){
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED )){
    		return true;
    	}else{
    		return false;
    	}
    }
    /**
	 * 根据消息内容和消息类型获取消息内容提示
	 * 
	 * @param message
	 * @param context
	 * @return
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		switch (message.getType()) {
			case LOCATION: // 位置消息
				// Received locations put the sender id into the format string; sent ones use the
				// plain prefix.
				if (message.direct == EMMessage.Direct.RECEIVE) {
					digest = getString(context, R.string.location_recv);
					digest = String.format(digest, message.getFrom());
					return digest;
				} else {
					digest = getString(context, R.string.location_prefix);
				}
				break;
			case IMAGE: // 图片消息
				digest = getString(context, R.string.picture);
				break;
			case VOICE:// 语音消息
				digest = getString(context, R.string.voice);
				break;
			case FILE: //普通文件消息
				digest = getString(context, R.string.file);
				break;
			case VIDEO: //视频消息
				digest = getString(context, R.string.video);
				break;
			case TXT: // 文本消息
				// Text carrying the voice-call attribute is shown after the voice-call label;
				// other text is shown as is.
				if (!message.getBooleanAttribute(Constant.MESSAGE_ATTR_IS_VOICE_CALL, false)) {
					TextMessageBody txtBody = (TextMessageBody) message.getBody();
					digest = txtBody.getMessage();
				} else {
					TextMessageBody txtBody = (TextMessageBody) message.getBody();
					digest = getString(context, R.string.voice_call) + txtBody.getMessage();
				}
				break;
			default:
				System.err.println("error, unknow type");
				return "";
		}

		return digest;
	}

	static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}
	/**
	 * 获取程序顶层界面类名
	 * @param context
	 * @return 界面类名
	 */
	public static String getTopActivity(Context context)
	{
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the front task is requested, and its top activity's class name is returned.
		List<RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);

		if (runningTaskInfos != null)
			return (runningTaskInfos.get(0).topActivity.getClassName());
		else
			return "";

	}
	
	
	/**
	 * Classifies by absolute value: -40 gives "近", -60 gives "中", -90 gives "远!". 80 matches the
	 * middle branch first, and 10 or 47 give an empty string.
	 */
	public static String getDistance(int rssi){
	    String rs=String.valueOf(rssi);
		BigInteger b = new BigInteger(rs);
		String str = b.abs().toString();
		String distance="";
		int x=Integer.valueOf(str);
		if(x>=20&&x<=45){
			distance = "近";
		}else if(x>=50&&x<=80){
			
			distance = "中";
		}else if(x>=80){
			
			distance = "远!";
		}
		return distance;
		
	}
	
	 public static String getPower(int power){
    	String x = ""; 
    	// Only the low byte counts, so 456 becomes 200 and gives "100%". 190 falls in 184..199 and
    	// gives "75" without a percent sign. Anything under 136, including negatives, gives an
    	// empty string.
    	int i =(power%256);
    	System.out.println(i);
		System.out.println(i);
		if(i>=200){
		  	x="100%";
		 }else if(i<200&&i>=184){
		    x=gettestcount(i,184,75);
		 }else if(i<184&&i>=168){
			x=gettestcount(i,168,50); 
		 }else if(i<168&&i>=152){
			x=gettestcount(i,152,25);
		 }else if(i<152&&i>=136){
			x=gettestcount(i,136,1); 
		 }
		System.out.println(x);
		System.out.println(x);
    	return x;
    }
    
    /**
     * Adds 25 for each full 16 steps above x to y. Bands from getPower are 16 wide, so z is 0 and
     * the result there equals y.
     */
    public static String gettestcount(int power,int x,int y){
    	int i = power -x;
		System.out.println(i+"111");
	    int z = i/16;
	    System.out.println(z+"zzzzz");
		int r = z*25+y;
		String  aString=String.valueOf(r);
		return aString;
    	
    }
    /**
     * 判断手机号码
     * @param mobiles
     * @return
     */
    public static boolean isMobile(String mobiles){
		// Matches exactly 11 digits that start with 1 and whose second digit is 3, 4, 5 or 8.
		Pattern p = Pattern.compile("^[1][3458][0-9]{9}$"); 
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
}
