/*
 * Checks the phone-number rule on a set of valid and invalid strings. It also checks that server
 * replies parse as JSON whether the result comes as a number or as numeric text, and that
 * malformed replies throw.
 */
package com.brivafen.zhihu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivafen.zhihu.network.ResultData;
import com.brivafen.zhihu.util.CommonUtils;

import org.junit.Test;

/**
 * The phone number rule and the reading of the server's replies.
 */
public class AccountRulesTest {

	@Test
	public void mobileNumbersAreElevenDigitsWithAKnownPrefix() {
		// Eleven digits starting 13, 14, 15 or 18 pass; below, prefix 12, ten digits, twelve
		// digits, a letter and the empty string each fail.
		assertTrue(CommonUtils.isMobile("13912345678"));
		assertTrue(CommonUtils.isMobile("14712345678"));
		assertTrue(CommonUtils.isMobile("15012345678"));
		assertTrue(CommonUtils.isMobile("18812345678"));
		assertFalse(CommonUtils.isMobile("12912345678"));
		assertFalse(CommonUtils.isMobile("1391234567"));
		assertFalse(CommonUtils.isMobile("139123456789"));
		assertFalse(CommonUtils.isMobile("1391234567a"));
		assertFalse(CommonUtils.isMobile(""));
	}

	@Test
	public void replyResultIsReadAsTextThenParsed() throws Exception {
		ResultData number = new ResultData("{\"result\":0,\"message\":\"ok\",\"data\":{\"sid\":3}}");
		assertEquals(ResultData.SUCCESS, number.getResult());
		assertEquals(3, number.getJSONObject().getInt("sid"));
		// Here the result is the text "1" yet reads back as the int 1, and data is an array rather
		// than an object.
		ResultData text = new ResultData("{\"result\":\"1\",\"message\":\"验证码错误\",\"data\":[1,2]}");
		assertEquals(1, text.getResult());
		assertEquals("验证码错误", text.getMessage());
		assertEquals(2, text.getJSONArray().length());
		try {
			// Non-numeric result text passes the constructor but makes getResult throw.
			new ResultData("{\"result\":\"ok\"}").getResult();
			fail();
		} catch (NumberFormatException expected) {
		}
		try {
			// A body that is not JSON fails in the constructor.
			new ResultData("网络请求失败500");
			fail();
		} catch (org.json.JSONException expected) {
		}
	}
}
