/*
 * Constant holder for the network layer: the base URL that HnHttp posts every request to, plus the
 * method-path strings that callers pass as doPost's method argument. It also holds one separate
 * query URL that HnHttp does not use. The paths use a controller/action form such as
 * "member/login", and the server resolves them from the JSON "method" field rather than from the
 * URL. Some values repeat. For example, BRACELET_BIND and two_bind are both "bracelet/bind", and
 * BRACELET_UNBIND and unbind are both "bracelet/unbind", so either name sends the same request.
 */
package com.brivafen.zhihu.network;

/***
 * 
 * @desc 网络连接配置
 */
public class NetConfig {

	public static final String BASEURL = "https://app.example/index.php?m=api&c=v1";
	/**
	 * A complete query URL that ends in "?", so callers append parameters; it is not routed
	 * through doPost.
	 */
	public static final String getWeather="http://api.map.baidu.com/telematics/v3/weather?";
	/*
	 * 登录
	 */
	public static final String LOGIN = "member/login";
	/*
	 * 注册
	 */
	public static final String REGISTER = "member/register";
	/*
	 * 信息完善
	 */
	public static final String Account_updateInfo="member/updateInfo";
	/*
	 * 修改密码
	 */
	public static final String RePassword="member/updatePassword";
	/*
	 * 获取学生列表
	 */
	public static final  String STUDENTLIST="member/getStudentList";
	/*
	 * 获取手表列表
	 */
	public static final  String GETBRACELETLIST="bracelet/getBraceletList";
	/*
	 * 获取课程列表
	 */
	public static final  String SCHEDULEINFO="classes/getScheduleInfo";
	/*
	 * 获取当前用户信息
	 */
	public static final  String getuserinfo="member/getUserInfo";
	/*
	 * 添加子女信息
	 */
	public static final  String AddChild="bracelet/addChild";
	/*
	 * 修改子女信息
	 */
	public static final  String editChild="bracelet/editChild";
	/*
	 * 填写手表修改密码
	 */
	public static final  String updateBraceletPassword="bracelet/updateBraceletPassword";
	/*
	 * 获取联系人列表
	 */
	public static final String CONTACTSLIST="member/getContactsList";
	/*
	 * 意见反馈
	 */
	public static final String FeedBack_Str="member/setSuggest";
	/*
	 * 获取手表轨迹数据
	 */
	public static final String Post_GPSList="bracelet/getTrackData";
	/*
	 * 同步轨迹数据
	 */
	public static final String Post_GPS="bracelet/syncTrackData";
	
	/**
	 * Path string for fetching the temperature list.
	 */
	public static final String templist="bracelet/getTemperatureList";
	
	/**
	 * Path string for syncing temperature data.
	 */
	public static final String temp="bracelet/syncTemperatureData";
	
	public static final String BRACELET_BIND="bracelet/bind";
	
	public static final String BRACELET_UNBIND="bracelet/unbind";
	/*
	 * 获取手表版本号
	 */
	public static final String Ver_Update="common/checkBraceletUpdate";
	/*
	 * 上传文件路径
	 */
	public static final String Upload_image = "upload";
	/*
	 * 获取验证码
	 */
	public static final String GETTELPHONECODE = "common/getTelphoneCode";
	
	public static final  String setNewTelphone="member/setNewTelphone";
	/*
	 * 获取绑定状态
	 */
	public static final String getbindStaus="bracelet/getbindStatus";
	/*
	 * 绑定手表
	 */
	public static final  String two_bind="bracelet/bind";
	
	public static final  String unbind="bracelet/unbind";
	
	/**
	 * Private so that the class stays a constants holder and is never instantiated.
	 */
	private NetConfig() {
	}
}
