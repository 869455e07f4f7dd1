/*
 * Settings screen whose values live in the "setting" SharedPreferences file: voice and shake
 * toggles as booleans and the distance slider as an int. Button clicks go through one listener,
 * which either opens device scanning or calls a toggle handler. Each toggle handler reads the
 * stored flag, updates the image for the flipped value and writes the flipped value back. The
 * static getBoolean, putBoolean and getDistance let other screens read and write the same file.
 * Logout asks for confirmation, then removes the stored user and names through BraceletDao.
 */
package com.brivafen.zhihu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brivafen.zhihu.R;
import com.brivafen.zhihu.db.BraceletDao;
import com.brivafen.zhihu.util.DoubleButtonDialog;
import com.brivafen.zhihu.util.ToastUtil;

/**
 * 功能：设置界面 1.音效、振动设置 2.绑定手环 3.距离设置 4.注销账号
 */
public class SettingActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * SETTING names the SharedPreferences file, and SHAKE, VOICE and SEEKBAR are keys inside it.
	 * Other classes can reach them through the static helpers.
	 */
	public static final String SETTING = "setting";
	public static final String SHAKE = "shake";
	public static final String VOICE = "voice";
	public static final String SEEKBAR = "seekbar";
	private BraceletDao dao;
	private ImageView imgVoice, imgShake;
	//点击事件
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setting_bind://绑定手环
				Intent intent = new Intent(SettingActivity.this,
						DeviceScanActivity.class);
				startActivity(intent);
				break;
			case R.id.setting_voice://音效设置
				pressVoice();
				break;
			case R.id.setting_shake://振动设置
				pressShake();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		dao = BraceletDao.getInstance(getApplicationContext());
		initView();
	}

	private void initView() {
		findViewById(R.id.setting_bind).setOnClickListener(listener);
		findViewById(R.id.setting_voice).setOnClickListener(listener);
		findViewById(R.id.setting_shake).setOnClickListener(listener);

		SeekBar seekBar = (SeekBar) findViewById(R.id.distance_bar);
		// 设置监听
		seekBar.setOnSeekBarChangeListener(this);
		// Restores the last saved slider position. If nothing was saved it defaults to 0, which
		// maps to the low level.
		SharedPreferences sp = getSharedPreferences(SETTING, Activity.MODE_PRIVATE);
		seekBar.setProgress(sp.getInt(SEEKBAR, 0));
		imgVoice = (ImageView) findViewById(R.id.voce_img_select);
		imgShake = (ImageView) findViewById(R.id.shake_img_select);
		boolean shake = getBoolean(getApplicationContext(),
				SETTING, SHAKE);
		getShakeImg(shake);
		boolean voice = getBoolean(getApplicationContext(),
				SETTING, VOICE);
		getVoiceImg(voice);
	}

	/**
	 * The mapping is inverted: false shows select_img and true shows unselect_img, so the default
	 * stored false appears selected.
	 */
	private void getVoiceImg(boolean isSelect) {
		if (isSelect == false) {
			imgVoice.setImageDrawable(getResources().getDrawable(R.drawable.select_img));
		} else {
			imgVoice.setImageDrawable(getResources().getDrawable(R.drawable.unselect_img));
		}
	}

	private void getShakeImg(boolean isSelect) {
		if (isSelect == false) {
			imgShake.setImageDrawable(getResources().getDrawable(R.drawable.select_img));
		} else {
			imgShake.setImageDrawable(getResources().getDrawable(R.drawable.unselect_img));
		}
	}
	/**
	 * 功能：返回主框架
	 */
	public void onClick(View v) {
		finish();
	}

	private void pressVoice() {
		// The toast shows the old value as "true" or "false", then the image and stored value both
		// take the negation. For example, the first press reads false, shows unselect_img and
		// stores true.
		boolean b = getBoolean(getApplicationContext(), SETTING, VOICE);
		ToastUtil.makeText(getApplicationContext(), b + "");
		getVoiceImg(!b);
		putBoolean(getApplicationContext(), SETTING, VOICE, !b);
	}

	private void pressShake() {
		boolean b = getBoolean(getApplicationContext(), SETTING, SHAKE);
		getShakeImg(!b);
		putBoolean(getApplicationContext(), SETTING, SHAKE, !b);
	}

	/**
	 * 功能：根据保存的进度返回距离等级 低/中/高
	 */
	public static String getDistance(Context context, String SettingType,
			String editType) {
		// Always reads the SETTING file; SettingType is not used. Example thresholds: 20 gives 低,
		// 50 gives 中, 70 or more gives 高. A missing key reads as 0, so it gives 低.
		SharedPreferences sp = context.getSharedPreferences(SETTING,
				Activity.MODE_PRIVATE);
		String string;
		int a = sp.getInt(editType, 0);
		if (a < 35) {
			string = "低";
			return string;
		} else if (35 <= a && a < 70) {
			string = "中";
			return string;
		} else {
			string = "高";
			return string;
		}
	}

	public static boolean getBoolean(Context context, String SettingType,
			String editType) {
		SharedPreferences sp = context.getSharedPreferences(SettingType,
				Activity.MODE_PRIVATE);
		// A key that was never written reads as false.
		return sp.getBoolean(editType, false);
	}

	/**
	 * 功能：注销当前账号
	 */
	public void onLogout(View v) {
		DoubleButtonDialog dialog = new DoubleButtonDialog(SettingActivity.this);
		dialog.setTitle("注销");
		dialog.setContent("是否要注销当前账号");
		dialog.setCancelButtonText("取消");
		dialog.setConfirmButton("确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the stored user and names before closing this screen.
				dao.delUser();// 从数据库中将自己删除
				dao.delAllName();
				finish();
			}

		});
		dialog.show();
	}

	public static void putBoolean(Context context, String SettingType,
			String editType, boolean isSelect) {
		SharedPreferences sp = context.getSharedPreferences(SettingType,
				Activity.MODE_PRIVATE);
		// commit writes synchronously, and its success flag is ignored.
		sp.edit().putBoolean(editType, isSelect).commit();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Progress is saved only when the finger lifts, not on every change, so onProgressChanged
	 * stays empty. The toast uses the same 35/70 cut points as getDistance, so it matches what
	 * getDistance later returns.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		System.out.println("Stop " + seekBar.getProgress());
		int seek = seekBar.getProgress();
		if (seek >= 0) {
			SharedPreferences sp = getSharedPreferences(SETTING, Activity.MODE_PRIVATE);
			sp.edit().putInt(SEEKBAR, seek).commit();
			if (seek < 35) {
				ToastUtil.makeText(getApplicationContext(), "低");
			} else if (35 <= seek && seek < 70) {
				ToastUtil.makeText(getApplicationContext(), "中");
			} else {
				ToastUtil.makeText(getApplicationContext(), "高");
			}
		}
	}
}
