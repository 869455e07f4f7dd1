/*
 * A settings screen that loads four on/off preferences from a private SharedPreferences file,
 * shows each as a selected or unselected image, and flips and saves each one when tapped. Other
 * rows open the feedback, about and account screens. The version row posts the installed
 * versionName to the server; a result of 0 brings back a download URL and description, which a
 * confirm dialog shows. Accepting starts a background download and then fires an install intent
 * for the saved file. The fields strURL, fileNa, fileEx, currentFilePath and dialog carry state
 * across these steps, so showUpdateDialog only works after the server reply has set strURL.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class setting extends Activity {
	/**
	 * Preference file name and keys, public and static so other classes can read the same stored
	 * values; each value is the string "1" (on) or "2" (off).
	 */
	public static final String config_sp = "_config";
	public static final String config_sound = "_config_sound";
	public static final String config_vibrate = "_config_vibrate";
	public static final String config_gps = "_config_gps";
	public static final String config_showcontent = "__config_showcontent";
	public static final String config_flag = "__config_flag";
	/**
	 * Static, so it is shared by every instance; findview assigns it before any listener can use
	 * it.
	 */
	static SharedPreferences spuser;
	RelativeLayout setting_voice_seeting02, setting_shake_seeting02,
			setting_gps_seeting02,setting_ver_seeting02, setting_rl_feed_back, seeting_rl_about_us,
			setting_account_01,setting_show_seeting02;// 监听控件
	String config = "";
	String sound = "";
	ImageView voce_img_seeting02_select, shake_img_select_seeting02,
			gps_img_select_seeting02,show_img_select_seeting02;
	String shake = "";
	String gps = "";
	String show = "";
	/**
	 * type1 to type4 track sound, shake, gps and show: 1 means on (select_img) and 2 means off
	 * (unselect_img), and each click flips between them.
	 */
	int type1 = 1, type2 = 1, type3 = 1, type4 = 1;
	Activity ac;
	ProgressDialog dialog;
	private String strURL;
	/**
	 * Holds the last URL passed to downloadTheFile; a repeat of the same URL takes the
	 * doDownloadTheFile temp-file path instead of downLoadFile.
	 */
	private String currentFilePath = "";
	/**
	 * Set by doDownloadTheFile and read by delFile; stays "" until a temp file has been written.
	 */
	private String currentTempFilePath = "";
	/**
	 * fileEx and fileNa are split out of strURL by downloadTheFile and name the temp file.
	 */
	private String fileEx = "";
	private String fileNa = "";
	String updatecontent;//版本更新内容
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_02);
		ac = this;
		findview();
	}

	/**
	 * Must run after setContentView, because every findViewById here relies on that layout.
	 */
	public void findview() {

		spuser = this.getSharedPreferences(setting.config_sp,
				Context.MODE_PRIVATE);
		setting_voice_seeting02 = (RelativeLayout) findViewById(R.id.setting_voice_seeting02);
		setting_shake_seeting02 = (RelativeLayout) findViewById(R.id.setting_shake_seeting02);
		setting_gps_seeting02 = (RelativeLayout) findViewById(R.id.setting_gps_seeting02);
		setting_rl_feed_back = (RelativeLayout) findViewById(R.id.setting_rl_feed_back);
		seeting_rl_about_us = (RelativeLayout) findViewById(R.id.seeting_rl_about_us);
		setting_account_01 = (RelativeLayout) findViewById(R.id.setting_account_01);
		setting_show_seeting02=(RelativeLayout)findViewById(R.id.setting_show_seeting02);
		setting_ver_seeting02=(RelativeLayout)findViewById(R.id.setting_ver_seeting02);
		voce_img_seeting02_select = (ImageView) findViewById(R.id.voce_img_seeting02_select);
		shake_img_select_seeting02 = (ImageView) findViewById(R.id.shake_img_select_seeting02);
		gps_img_select_seeting02 = (ImageView) findViewById(R.id.gps_img_select_seeting02);
		show_img_select_seeting02=(ImageView) findViewById(R.id.show_img_select_seeting02);
		// A missing key falls back to "1", so on a fresh install all four options show as enabled.
		sound = spuser.getString(setting.config_sound, "1");
		shake = spuser.getString(setting.config_vibrate, "1");
		gps = spuser.getString(setting.config_gps, "1");
		show=spuser.getString(setting.config_showcontent, "1");
		System.out.println(sound);
		System.out.println(shake);
		System.out.println(gps);
		// Any stored value other than "1" counts as off and sets the type to 2, so the first tap
		// turns it back on.
		if (sound.equals("1")) {
			voce_img_seeting02_select
					.setBackgroundResource(R.drawable.select_img);
		} else {
			voce_img_seeting02_select
					.setBackgroundResource(R.drawable.unselect_img);
			type1 = 2;
		}

		if (shake.equals("1")) {
			shake_img_select_seeting02
					.setBackgroundResource(R.drawable.select_img);
		} else {
			shake_img_select_seeting02
					.setBackgroundResource(R.drawable.unselect_img);
			type2 = 2;
		}
		if (gps.equals("1")) {
			gps_img_select_seeting02
					.setBackgroundResource(R.drawable.select_img);
		} else {
			gps_img_select_seeting02
					.setBackgroundResource(R.drawable.unselect_img);
			type3 = 2;
		}
		if(show.equals("1")){
			show_img_select_seeting02
			.setBackgroundResource(R.drawable.select_img);
		}else {
			show_img_select_seeting02
			.setBackgroundResource(R.drawable.unselect_img);
			type4 = 2;
		}
		setting_voice_seeting02.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("声音");
				// Example: type1 starts at 1, a tap sets it to 2, shows unselect_img and stores
				// "2"; the next tap restores 1 and "1".
				switch (type1) {
				case 1:
					type1 = 2;

					voce_img_seeting02_select
							.setBackgroundResource(R.drawable.unselect_img);
					sound = "2";
					System.out.println("关闭");
					break;
				case 2:
					type1 = 1;

					voce_img_seeting02_select
							.setBackgroundResource(R.drawable.select_img);
					sound = "1";
					System.out.println("开启");
					break;
				default:
					break;

				}
				// The write comes after the switch so the stored value always matches the image,
				// and commit saves it at once on every tap.
				spuser.edit().putString(config_sound, sound).commit();
			}
		});
		setting_shake_seeting02.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("震动");
				switch (type2) {
				case 1:
					type2 = 2;

					shake_img_select_seeting02
							.setBackgroundResource(R.drawable.unselect_img);
					shake = "2";

					break;
				case 2:
					type2 = 1;

					shake_img_select_seeting02
							.setBackgroundResource(R.drawable.select_img);
					shake = "1";

					break;
				default:
					break;

				}
				spuser.edit().putString(config_vibrate, shake).commit();
			}
		});
		gps_img_select_seeting02.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("gps");
				switch (type3) {
				case 1:
					type3 = 2;

					gps_img_select_seeting02
							.setBackgroundResource(R.drawable.unselect_img);
					gps = "2";

					break;
				case 2:
					type3 = 1;

					gps_img_select_seeting02
							.setBackgroundResource(R.drawable.select_img);
					gps = "1";

					break;
				default:
					break;

				}
				spuser.edit().putString(config_gps, gps).commit();
			}

		});
		show_img_select_seeting02.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("show");
				switch (type4) {
				case 1:
					type4 = 2;

					show_img_select_seeting02
							.setBackgroundResource(R.drawable.unselect_img);
					show = "2";

					break;
				case 2:
					type4 = 1;

					show_img_select_seeting02
							.setBackgroundResource(R.drawable.select_img);
					show = "1";

					break;
				default:
					break;

				}
				spuser.edit().putString(config_showcontent,show).commit();
			}
		});
		setting_rl_feed_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(setting.this,Feedback.class);
				startActivity(intent);
			}
		});
		seeting_rl_about_us.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(setting.this,About.class);
				startActivity(intent);
			}
		});
		setting_account_01.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(setting.this,acount.class);
				startActivity(intent);
				
			}
		});
		setting_ver_seeting02.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(ac, "版本更新检查中", 1000).show();
				// The check runs asynchronously; the result arrives later in doPost's callback.
				doPost();
			}
		});

	}

	/**
	 * Takes a View so it can act as a click handler; it only closes this screen.
	 */
	public void onClick(View v) {// 返回按钮
		finish();
	}
	/* 发送post请求 */
	private void doPost() {
			PackageManager manager;  
	        PackageInfo info = null;  
	        manager = ac.getPackageManager();  
	        try {
	            // Reads this app's own versionName; if the lookup throws NameNotFoundException,
	            // the error is printed and no request is sent.
	            info = manager.getPackageInfo(ac.getPackageName(), 0);  
	            System.out.println(info.versionName+"版本号");
	            Map<String, Object> params = new HashMap<String, Object>();
	            params.put("version", info.versionName);
	            // Posts {"version": versionName}; the callback below decides whether to offer an
	            // update.
	            HnHttp.getInstance().doPost("common/checkBraceletUpdate", params, new CallBack<String>() {
	            	@Override
	            	public void onSuccess(String t) {
	            		System.out.println(t);
	            		try {
	            			ResultData data = new ResultData(t);
	            			if (data != null) {
	            			JSONObject strdata=null;
	            			// A result of 0 means an update exists: downloadUrl and versionDesc
	            			// are stored in fields before showUpdateDialog reads them. Any other
	            			// result shows the no-update toast. A missing key throws
	            			// JSONException, which is only printed, so no dialog appears.
	            			switch (data.getResult()) {
	            			case 0:
	            				strdata=data.getJSONObject();
	            				strURL = strdata.getString("downloadUrl");
	            				updatecontent = strdata.getString("versionDesc");
	            				showUpdateDialog();
	            				Toast.makeText(ac, "正在更新", 1000).show();
	            				break;
	            			default:
	            				ToastUtil.makeText(ac, "没有更新内容");
	            				break;
	            			}
	            			}
	            		} catch (JSONException e) {
	            			
	            			e.printStackTrace();
	            		}
	            	}
	            	
	            	@Override
	            	public void onFailure(String msg) {
	            		// A network or server failure shows the callback's message as a toast.
	            		ToastUtil.makeText(ac, msg);
	            	}
	            	
	            });
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();  
	        } 
	}
	/**
	 * "是" starts the download and then shows the wait dialog; "否" only cancels the dialog.
	 */
	public void showUpdateDialog() {
		new AlertDialog.Builder(ac).setTitle("有新版本,是否更新？")
				.setMessage(updatecontent)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println(strURL + "开始下载");
						downloadTheFile(strURL);
						showWaitDialog();

					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	public void showWaitDialog() {
		// A new ProgressDialog is built on each call and stored in the field the download threads
		// later cancel and dismiss.
		dialog = new ProgressDialog(ac);
		dialog.setMessage("正在更新，请稍候...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	private void downloadTheFile(final String strPath) {
		System.out.println(strPath + "downloadTheFile");
		fileEx = strURL.substring(strURL.lastIndexOf(".") + 1, strURL.length())
				.toLowerCase();
		fileNa = strURL.substring(strURL.lastIndexOf("/") + 1,
				strURL.lastIndexOf("."));
		try {
			// On the first request currentFilePath is "", so the URL is recorded and downLoadFile
			// runs on a new thread; asking again for the same URL uses doDownloadTheFile instead.
			if (strPath.equals(currentFilePath)) {
				doDownloadTheFile(strPath);
				System.out.println(currentFilePath + "currentFilePath");
				return;
			}
			currentFilePath = strPath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						System.out.println(currentFilePath
								+ "doDownloadTheFile(strPath)");
						downLoadFile(strPath);
					} catch (Exception e) {
						System.out.println("e" + e.toString());
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts its own thread, checks that the path is an http/https URL, copies the stream into a
	 * temp file 128 bytes at a time, then closes the wait dialog and opens the file.
	 */
	private void doDownloadTheFile(final String strPath) throws Exception {
		new Thread() {
			@Override
			public void run() {
				super.run();
				if (!URLUtil.isNetworkUrl(strPath)) {
					System.out.println(strPath);
					System.out.println("服务器地址错误");
				} else {
					System.out.println("开始下载");
					try {
						
						URL myURL = new URL(strPath);
						URLConnection conn = myURL.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						if (is == null) {
							throw new RuntimeException("stream is null");
						}
						System.out.println("开始下载3");
						// File.createTempFile needs a prefix of at least three characters; a
						// shorter fileNa throws IllegalArgumentException, which neither catch
						// clause below handles.
						File myTempFile = File.createTempFile(fileNa, "." + fileEx);
						currentTempFilePath = myTempFile.getAbsolutePath();
						FileOutputStream fos = new FileOutputStream(myTempFile);
						System.out.println("开始下载4");
						byte buf[] = new byte[128];

						do {
							int numread = is.read(buf);
							if (numread <= 0) {
								break;
							}
							fos.write(buf, 0, numread);
						} while (true);
						fos.close();
						System.out.println("true" + fileNa + "." + fileEx);
						dialog.cancel();
						dialog.dismiss();
						openFile(myTempFile);
						is.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

	}
	/**
	 * Runs on the worker thread started by downloadTheFile. It always writes to the fixed path
	 * //sdcard//zhihu.apk and returns that File whether or not the copy succeeded.
	 */
	public File downLoadFile(String httpUrl) {
		System.out.println("开始下载");
		File tmpFile = new File("//sdcard");
		if (!tmpFile.exists()) {
			tmpFile.mkdir();
		}
		final File file = new File("//sdcard//zhihu.apk");
		try {
			System.out.println("开始下载2");
			System.out.println(httpUrl+"httpUrl");
			URL url = new URL(httpUrl);
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				System.out.println(url.openConnection()+"no null");
				conn.getContentLength();
				System.out.println("开始下载2");
				System.out.println(conn.getInputStream().toString() + "sss");
				InputStream is = conn.getInputStream();
				if (is == null) {
					System.out.println("is=null");
				}
				System.out.println("开始下载2");
				FileOutputStream fos = new FileOutputStream(file);
				System.out.println("开始下载2");
				byte[] buf = new byte[256];
				conn.connect();
				double count = 0;
				System.out.println("开始下载3");
				// A status of 400 or above skips the copy, but the streams are still closed and
				// the file is still handed to openFile.
				if (conn.getResponseCode() >= 400) {
					Log.i("time", "time exceed");
					System.out.println("timetime exceed");
				} else {
					// Ends when read returns 0 or -1 (end of stream); a null stream also breaks
					// out.
					while (count <= 100) {
						if (is != null) {
							int numRead = is.read(buf);
							if (numRead <= 0) {
								break;
							} else {
								fos.write(buf, 0, numRead);
							}
							
						} else {
							break;
						}
					}
				}
				conn.disconnect();
				fos.close();
				is.close();
				System.out.println("开始下载5");
				dialog.cancel();
				dialog.dismiss();
				openFile(file);
			} catch (IOException e) {
				e.printStackTrace();
				// Any IOException dismisses the wait dialog and shows the failure toast; both run
				// through runOnUiThread because this code is on the worker thread.
				ac.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						ToastUtil.makeText(ac, "下载失败");
					}
				});
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Opens the file with ACTION_VIEW and a MIME type from getMIMEType; FLAG_ACTIVITY_NEW_TASK is
	 * added because this is also called from worker threads.
	 */
	private void openFile(File f) {
		System.out.println("true" + f);
		System.out.println("开始安装");
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		ac.startActivity(intent);
	}

	/**
	 * Deletes the temp file from doDownloadTheFile. If none was made, the path is "" and nothing
	 * is deleted.
	 */
	public void delFile() {// 删除临时文件
		File myFile = new File(currentTempFilePath);
		if (myFile.exists()) {
			myFile.delete();
		}

	}

	@SuppressLint("DefaultLocale")
	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {

			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}

		if (!end.equals("apk")) {
			type += "/*";
		}

		return type;
	}
}
