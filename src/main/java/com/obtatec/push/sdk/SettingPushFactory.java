/*
 * Returns the process-wide SettingPush; the private constructor throws, so the factory itself is
 * never instantiated.
 */
package com.obtatec.push.sdk;

import android.content.Context;

public class SettingPushFactory {

	private SettingPushFactory() throws Exception {
		throw new Exception("please use getSettingPush");
	}

	/**
	 * 获取接口对象
	 */
	public static SettingPush getSettingPush(Context context) {
		return SettingPushImpl.getInstance(context);
	}

}
