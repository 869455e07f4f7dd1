/*
 * Shows the signed-in user's account screen. onCreate loads the stored user, then findview wires
 * the taps and calls doPost, whose server reply fills that user, the phone text and the avatar.
 * loadimage either reads a cached file or downloads on a worker thread, and the handler h puts the
 * downloaded bitmap into the avatar view. onActivityResult uses ctype, set by the photo dialog, to
 * decide how to read and show the returned picture and records its path in filename.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.AndroidNetUtil;
import com.brivafen.zhihu.util.FileUtils;
import com.brivafen.zhihu.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class acount extends Activity {
	ImageView img_acount_head_image;
	Button btn_acount_exit;
	YBApplication app;
	/**
	 * Filled from the local database in onCreate; doPost's reply writes the server's profile
	 * values into this same object.
	 */
	User user;
	TextView tv_ac_phone;
	RelativeLayout rL_count_phone;
	RelativeLayout rl_acount_password;
	ChildDao cDao;
	Activity ac;
	/**
	 * Bitmap decoded from the last album pick, kept so the next pick can recycle it first.
	 */
	private Bitmap bmp;
	String imagepath;
	Bitmap bitmap;
	int ctype = 1;// 当ctype为1调用相册，否则调用相机
	/**
	 * Compared with the dialog's item index, so index 1, the second item "相册", selects the album.
	 */
	private int SELECT_PICTURE = 1;
	private int SELECT_CAMER = 2;
	/**
	 * Static, so the path of the last chosen or captured picture is shared by every instance of
	 * this activity; it stays null until onActivityResult sets it.
	 */
	static String filename = null;
	/**
	 * Created on the thread that builds the activity, so bitmaps downloaded on loadimage's worker
	 * thread are applied on that thread.
	 */
	private Handler h = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// 当前icon
			String avatar = msg.getData().getString("avatar");
			// findViewWithTag also checks the image view itself, so only a message whose
			// "bigImage" string equals the view's tag changes the picture.
			View view = img_acount_head_image.findViewWithTag(msg.getData()
					.getString("bigImage"));
			if (view != null) {
				((ImageView) view).setImageBitmap((Bitmap) msg.getData()
						.getParcelableArrayList("value").get(0));
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		ac = this;
		app = (YBApplication) this.getApplicationContext();
		cDao = ChildDao.getInstance(app);
		// Loaded before findview because doPost, called from there, writes its reply into this
		// field.
		user = cDao.queryUserById();
		findview();
	}

	public void findview() {
		img_acount_head_image = (ImageView) findViewById(R.id.img_acount_head_image);
		btn_acount_exit = (Button) findViewById(R.id.btn_acount_exit);
		tv_ac_phone = (TextView) findViewById(R.id.tv_ac_phone);
		rL_count_phone = (RelativeLayout) findViewById(R.id.rL_count_phone);
		rl_acount_password = (RelativeLayout) findViewById(R.id.rl_acount_password);
		doPost();
		rL_count_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(acount.this,
						EditAccountActivity.class);
				acount.this.startActivity(intent);
			}
		});
		rl_acount_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(acount.this, RePassword.class);
				acount.this.startActivity(intent);
			}
		});
		btn_acount_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the stored login and then ends the whole process instead of only this
				// screen.
				cDao.delUser();
				ToastUtil.makeText(getApplicationContext(), "请重新打开APP并登录");
				System.exit(0);
			}
		});
		img_acount_head_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showChoosePhotoDialog();
			}
		});
	}

	/**
	 * Public with a View parameter, the form a layout's onClick attribute calls; it closes this
	 * screen.
	 */
	public void onClick(View v) {
		finish();
	}

	/**
	 * Sends the stored uid (as both id and uid) and sign to "member/getUserInfo"; with no stored
	 * user it shows a toast and sends nothing.
	 */
	private void doPost() {
		User u = cDao.queryUserById();
		if (u == null) {
			ToastUtil.makeText(app, "账号错误请重新登录");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", u.getUid());
		params.put("uid", u.getUid());
		params.put("sign", u.getSign());
		HnHttp.getInstance().doPost("member/getUserInfo", params,
				new CallBack<String>() {
					@Override
					public void onSuccess(String t) {
						System.out.println(t);
						try {
							ResultData data = new ResultData(t);
							if (data != null) {
								// Result 0 copies the JSON fields into user, shows the phone and
								// loads the avatar; any other result shows the server message. A
								// missing key throws JSONException, which is only printed, leaving
								// later fields unset.
								switch (data.getResult()) {
								case 0:
									JSONObject strdata = data.getJSONObject();
									System.out.println(strdata
											.getString("telphone"));
									user.setTelphone(strdata
											.getString("telphone"));
									user.setName(strdata.getString("name"));
									user.setAvatar(strdata.getString("avatar"));
									user.setType(strdata.getString("type"));
									user.setAddress(strdata
											.getString("address"));
									user.setSex(strdata.getString("sex"));
									user.setBirthday(strdata
											.getString("birthday"));
									tv_ac_phone.setText(user.getTelphone());
									loadimage(user.getAvatar(),
											img_acount_head_image);
									break;
								default:
									ToastUtil.makeText(app, "数据请求失败,"
											+ data.getMessage());
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String msg) {
						ToastUtil.makeText(app, msg);
					}
				});

	}

	/**
	 * Does nothing for a null or empty URL. The cache file name comes from the URL, so the same
	 * URL reuses one file; a cache hit is decoded and scaled to 100 by 100 here, while a miss is
	 * downloaded on a new thread and delivered through h.
	 */
	public void loadimage(String url, final ImageView imageView) {
		final String icon = url;
		if (icon != null && icon.length() > 0) {
			String imagename = FileUtils.converPathToName(icon);
			if (FileUtils.isFileExist("image/" + imagename)) {
				try {
					Bitmap bitmap = FileUtils.getImageSd(imagename);
					bitmap = zoomImage(bitmap, 100, 100);
					imageView.setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				new Thread(new Runnable() {
					public void run() {
						AndroidNetUtil.downloadFile(icon, h);
					}
				}).start();
				// The tag records which URL this view expects, so the handler can match the
				// downloaded bitmap to it.
				imageView.setTag(icon);
			}
		}
	}

	/**
	 * Each axis is scaled separately, so the aspect ratio is not kept: a 400 by 200 bitmap with
	 * targets 100 and 100 gets scales 0.25 and 0.5 and becomes 100 by 100.
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
			double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}

	// 弹出图片获取方式，0相机拍照，1从相册获取
	private void showChoosePhotoDialog() {
		final CharSequence[] items = { "相机", "相册" };
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("选择图片来源")
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any index other than 1 takes the camera path; ctype is set first so
						// onActivityResult knows which result form to read.
						if (which == SELECT_PICTURE) {
							ctype = 1;// 调用相册
							Intent intent_photo = new Intent(
									Intent.ACTION_GET_CONTENT);
							intent_photo.addCategory(Intent.CATEGORY_OPENABLE);
							intent_photo.setType("image/*");
							startActivityForResult(intent_photo, SELECT_PICTURE);// 相册
						} else {
							ctype = 2;// 调用相机
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// Both choices use request code 1; onActivityResult tells them apart
							// by ctype alone.
							startActivityForResult(intent, 1);// 相机
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		dialog.show();
	}

	// 把选中或拍摄的图片加载到ImageView中
	@SuppressLint("SdCardPath")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (ctype == 1) {// 调用相册
				System.out.println("选择照片");
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();
				try {
					/* 根据URI取得BitMap对象 */
					if (bmp != null) {
						// Releases the previous album bitmap's pixel memory before it is replaced.
						bmp.recycle();
					}
					InputStream in = cr.openInputStream(uri);
					bmp = BitmapFactory.decodeStream(in);
					in.close();
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					// A document of another app may give no cursor or no file path column.
					int column_index = cursor == null ? -1 : cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					if (column_index >= 0 && cursor.moveToFirst()) {
						filename = cursor.getString(column_index);
					}
					System.out.println(filename + "相册选中的照片地址");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Shown from the URI itself, so it appears even when the path lookup above found
				// no file path.
				img_acount_head_image.setImageURI(uri);

			} else {
				System.out.println("相机照片保存");
				// With external storage not mounted, the capture is neither saved nor shown.
				String sdStatus = Environment.getExternalStorageState();
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					Log.i("TestFile",
							"SD card is not avaiable/writeable right now.");
					System.out
							.println("SD card is not avaiable/writeable right now.");
				} else {
					// 显示保存到的文件名字
					DateFormat df = new DateFormat();
					String name = df.format("yyyyMMdd_hhmmss",
							Calendar.getInstance(Locale.CHINA))
							+ ".jpg";
					Toast.makeText(this, name, Toast.LENGTH_LONG).show();

					// 从相机返回的数据
					bitmap = (Bitmap) data.getExtras().get("data");
					// 将Bitmap图片保存到本地空间中
					// 以下是保存路径
					FileOutputStream out = null;
					String basePath = "/sdcard/zhihu/image/";// Sd卡路径
					File file = new File(basePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					// Set before the write, so filename holds this path even if opening the file
					// fails.
					filename = "/sdcard/zhihu/image/" + name;
					try {
						out = new FileOutputStream(filename);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						// Flushing and closing in finally releases the file on both success and
						// failure.
						try {
							if (out != null) {
								out.flush();
								out.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					/* 将Bitmap设定到ImageView */
					try {
						img_acount_head_image.setImageBitmap(bitmap);
					} catch (Exception e) {
						Log.e("error", e.getMessage());
					}
				}
			}
		}
	}
}
