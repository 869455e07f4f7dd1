/*
 * Splash screen that first asks the server whether a newer build exists, and only then moves on.
 * doPost sends the installed versionName to common/checkBraceletUpdate. On result 0 it stores
 * downloadUrl and versionDesc and shows an update dialog. Any other result, a JSON error or a
 * request failure calls initData, which waits three seconds and opens login_one or
 * BraceleMainActivity depending on whether a user is stored. Accepting the update downloads on a
 * worker thread into /sdcard/zhihu.apk behind a progress dialog, then hands the file to the
 * installer. A failed download falls back to initData on the UI thread.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.CommonUtils;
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

/**
 * 功能：欢迎界面 <br>
 * 调转部分：login_one / BraceleMainActivity
 */
public class SplashActivity extends Activity {
	/**
	 * config, sound, gps, vibrate, flag and showcontent are passed unchanged to
	 * CommonUtils.setInfor in initData.
	 */
	public static final String config_showcontent = "__config_showcontent";
	String config = "config";
	String sound = "1";
	String gps = "1";
	String vibrate = "1";
	String showcontent = "1";
	boolean flag = true;
	/** 这个Activity */
	Activity ac;

	/** 进度条对话框 */
	ProgressDialog dialog;
	/** 下载的文件路劲 */
	private String currentFilePath = "";
	/** 当前临时文件文件路劲 */
	private String currentTempFilePath = "";
	/** 文件的扩展，和文件的名字 */
	private String fileEx = "", fileNa = "";
	/**
	 * Set from the update response and read by the download code. downloadTheFile derives fileEx
	 * and fileNa from this field, not from its argument.
	 */
	private String strURL;
	String updatecontent;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		ac = this;
		initView();
		// Navigation is not started here. initData runs only from the update callbacks or the
		// dialog, so the splash waits for the server's answer.
		doPost();
	}

	/**
	 * 载入名字
	 */
	@SuppressLint("NewApi")
	private void initView() {
		TextView view = (TextView) findViewById(R.id.sp_tv);
	}

	private void initData() {
		// When offline this only shows a toast; routing still continues below.
		if (CommonUtils.isNetWorkConnected(getApplicationContext()) == false) {
			ToastUtil.makeText(getApplicationContext(), "网络没有连接，请打开网络");
		}
		BraceletDao dao = BraceletDao.getInstance(getApplicationContext());
		User user = dao.queryUserById();
		CommonUtils.setInfor(getApplicationContext(),config,sound,gps,vibrate,flag,showcontent);
		intent = null;
		// queryUserById returning null means no stored login, so the login flow opens instead of
		// the main page.
		if (user == null) {// 如果没有登录过
			intent = new Intent(this, login_one.class);
		} else {// 如果登录过，直接转到主页面
			intent = new Intent(this, BraceleMainActivity.class);
		}
		// Waits 3000 ms, then starts the chosen screen and finishes, so the splash is not left on
		// the back stack.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				startActivity(intent);
				finish();
			}
		}, 3000);
	}

	/**
	 * 检查更新提交
	 */
	private void doPost() {

		// 获取packagemanager的实例
		PackageManager manager = ac.getPackageManager();
		PackageInfo info;
		try {
			// If the own package cannot be found, the catch below only prints the trace and
			// initData is not reached.
			info = manager.getPackageInfo(ac.getPackageName(), 0);
			System.out.println(info.versionName+"版本号");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("version", info.versionName);
			HnHttp.getInstance().doPost("common/checkBraceletUpdate",
					params, new CallBack<String>() {

						@Override
						public void onSuccess(String t) {
							System.out.println(t);
							try {
								ResultData data = new ResultData(t);
								if (data != null) {
									// Result 0 means an update is offered. Every other code goes
									// straight to normal routing.
									switch (data.getResult()) {
									case 0:
										JSONObject strdata = data
												.getJSONObject();
										// getString throws JSONException when a key is missing.
										// The catch below then routes on through initData.
										strURL = strdata.getString("downloadUrl");
												
										System.out.println(strURL+"下载链接");
										updatecontent=strdata.getString("versionDesc");
										showUpdateDialog();
										Toast.makeText(ac, "正在更新", 1000).show(); 
										break;

									default:
										initData();
										break;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								initData();
							}
						}

						@Override
						public void onFailure(String msg) {
							ToastUtil.makeText(ac, msg);
							initData();
						}

					}
			);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

	}

	/** 是否更新的对话框 */
	public void showUpdateDialog() {
		new android.app.AlertDialog.Builder(ac).setTitle("有新版本,是否更新？")
				.setMessage(updatecontent).setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println(strURL+"开始下载");  
						downloadTheFile(strURL);
						showWaitDialog();
					}
				}).setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining closes the dialog and continues with the usual login or
						// main-page routing.
						dialog.cancel();
						initData();
					}
				})
				.show();

	}

	/** 进度条 */
	public void showWaitDialog() {

		dialog = new ProgressDialog(ac);
		dialog.setMessage("正在更新，请稍候...");
		dialog.setIndeterminate(true);
		// Cancelling the progress dialog only hides it; the download thread keeps running.
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * 下载文件
	 * @param strPath 下载文件路径
	 */
	private void downloadTheFile(String strPath)
	{
		
		System.out.println(strPath+"downloadTheFile");
		// Example: a URL ending in "dl/App.APK" gives fileEx "apk" and fileNa "App", taken from
		// the last "." and "/".
		fileEx = strURL.substring(strURL.lastIndexOf(".") + 1, strURL.length())
				.toLowerCase();
		fileNa = strURL.substring(strURL.lastIndexOf("/") + 1,
				strURL.lastIndexOf("."));
		try {
			// currentFilePath starts empty, so on a first call with a URL only the worker thread
			// below runs. Asking for the same URL again also starts doDownloadTheFile.
			if (strPath.equals(currentFilePath)) {
				doDownloadTheFile(strPath);
				System.out.println(currentFilePath+"currentFilePath");
			}

			currentFilePath = strPath;
			// The download runs off the main thread because Android rejects network access on it.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						System.out.println(currentFilePath+"doDownloadTheFile(strPath)");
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
	private void doDownloadTheFile(String strPath) throws Exception {
		new Thread() {
			public void run() {

				super.run();
				if (android.webkit.URLUtil.isNetworkUrl(strPath)) {
					System.out.println(strPath);
					System.out.println("服务器地址错误");

				}

				else {
					System.out.println("开始下载");
					URL myURL;
					try {
						String url = "";
						myURL = new URL(url);
						URLConnection conn = myURL.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						if (is == null) {
							throw new RuntimeException("stream is null");
						}

						System.out.println("开始下载3");
						File myTempFile = File.createTempFile(fileNa, "."
								+ fileEx);
						// The temp file path is kept so delFile can remove it later.
						currentTempFilePath = myTempFile.getAbsolutePath();
						FileOutputStream fos = new FileOutputStream(myTempFile);
						System.out.println("开始下载4");
						// Copies 128 bytes at a time until read reports end of stream with -1, or
						// returns 0.
						byte buf[] = new byte[128];
						do {
							int numread = is.read(buf);
							if (numread <= 0) {
								break;
							}
							fos.write(buf, 0, numread);

						} while (true);
						System.out.println( "true"+fileNa + "." + fileEx);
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
	 * 下载文件
	 */
	public File downLoadFile(String httpUrl) {
		System.out.println("开始下载");
		File tmpFile = new File("/sdcard");
		if (!tmpFile.exists()) {
			tmpFile.mkdir();
		}

		// The target is always this fixed name, whatever the URL, and the method returns it even
		// when the transfer failed.
		final File file = new File("/sdcard/zhihu.apk");
		try {
			
			System.out.println("开始下载2");
			System.out.println(httpUrl+"httpUrl");
			
			URL url = new URL(httpUrl);
			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				System.out.println(url.openConnection()+"no null");
				conn.getContentLength();
				System.out.println("开始下载2");
				System.out.println(conn.getInputStream().toString()+"sss");
				InputStream is = conn.getInputStream();
				if(is==null){
					System.out.println("is=null");
				}
				System.out.println("开始下载2");
				FileOutputStream fos = new FileOutputStream(file);
				System.out.println("开始下载2");
				byte buf[] = new byte[256];
				conn.connect();
				System.out.println("开始下载3");
				double count = 0;
				if (conn.getResponseCode() >= 400) {
					Log.i("time", "time exceed");
					System.out.println("timetime exceed");
				} else {

					// count is never changed, so the 100 bound never ends the loop; it stops only
					// when read returns -1 or 0.
					while (count <= 100 && is != null) {
						int numread = is.read(buf);
						if (numread <= 0) {
							break;
						}
						fos.write(buf, 0, numread);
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
				// This runs on the worker thread, so the dialog, toast and fallback routing are
				// posted to the UI thread.
				ac.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						ToastUtil.makeText(ac, "下载失败");
						initData();
					}
				});
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 安装应用
	 * 
	 */
	private void openFile(File f) {
		System.out.println("true"+f);
		System.out.println( "开始安装" );
		Intent intent = new Intent();

		// NEW_TASK lets the view intent start as a separate task. ACTION_VIEW with the file Uri
		// and MIME type lets the system choose a handler, which is the package installer for an
		// apk.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);

		String type = getMIMEType(f);

		intent.setDataAndType(Uri.fromFile(f), type);

		ac.startActivity(intent);

	}

	/**
	 * 删除存在文件
	 * 
	 */
	public void delFile() {
		File myFile = new File(currentTempFilePath);
		if (myFile.exists()) {
			myFile.delete();
		}
	}

	/** 判断文件MIME类型的方法 */
	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		/* 依扩展名的类型决定MimeType */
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
		/* 如果无法直接打开，就跳出软件列表给用户选择 */
		if (end.equals("apk")) {
		} else {
			type += "/*";
		}
		return type;
	}
}
