/*
 * Lets the user fill in or edit a child's profile (name, sex, birthday, contact, contact phone,
 * photo) for the bracelet id passed in the "major" extra, then sends it to the server. onCreate
 * looks the child up in ChildDao; when none is stored it asks the server for the bind status, and
 * the reply may hand over to TwoBind. findview fills the fields from the stored child and wires
 * row dialogs that write straight into the instance fields, while the photo dialog and
 * onActivityResult set filename. Submit checks those fields and runs update on a worker thread,
 * which uploads the photo, extracts its URL, posts to bracelet/addChild or bracelet/editChild,
 * then opens BraceleMainActivity.
 */
package com.brivafen.zhihu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.YBApplication;
import com.brivafen.zhihu.db.ChildDao;
import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.Douban;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.AndroidNetUtil;
import com.brivafen.zhihu.util.FileUtils;
import com.brivafen.zhihu.util.ToastUtil;
import com.brivafen.zhihu.util.UploadUtil;

import java.io.ByteArrayOutputStream;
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

public class AddChild extends Activity {
	
	/**
	 * Thumbnail returned by the last camera result; it is written to filename and shown in the
	 * head image.
	 */
	Bitmap bitmap;
	byte[] getimagehead ;
	/**
	 * name, birthday, contacts and phonestr stay null until filled from the stored child or a row
	 * dialog; submit refuses while any of them is null.
	 */
	String birthday;
	String contacts;
	String name;
	TextView tv_addchild_major;
	/**
	 * Bitmap decoded from the last gallery pick; it is recycled before the next pick decodes a new
	 * one, and saved to a file when the picked item has no file path.
	 */
	private Bitmap bmp;
	/**
	 * Sex code sent to the server and shown in the sex row: 1 for 男, 0 for 女, matching what
	 * findview reads from the stored child.
	 */
	int sexs;
	/**
	 * Child stored locally for major, or null. Null marks a new child: update then calls addChild
	 * and needs a photo; otherwise it calls editChild and the stored avatar is the fallback.
	 */
	Children cl;
	private ChildDao dao;
	String imagepath;
	EditText edname;
	TextView tv_addchild_name;
	TextView tv_addchild_sex;
	TextView tv_addchild_brthday;
	TextView tv_add_child_telphone;
	TextView tv_add_child_contacts;
	Activity ac;
	/**
	 * Bind status parsed from bracelet/getbindStatus; 1 sends the user to TwoBind.
	 */
	int type;
	ImageView img_add_child_head_image ;
	RelativeLayout rl_ch_name ;
	RelativeLayout rl_ch_sex ;
	RelativeLayout rl_ch_brthday;
	RelativeLayout rl_ch_telphone;
	RelativeLayout rl_ch_contacts;
	TextView tv_add_child_submit;
	CheckBox checkbox_man;  
	CheckBox checkbox_woman;  
	int timeFlag = 0;
	/**
	 * Birthday picker, built once in findview and opened by the birthday row.
	 */
	DatePickerDialog dpd;  
	int mYear;  
	int mMonth;  
	int mDay;	
	private YBApplication app;
	/**
	 * The photo picked or taken on this screen, uploaded on submit; null until one is chosen.
	 */
	String filename =null;
	Button btn_child_info_submit;
	EditText ed_child_name;
	EditText ed_child_age;
	EditText ed_child_Contact;
	/**
	 * Index of the gallery entry in the photo dialog and also its request code; the camera request
	 * uses the same code 1, so the two are told apart only by ctype.
	 */
	private int SELECT_PICTURE = 1;
	private int SELECT_CAMER = 2;
	String phonestr = null;
	String major;
	String updateurlString;
	Douban api=new Douban();
	/**
	 * Photo source of the latest request: 1 gallery, 2 camera. onActivityResult reads this instead
	 * of the request code.
	 */
	int ctype = 1;
	/**
	 * Set to 2 when no child was stored for major at start; the back key then opens
	 * BraceleMainActivity before closing.
	 */
	int stype = 1;
	
	
	/**
	 * Nothing is set up when the intent has no extras: findview is skipped, so no row gets a
	 * listener. checkbind only starts a request, so findview runs at once and the screen may be
	 * replaced later when the reply arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_child_info_update);
		ac=this;
		app = (YBApplication) getApplicationContext();
		dao = ChildDao.getInstance(app);
		Bundle bns = this.getIntent().getExtras();
		if (bns!= null) {
			major=bns.getString("major");
			cl=dao.queryChildById(major);
			if (cl==null) {
				stype = 2;
				checkbind(major);
			}
			System.out.println( "当前手环ID"+major);
			findview();	
		}
		
	}

	/**
	 * Binds the views, shows major, prefills from cl when present, then attaches one listener per
	 * row plus the submit button. Each row dialog writes its result into the matching field, which
	 * is what update later sends.
	 */
	public void findview(){		
	
		img_add_child_head_image=(ImageView) findViewById(R.id.img_add_child_head_image);
		rl_ch_name = (RelativeLayout) findViewById(R.id.rl_ch_name);
		edname=(EditText) findViewById(R.id.ed_add_child_edname);
		tv_addchild_name = (TextView) findViewById(R.id.tv_addchild_name);
		rl_ch_sex = (RelativeLayout) findViewById(R.id.rl_ch_sex);
		tv_addchild_sex = (TextView) findViewById(R.id.tv_addchild_sex);
		rl_ch_brthday = (RelativeLayout) findViewById(R.id.rl_ch_brthday);
		tv_addchild_brthday = (TextView) findViewById(R.id.tv_addchild_brthday);
		rl_ch_telphone = (RelativeLayout) findViewById(R.id.rl_ch_telphone);
		tv_add_child_telphone = (TextView) findViewById(R.id.tv_add_child_telphone);
		rl_ch_contacts = (RelativeLayout) findViewById(R.id.rl_ch_contacts);
		tv_add_child_submit = (TextView) findViewById(R.id.tv_add_child_submit);
		tv_addchild_major =(TextView) findViewById(R.id.tv_addchild_major);
		tv_add_child_contacts = (TextView) findViewById(R.id.tv_add_child_contacts);
		tv_addchild_major.setText(major);
		// The default avatar is set as the background, so a bitmap or URI later set as the image
		// content is drawn over it.
		img_add_child_head_image.setBackgroundResource(R.drawable.default_avatar);
		// Copying the stored values into the fields lets an edit be submitted without touching
		// every row.
		if (cl!=null) {
			loadimage(cl.getAvatar(), img_add_child_head_image);
			if(cl.getSex()==1){
				sexs =1;
				tv_addchild_sex.setText("男");
			}else{
				sexs =0;
				tv_addchild_sex.setText("女");
			}
			tv_addchild_name.setText(cl.getName());
			System.out.println(cl.getBirthday()+"我是小孩子生日");
			tv_addchild_brthday.setText(cl.getBirthday());
			tv_add_child_telphone.setText(cl.getTelphone());
			tv_add_child_contacts.setText(cl.getContacts());			
			name = cl.getName();
			birthday = cl.getBirthday();
			phonestr =cl.getTelphone();
			contacts = cl.getContacts();
		}
		
		
		//获取日期  
		dpd = new DatePickerDialog(AddChild.this,new DatePickerDialog.OnDateSetListener() {					
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				System.out.println(year+";"+monthOfYear+dayOfMonth);										
				// Builds two forms of the chosen date: the label shown and the birthday sent to
				// the server. For year Y, monthOfYear 2, dayOfMonth 7 the label is Y年3月7日 and
				// birthday is Y-03-7.
				String syear = String.valueOf(year);		
				String smonthOfYear = String.valueOf(monthOfYear + 1);        
				String sdayOfMonth = String.valueOf(dayOfMonth);
				String time = syear + "年" + smonthOfYear + "月" + sdayOfMonth +"日";
				String time1;
				String smonth = smonthOfYear;
				// monthOfYear is zero-based, so values 0 to 8 are months 1 to 9 and get a leading
				// zero; the day is left unpadded.
				if (monthOfYear <= 8) {
                    smonth = "0" + String.valueOf(monthOfYear + 1);
                }
				time1 = new StringBuilder().append(syear)
				.append("-")
				.append(smonth)
				.append("-").append(sdayOfMonth).toString();  
				if (time1!=null) {
					birthday = time1;
					System.out.println(time1);
					tv_addchild_brthday.setText(time);
				}else {
					birthday = cl.getBirthday();
				}
			}
		}, 2015, 5, 1);		
		img_add_child_head_image.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showChoosePhotoDialog();
			}
		});    
		// Confirming stores the typed text as the name and label; 否 closes the dialog and leaves
		// the earlier value.
		rl_ch_name.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final EditText userName = new EditText(ac);
				new AlertDialog.Builder(ac).setTitle("提示").setIcon(R.drawable.ic_launcher).setView(userName)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (userName.getText()!=null) {
							name=userName.getText().toString();
							tv_addchild_name.setText(name);
						}else {
							name = cl.getName();
						}
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
			}
		});		
		rl_ch_sex.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
				AlertDialog.Builder builder = new AlertDialog.Builder(ac);  
				builder.setIcon(R.drawable.ic_launcher);  
				builder.setTitle("请选择性别");
				final String[] sex  = {"男" ,"女"};
				// Item 1 (女) shows as preselected, but sexs changes only when an item is tapped;
				// the tap applies at once, with a toast.
				builder.setSingleChoiceItems(sex, 1,new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(ac, "性别为："+ sex[which], Toast.LENGTH_SHORT).show();
						System.out.println(which+"数组下标");
						if (sex!=null) {
							tv_addchild_sex.setText(sex[which].toString());
							// 男为1，女为0
							sexs = which == 0 ? 1 : 0;
						}else {
							sexs = Integer.valueOf(cl.getSex());
						}
						
					}
				});
				// Both buttons only close the dialog; the choice was already applied by the item
				// listener.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show(); 
			}
		});		
		rl_ch_brthday.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The picker first opens at year 2015, month index 5 (June, as the index is
				// zero-based), day 1.
				dpd.show();
			}
		});		
		// Same flow as the name row, storing free text in phonestr with no format check.
		rl_ch_telphone.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final EditText userName = new EditText(ac);
				new AlertDialog.Builder(ac).setTitle("提示").setIcon(R.drawable.ic_launcher).setView(userName)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (userName.getText()!=null) {
							phonestr=userName.getText().toString();
							tv_add_child_telphone.setText(phonestr);						
						}else {
							phonestr = cl.getTelphone();
						}						
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
			}
		});			
		// Same flow again, storing the text in contacts.
		rl_ch_contacts.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final EditText userName = new EditText(ac);
				new AlertDialog.Builder(ac).setTitle("提示").setIcon(R.drawable.ic_launcher).setView(userName)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (userName.getText()!=null) {
							contacts=userName.getText().toString();
							tv_add_child_contacts.setText(contacts);
						}else {
							contacts = cl.getContacts();
							
						}
						
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
			}
		});	
		
		tv_add_child_submit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Checks run in this order and only the first missing item is reported: name, sex
				// code, birthday, contacts, phone, then a photo for a new child.
				if (name == null) {
					ToastUtil.makeText(getApplicationContext(), "请输入小孩姓名");
				} else if (sexs == 0||sexs ==1) {					
					if (birthday == null) {
						ToastUtil.makeText(getApplicationContext(), "请填写选择小孩生日");
					} else if (contacts==null) {
						ToastUtil.makeText(getApplicationContext(), "请填写联系人");							
					}else if (phonestr==null) {
						ToastUtil.makeText(getApplicationContext(), "请填写联系人电话");
					}else if (cl==null && filename==null) {
						ToastUtil.makeText(getApplicationContext(), "请给小孩拍照");
					}else {						
						// update runs off the main thread because UploadUtil.uploadFile returns
						// the server reply directly, so the call waits for the upload.
						new Thread() {
							@Override
							public void run() {
									update();	
							}
						}.start();
					}	
				}else {
					ToastUtil.makeText(getApplicationContext(), "选择小孩性别");
				}
			}
		});		
	}
	/**
	 * Hides the soft keyboard for the window holding edt; a view not attached to a window has no
	 * token and is skipped, and any exception is swallowed.
	 */
	private void hideIM(View edt) {
		try {

			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder windowToken = edt.getWindowToken();
			if (windowToken != null) {
				im.hideSoftInputFromWindow(windowToken, 0);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Encodes bitmap as JPEG at quality 100. Closing a ByteArrayOutputStream has no effect, so
	 * toByteArray still returns the written bytes.
	 */
	public byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	/**
	 * Asks the server whether bracelet major is already bound; the reply arrives later through the
	 * callback.
	 */
	public void checkbind(String major) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("major", major);
		System.out.println("开始检查手环ID");
		HnHttp.getInstance().doPost("bracelet/getbindStatus", params, new CallBack<String>() {
					@Override
					public void onSuccess(String t) {
						System.out.println("success: " + t);
						try {
							ResultData data = new ResultData(t);
							switch (data.getResult()) {
							case 0:
								JSONObject object = data.getJSONObject();
								String s =object.toString();
								// The value is taken as the text between the first colon and the
								// final closing brace, which suits a one-field object: {"k":1}
								// gives 1.
								int x = s.indexOf(":");
								s=s.substring(x+1, s.length()-1);
								System.out.println(s);
								System.out.println(s+"手环状态监测");								
								type= Integer.valueOf(s);								
								// Status 1 hands the screen to TwoBind with the same major and
								// closes this one; any other value leaves the form open.
								if (type == 1) {
									Intent intent = new Intent(AddChild.this,TwoBind.class);
									intent.putExtra("major",major);
									startActivity(intent);
									finish();
								}	
								break;
							default:
								ToastUtil.makeText(getApplicationContext(), data.getMessage());
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.makeText(getApplicationContext(), "数据解析失败");
						}
					}
					@Override
					public void onFailure(String msg) {
						ToastUtil.makeText(getApplicationContext(), "小孩添加失败 "+msg);
					}
				});
	}
	
	/**
	 * Runs on the worker thread started by submit. Uploads the photo when filename is set, turns
	 * the reply into an image URL, then posts the form to addChild or editChild; toasts it shows
	 * itself go through runOnUiThread.
	 */
	public void update(){
		// The stored user supplies uid and sign for the request.
		User u = dao.queryUserById();
		String rest = null;	
		if (filename != null ) {
			File file =new File(filename);
			String url = "http://upload.example/index.php?m=api&c=upload";
			System.out.println(file +"filefilefilefile");
			if (file != null) {
				rest = UploadUtil.uploadFile(file,url);
			}
			System.out.println(rest);
		}
		System.out.println("开始上传");
		try {
			String imageurl ;
			if (rest!=null) {
				JSONObject jsonObject = new JSONObject(rest);
				imageurl =jsonObject.getString("data").toString();
				imageurl = imageurl.replaceAll("\\\\", "");
				int b = imageurl.indexOf("[");
				int e = imageurl.lastIndexOf("]");
				imageurl=imageurl.substring(b+1, e);
				imageurl = imageurl.substring(1, imageurl.length()-1);
				imageurl = imageurl.replaceAll("\\\\", "");
				System.out.println(imageurl+"我是头像地址");
			}else {
				// A new child has no stored avatar to fall back on, so a failed upload ends here.
				if (cl == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.makeText(getApplicationContext(), "小孩添加失败 头像上传失败");
						}
					});
					return;
				}
				// An edit with no new photo, or whose upload returned null, keeps the stored
				// avatar URL.
				imageurl = cl.getAvatar();
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("uid", u.getUid());
			params.put("sign", u.getSign());
			params.put("name", name);
			params.put("sex", sexs);
			params.put("birthday", birthday);
			params.put("avatar", imageurl);
			params.put("telphone", phonestr);
			params.put("contacts", contacts);
			params.put("major", major);
			// cl picks the endpoint: a stored child is edited, otherwise a new one is added.
			if (cl!=null ) {
				updateurlString = "bracelet/editChild";
			} else {
				
				updateurlString = "bracelet/addChild";
			}
			HnHttp.getInstance().doPost(updateurlString, params, new CallBack<String>() {
						@Override
						public void onSuccess(String t) {
							System.out.println("success: " + t);
							try {
								ResultData data = new ResultData(t);
								switch (data.getResult()) {
								// Result 0 counts as saved: the app moves to BraceleMainActivity
								// for the same major and closes this form; other results show the
								// server message and keep it open.
								case 0:
									JSONObject object = data.getJSONObject();
									System.out.println(object.toString());
									ToastUtil.makeText(getApplicationContext(), "小孩添加成功");
									System.out.println("跳转手环ID" + major);
									Intent intent = new Intent(AddChild.this, BraceleMainActivity.class);
									intent.putExtra("major", major);
									startActivity(intent);
									ac.finish();
									break;
								default:
									ToastUtil.makeText(getApplicationContext(), data.getMessage());
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ToastUtil.makeText(getApplicationContext(), "数据解析失败");
							}
						}
	
						@Override
						public void onFailure(String msg) {
							ToastUtil.makeText(getApplicationContext(), "小孩添加失败 "+msg);
						}
					});
	} catch (JSONException e) {
		// Reached when the upload reply is not the expected JSON or lacks data; the form stays
		// open.
		e.printStackTrace();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.makeText(getApplicationContext(), "数据解析失败");
			}
		});
	}
}
	private void showChoosePhotoDialog(){  
        final CharSequence[] items =  {"相机", "相册"};  
        AlertDialog dlg = new AlertDialog.Builder(this)  
            .setTitle("选择图片来源")  
            .setItems(items, new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int item) {  
                    // 下标1为相册，其余为相机
                    if(item == SELECT_PICTURE){  
                    	 ctype =1 ;
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
 		                intent.addCategory(Intent.CATEGORY_OPENABLE);
 		                intent.setType("image/*");
 		                startActivityForResult(intent, SELECT_PICTURE);  
                    }else{
                    	ctype =2 ;
                    	    Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
                      // Same request code 1 as the gallery; ctype tells them apart.
                      startActivityForResult(intent1,1);        
                    } 
                }  
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {  
                    dialog.cancel();  
                }  
            })  
            .create();  
        dlg.show(); 
    }  
	
	/**
	 * Handles the picked or captured photo. Only RESULT_OK is handled, so a cancelled pick leaves
	 * filename and the shown image as they were.
	 */
	@SuppressLint("SdCardPath")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (ctype == 1) {
				System.out.println("选择照片");
                   Uri uri = data.getData();
                   ContentResolver cr = this.getContentResolver();    
                   try {   
                       // Frees the previous gallery bitmap before replacing it.
                       if(bmp!=null){   
                           bmp.recycle();   
                       }    
                       // If opening or reading the stream fails, the catch skips the reset of
                       // filename below, so an earlier photo path stays set.
                       InputStream in = cr.openInputStream(uri);
                       bmp = BitmapFactory.decodeStream(in);
                       in.close();
                       String[] proj = { MediaStore.Images.Media.DATA };
              		 	// The file path for upload comes from the MediaStore DATA column of the
              		 	// first row of the result for the chosen URI.
              		 	// A provider without that column or path gets the decoded picture saved as a
              		 	// JPEG under /sdcard/zhihu/image/ instead, as a camera photo is.
              		 	filename = null;
              		 	Cursor cursor = managedQuery(uri, proj, null, null, null); 
              		 	if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
              		 	int column_index = cursor
              				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
              		 	cursor.moveToFirst();
              		 	filename = cursor.getString(column_index);
              		 	}
              		 	if (filename == null && bmp != null) {
              		 		new File("/sdcard/zhihu/image/").mkdirs();
              		 		String path = "/sdcard/zhihu/image/" + new DateFormat().format("yyyyMMdd_hhmmss",
              		 				Calendar.getInstance(Locale.CHINA)) + ".jpg";
              		 		FileOutputStream out = new FileOutputStream(path);
              		 		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
              		 		out.close();
              		 		filename = path;
              		 	}
              		 System.out.println(filename +"相册选中的照片地址");
                   } catch (IOException e) {    
                       e.printStackTrace();    
                   }       
                   // The picked URI is shown even when decoding or saving failed.
                   img_add_child_head_image.setImageURI(uri);    
              } else { 
            	  System.out.println("相机照片保存");
            	// Without mounted external storage the camera photo is dropped and filename keeps
            	// its earlier value.
            	String sdStatus = Environment.getExternalStorageState(); 
                   if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {  
                       Log.i("TestFile",  
                               "SD card is not avaiable/writeable right now.");  
                       System.out.println("SD card is not avaiable/writeable right now.");
                       return;  
                   }  
                   // The file name comes from the current time in the pattern yyyyMMdd_hhmmss plus
                   // .jpg, and is shown in a toast.
                   String name = new DateFormat().format("yyyyMMdd_hhmmss",  
                           Calendar.getInstance(Locale.CHINA)) + ".jpg";  
                   Toast.makeText(this, name, Toast.LENGTH_LONG).show();  
                   // For a capture without an output URI the camera returns a thumbnail bitmap in
                   // the "data" extra.
                   Bundle bundle = data.getExtras();  
                   bitmap = (Bitmap) bundle.get("data");// 获取相机返回的数据，并转换为图片格式  
                       FileOutputStream b = null;  
                      File file = new File("/sdcard/zhihu/image/");  
                      if (!file.exists()) {  
                          file.mkdirs();// 创建文件夹  
                      }  
                      // filename is set before writing, so it names this path even if opening the
                      // file fails.
                      filename = "/sdcard/zhihu/image/" + name;  
                      try {  
                          b = new FileOutputStream(filename);  
                          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件  
                     } catch (FileNotFoundException e) {  
                          e.printStackTrace();  
                      } finally {  
                          try {  
                              if (b != null) {
                                  b.flush();  
                                  b.close();  
                              }
                          } catch (IOException e) {  
                              e.printStackTrace();  
                         }  
                     } 
                      try {  
                          img_add_child_head_image.setImageBitmap(bitmap);  
                      } catch (Exception e) {  
                         Log.e("error", e.getMessage());  
                      }  
                  }
              }
         }  
	
	/**
	 * Closes the screen, dropping any input not yet submitted.
	 */
	public void onClick(View v){
		finish();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// For a child that was not stored at start (stype 2), the back key first opens
		// BraceleMainActivity for major, then closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (stype != 1) {
				Intent intent2 = new Intent(this,BraceleMainActivity.class);
				intent2.putExtra("major",major);
				startActivity(intent2);
			}
			finish();			
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	/**
	 * Shows the avatar at url in i: a cached copy under image/, named by
	 * FileUtils.converPathToName, is scaled to 100x100 and shown at once; otherwise the file is
	 * downloaded on a new thread and h applies it. A null or empty url leaves the default avatar.
	 */
	public void loadimage(String url , ImageView i ){
		String icon = url;
		if (icon != null && icon.length() > 0) {
			String imagename = FileUtils.converPathToName(icon);
			if (FileUtils.isFileExist("image/" + imagename)) {					
				try {
					Bitmap bm2 = zoomImage(FileUtils.getImageSd(imagename),100,100);
					i.setImageBitmap(bm2);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						AndroidNetUtil.downloadFile(icon, h);
					}
				}).start();
				// The tag lets h find the view that asked for this URL.
				i.setTag(icon);
			}
		}
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler h = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			msg.getData().getString("avatar");
			// findViewWithTag matches with equals and checks the view itself too, so the bitmap is
			// applied only when the message's bigImage value equals the URL tagged in loadimage;
			// the first entry of the value list is shown.
			View v = img_add_child_head_image.findViewWithTag(msg.getData().getString("bigImage"));
			if (v != null) {
				((ImageView) v).setImageBitmap(msg.getData().<Bitmap> getParcelableArrayList("value").get(0));
			}
		};
	};
	/**
	 * Scales bgimage to newWidth by newHeight with separate factors, so the aspect ratio is not
	 * kept: a 400x200 image sent to 100x100 uses factors 0.25 and 0.5 and comes out 100x100.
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
        return Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
    }
}
