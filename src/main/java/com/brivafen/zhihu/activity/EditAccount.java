/*
 * Collects a child's profile through dialogs and a photo from the camera or gallery, then uploads
 * the photo and posts the profile. onCreate gets the stored-user DAO, clears the static photo path
 * and calls findview. findview hooks each row to a dialog that writes one field: name, sexs,
 * birthday, contacts or phonestr. The photo dialog sets ctype before launching a picker, so
 * onActivityResult knows whether to read a gallery path or save the camera thumbnail; either way
 * it sets filename. Submit checks the fields in order, then runs update on a new thread, which
 * uploads the file and posts the image URL with the user's uid, sign and entered values.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import com.brivafen.zhihu.domain.User;
import com.brivafen.zhihu.network.CallBack;
import com.brivafen.zhihu.network.Douban;
import com.brivafen.zhihu.network.HnHttp;
import com.brivafen.zhihu.network.NetConfig;
import com.brivafen.zhihu.network.ResultData;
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

//修改账户信息
public class EditAccount extends Activity {
    /**
     * Source of the stored user whose uid and sign go with the profile post in update.
     */
    private ChildDao dao;
    private YBApplication app;
    /**
     * Set only by the date dialog as year, zero-padded month and unpadded day joined by dashes;
     * null until a date is picked, which blocks submit.
     */
    String birthday;
    /**
     * 0 means not chosen yet and makes submit stop; the sex dialog stores 1 for 男 and 2 for 女.
     */
    int sexs;
    CheckBox checkbox_man, checkbox_woman;
    RelativeLayout rl_ed_account_name, rl_account_sex, rl_account_brthday;
    RelativeLayout rl_ch_telphone, rl_ch_contacts;
    TextView tv_account_sex, tv_account_brthday, tv_account_contacts;
    TextView tv_add_child_telphone, tv_ed_account_name, tv_account_submit;
    EditText ed_child_name, ed_child_age, ed_child_Contact, ed_ed_account_edname;
    Activity ac;
    Button btn_child_info_submit;
    int mYear, mMonth, mDay;
    int timeFlag = 0;
    /**
     * Bind status parsed in checkbind; the value 1 sends the user on to TwoBind.
     */
    int type;                                     //设置类型
    /* 请求识别码 */
    private int SELECT_PICTURE = 1;
    private int SELECT_CAMER = 2;
    /**
     * Sent as the "major" extra on the intents built in this class.
     */
    String major;
    ImageView img_account_head_image;
    /**
     * Null until the phone dialog's 是 button; an empty entry still counts as set because submit
     * only checks for null.
     */
    String phonestr = null;
    /**
     * Null until the name dialog's 是 button; like the other text fields, an empty string passes
     * the submit check.
     */
    String name = null;
    /**
     * Required at submit, filled by the contacts dialog.
     */
    String contacts;
    Douban api = new Douban();
    /**
     * Path of the chosen or captured photo. It is static; each new instance of this screen starts
     * it afresh in onCreate.
     */
    static String filename;
    byte[] getimagehead;
    String imagepath;
    /**
     * 1 for gallery, 2 for camera. Both pickers use request code 1, so onActivityResult must go by
     * this value, set just before each launch.
     */
    int ctype = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info_update);
        ac = this;
        app = (YBApplication) getApplicationContext();
        dao = ChildDao.getInstance(app);
        // The field is static, so it is cleared here; otherwise a path left by an earlier instance
        // would pass the photo check at submit.
        filename = null;
        this.getIntent().getExtras();
        findview();
    }

    public void findview() {

        img_account_head_image = (ImageView) findViewById(R.id.img_account_head_image);                       //头像
        rl_ed_account_name = (RelativeLayout) findViewById(R.id.rl_ed_account_name);//姓名
        ed_ed_account_edname = (EditText) findViewById(R.id.ed_ed_account_edname);//edittext 姓名
        tv_ed_account_name = (TextView) findViewById(R.id.tv_ed_account_name);//text姓名
        rl_account_sex = (RelativeLayout) findViewById(R.id.rl_account_sex);//性别
        tv_account_sex = (TextView) findViewById(R.id.tv_account_sex);   //text性别
        rl_account_brthday = (RelativeLayout) findViewById(R.id.rl_account_brthday);//出生日期
        tv_account_brthday = (TextView) findViewById(R.id.tv_account_brthday);//text出生日期
        rl_ch_telphone = (RelativeLayout) findViewById(R.id.rl_ch_telphone);//联系人电话
        tv_add_child_telphone = (TextView) findViewById(R.id.tv_add_child_telphone);//text联系人电话
        rl_ch_contacts = (RelativeLayout) findViewById(R.id.rl_ch_contacts);//联系人
        tv_account_submit = (TextView) findViewById(R.id.tv_account_submit);//确认提交
        tv_account_contacts = (TextView) findViewById(R.id.tv_account_contacts);//text联系人
        img_account_head_image.setBackgroundResource(R.drawable.default_avatar);
        // Built once and reused, so reopening it shows the last picked date; it first opens on
        // 2015, month index 5 (June), day 1, since months are zero-based.
        dpd = new DatePickerDialog(EditAccount.this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        System.out.println(year + ";" + monthOfYear + dayOfMonth);
                        String syear = String.valueOf(year);
                        // monthOfYear is zero-based, so 1 is added for display and storage.
                        String smonthOfYear = String.valueOf(monthOfYear + 1);
                        String sdayOfMonth = String.valueOf(dayOfMonth);
                        String time = syear + "年" + smonthOfYear + "月" + sdayOfMonth + "日";
                        // Indexes 0 to 8 are months 1 to 9, the one-digit ones, so they get a
                        // leading zero; the day is never padded. Picking 2015, index 5, day 1
                        // shows 2015年6月1日 and stores 2015-06-1.
                        if (monthOfYear <= 8)
                            smonthOfYear = "0" + (monthOfYear + 1);
                        String time1 = syear + "-" + smonthOfYear + "-" + sdayOfMonth;
                        birthday = time1;
                        System.out.println(time1);
                        tv_account_brthday.setText(time);
                    }
                }, 2015, 5, 1);
        img_account_head_image.setOnClickListener(new View.OnClickListener() {  //更换头像
            @Override
            public void onClick(View v) {
                showChoosePhotoDialog();
            }
        });
        rl_ed_account_name.setOnClickListener(new View.OnClickListener() {//姓名更改
            @Override
            public void onClick(View v) {
                // A new EditText for each tap, so the dialog opens empty rather than showing the
                // earlier name.
                final EditText userName = new EditText(ac);
                new AlertDialog.Builder(ac)
                        .setTitle("提示")
                        .setIcon(R.drawable.ic_launcher)
                        .setView(userName)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                name = userName.getText().toString();
                                tv_ed_account_name.setText(name);
                            }
                        })
                        .setNegativeButton("否",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                }).show();
            }
        });
        rl_account_sex.setOnClickListener(new View.OnClickListener() {//性别更改
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ac);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle("请选择性别");
                final String[] sex = {"男", "女"};
                //    设置为单选对话框
                builder.setSingleChoiceItems(sex, 1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //which表示选项的索引
                        Toast.makeText(ac, "性别为：" + sex[which], Toast.LENGTH_SHORT).show();
                        System.out.println(which + "数组下标");
                        tv_account_sex.setText(sex[which].toString());
                        // Index 0 (男) becomes 1 and index 1 (女) becomes 2, leaving 0 free to mean
                        // "not chosen".
                        sexs = which + 1;

                    }
                });
                //设置确定按钮
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    // Both buttons only close the dialog; the choice was already stored when the
                    // item was tapped.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                //设置取消按钮
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                //设置完成对话框
                builder.show();
            }
        });
        rl_account_brthday.setOnClickListener(new View.OnClickListener() {//出生日期更改

            @Override
            public void onClick(View v) {
                dpd.show();
            }
        });
        rl_ch_telphone.setOnClickListener(new View.OnClickListener() {//联系方式更改
            @Override
            public void onClick(View v) {
                // The entered number is kept in phonestr, which update sends under the "address"
                // key.
                final EditText userName = new EditText(ac);
                new AlertDialog.Builder(ac)
                        .setTitle("提示")
                        .setIcon(R.drawable.ic_launcher)
                        .setView(userName)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                phonestr = userName.getText().toString();
                                tv_add_child_telphone.setText(phonestr);
                            }
                        })
                        .setNegativeButton("否",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                }).show();
            }
        });
        rl_ch_contacts.setOnClickListener(new View.OnClickListener() {//联系人更改
            @Override
            public void onClick(View v) {
                // Same dialog pattern as name and phone; the text is kept in contacts.
                final EditText userName = new EditText(ac);
                new AlertDialog.Builder(ac)
                        .setTitle("提示")
                        .setIcon(R.drawable.ic_launcher)
                        .setView(userName)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                contacts = userName.getText().toString();
                                tv_account_contacts.setText(contacts);
                            }
                        })
                        .setNegativeButton("否",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                }).show();
            }
        });
        tv_account_submit.setOnClickListener(new View.OnClickListener() {//提交

            @Override
            public void onClick(View v) {
                // The first missing value shows a toast and stops; the photo is checked last, so
                // it is reported only when all text fields and choices are set.
                if (name == null) {
                    ToastUtil.makeText(getApplicationContext(),
                            "请输入小孩姓名");
                    return;
                } else if (sexs == 0) {
                    ToastUtil.makeText(getApplicationContext(),
                            "选择小孩性别");
                    return;
                } else if (birthday == null) {
                    ToastUtil.makeText(getApplicationContext(),
                            "请填写选择小孩生日");
                    return;
                } else if (contacts == null) {
                    ToastUtil.makeText(getApplicationContext(),
                            "请填写联系人");
                    return;
                } else if (phonestr == null) {
                    ToastUtil.makeText(getApplicationContext(),
                            "请填写联系人电话");
                    return;
                } else if (filename == null) {
                    ToastUtil.makeText(getApplicationContext(),
                            "请给小孩拍照");
                    return;
                } else {
                    // update uploads the file with a blocking call, so it runs off the UI thread;
                    // each valid tap starts one more thread.
                    new Thread() {
                        public void run() {
                            update();
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Hides the soft keyboard for the window holding edt; a view not yet attached has no token, so
     * nothing happens, and any exception is swallowed.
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
     * Encodes the bitmap as JPEG at quality 100 into memory; closing a ByteArrayOutputStream
     * leaves its bytes readable, so toByteArray still returns the data.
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

    //检查应绑定手环情况
    public void checkbind(final String major) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("major", major);
        System.out.println("开始检查手环ID");
        HnHttp.getInstance().doPost("bracelet/getbindStatus", params, new CallBack<String>() {
            @Override
            public void onSuccess(final String t) {
                System.out.println("success: " + t);
                try {
                    ResultData data = new ResultData(t);
                    switch (data.getResult()) {
                        case 0:
                            JSONObject object = data.getJSONObject();
                            String s = object.toString();
                            // Keeps the text after the first colon, less the final character. A
                            // one-key object such as {"k":1} becomes "1"; the value must be a bare
                            // integer for Integer.valueOf to accept it.
                            int x = s.indexOf(":");
                            s = s.substring(x + 1, s.length() - 1);
                            System.out.println(s);
                            System.out.println(s + "手环状态监测");
                            type = Integer.valueOf(s);
                            // Only status 1 opens TwoBind with the same major and closes this
                            // screen; any other status leaves the user here.
                            if (type == 1) {
                                Intent intent = new Intent(EditAccount.this, TwoBind.class);
                                intent.putExtra("major", major);
                                startActivity(intent);
                                finish();
                            }
                            break;
                        // Any nonzero result shows the server's own message.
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
                ToastUtil.makeText(getApplicationContext(), "小孩添加失败 " + msg);
            }
        });
    }

    /**
     * Runs on the worker thread started by submit. It reads the stored user, uploads the photo at
     * filename, pulls the image URL out of the reply and posts it with the profile. The reply is
     * handled in the callback.
     */
    public void update() {
        User u = dao.queryUserById();
        String urlServer = "http://api.example/index.php?m=api&c=upload";
        // Submit only calls update after filename is non-null, whether set from the gallery or
        // from the saved camera photo.
        File file = new File(filename);
        System.out.println(file + "filefilefilefile");
        String rest = UploadUtil.uploadFile(file, urlServer);
        System.out.println(rest);
        JSONObject jo;
        try {
            // A failed upload gives back null, which is told like a reply that can't be read.
            if (rest == null)
                throw new JSONException("上传失败");
            jo = new JSONObject(rest);
            // The "data" value is read as text; a missing key throws JSONException and lands in
            // the catch below.
            String imageurl = jo.getString("data").toString();
            // Strips escape backslashes, then keeps what lies between the first "[" and the last
            // "]", then drops that part's first and last characters, its quotes. A data text of
            // ["x\/y.jpg"] becomes ["x/y.jpg"], then "x/y.jpg", then x/y.jpg; the value must
            // contain both brackets.
            imageurl = imageurl.replaceAll("\\\\", "");
            int b = imageurl.indexOf("[");
            int e = imageurl.lastIndexOf("]");
            imageurl = imageurl.substring(b + 1, e);
            imageurl = imageurl.substring(1, imageurl.length() - 1);
            imageurl = imageurl.replaceAll("\\\\", "");
            System.out.println(imageurl + "我是头像地址");
            Map<String, Object> params = new HashMap<String, Object>();
            // uid and sign come from the stored user and go with every update request.
            params.put("uid", u.getUid());
            params.put("sign", u.getSign());
            params.put("nickname", name);
            // Sends 1 or 2, as set by the sex dialog.
            params.put("sex", sexs);
            params.put("birthday", birthday);
            params.put("avatar", imageurl);
            // The phone number entered in the contact phone row is sent under this key.
            params.put("address", phonestr);
            HnHttp.getInstance().doPost(NetConfig.Account_updateInfo, params, new CallBack<String>() {
                @Override
                public void onSuccess(final String t) {
                    System.out.println("success: " + t);
                    try {
                        ResultData data = new ResultData(t);
                        switch (data.getResult()) {
                            // Result 0 toasts success and finishes this screen; other results show
                            // the server message and leave the form filled in.
                            case 0:
                                JSONObject object = data.getJSONObject();
                                System.out.println(object.toString());
                                ToastUtil.makeText(getApplicationContext(), "小孩添加成功");
                                Intent intent = new Intent(EditAccount.this, BraceleMainActivity.class);
                                intent.putExtra("major", major);
                                // Finishing returns to the screen below this one in the task.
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
                    ToastUtil.makeText(getApplicationContext(), "小孩添加失败 " + msg);
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
            // This runs on a worker thread, so the toast is shown on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtil.makeText(getApplicationContext(), "小孩添加失败 " + e1.getMessage());
                }
            });
        }
    }

    /**
     * 选择图片来源
     */
    private void showChoosePhotoDialog() {
        // Item 0 is the camera and item 1 the gallery; the listener tells them apart by comparing
        // the index with SELECT_PICTURE.
        CharSequence[] items = {"相机", "相册"};
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("选择图片来源")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == SELECT_PICTURE) {
                            ctype = 1;
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);           //相册
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, SELECT_PICTURE);
                        } else {
                            ctype = 2;
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);      //相机
                            // Without an output URI the camera app returns only a small bitmap in
                            // the "data" extra, which onActivityResult saves to a file.
                            startActivityForResult(intent, 1);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();

        dialog.show();
    }

    @Override
    @SuppressLint("SdCardPath")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing: filename and the shown image stay as they were.
        if (resultCode == RESULT_OK) {
            if (ctype == 1) {
                System.out.println("选择照片");
                Uri uri = data.getData();
                ContentResolver cr = getContentResolver();
                try {
                    // The bitmap decoded from an earlier gallery pick is released before a new one
                    // takes its place.
                    if (bmp != null)
                        bmp.recycle();
                    InputStream in = cr.openInputStream(uri);
                    // The full image is decoded into bmp, while the view is set from the uri
                    // further down.
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    // managedQuery gives a cursor whose life the activity handles, so it is not
                    // closed here.
                    Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
                    // A document of another app may give no cursor or no file path to upload; then
                    // the photo chosen before stays.
                    int dataColumn = actualimagecursor == null ? -1
                            : actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (dataColumn < 0 || !actualimagecursor.moveToFirst() || actualimagecursor.isNull(dataColumn)) {
                        ToastUtil.makeText(getApplicationContext(), "该照片无法使用，请重新选择");
                        return;
                    }
                    int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    actualimagecursor.moveToFirst();
                    filename = actualimagecursor.getString(actual_image_column_index);

                    System.out.println(filename + "相册选中的照片地址");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                img_account_head_image.setImageURI(uri);
            } else {

                System.out.println("相机照片保存");
                // With no mounted external storage nothing is saved and filename is left as it
                // was.
                String status = Environment.getExternalStorageState();
                if (status.equals(Environment.MEDIA_MOUNTED)) {
                    DateFormat df = new DateFormat();
                    // The name is the year, month, day, then 12-hour hour, minute and second; two
                    // photos taken in the same second get the same name, and the later one
                    // overwrites the earlier.
                    String photoName = df.format("yyyyMMdd_hhmmss",
                            Calendar.getInstance(Locale.CHINA)).toString()
                            + ".jpg";
                    Toast.makeText(EditAccount.this, photoName,
                            Toast.LENGTH_LONG).show();

                    // The camera's small thumbnail, held in the field so the view can show it.
                    bitmap = (Bitmap) data.getExtras().get("data");
                    FileOutputStream b = null;
                    // Photos go into a fixed folder on external storage, which is created when it
                    // is missing.
                    String photoDir = "/sdcard/zhihu/image/";
                    File photof = new File(photoDir);
                    if(!photof.exists()){
                        photof.mkdirs();
                    }

                    // Set before writing, so filename points at the path even if opening the
                    // stream fails.
                    filename=photoDir+photoName;
                    try {
                        b = new FileOutputStream(filename);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // Flushing and closing in finally makes sure the JPEG bytes reach the file
                        // before the path is uploaded.
                        if (b != null) {
                            try {
                                b.flush();
                                b.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        img_account_head_image.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        Log.e("error",e.getMessage());
                    }
                } else {
                    Log.i("TestFile", "SD card is not avaiable/writeable right now.");
                    System.out.println("SD card is not avaiable/writeable right now.");
                }

            }
        }
    }

    /**
     * Created in findview and shown by the birthday row.
     */
    DatePickerDialog dpd;
    /**
     * Decoded gallery image, released before each new gallery pick.
     */
    private Bitmap bmp;
    /**
     * Last camera thumbnail, shown in the avatar view.
     */
    Bitmap bitmap;

    /**
     * Any view handler that calls this ends the screen with finish.
     */
    public void onClick(View v) {
        Intent intent = new Intent(EditAccount.this,BraceleMainActivity.class);
        intent.putExtra("major",major);
        finish();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(EditAccount.this, BraceleMainActivity.class);
            intent.putExtra("major", major);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
