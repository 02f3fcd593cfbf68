/*
 * Holds one package name and its push on/off flag, as read from the switch table and passed to
 * listeners; only code in the same package can construct or change it.
 */
package com.obtatec.push.sdk;

public class AppPushSwitch {
	private String mPackagename;

	private boolean mEnable;

	AppPushSwitch(String packagename, boolean enable){
		mPackagename = packagename;
		mEnable = enable;
	}

	/**
	 * 返回具有推送功能的包名
	 */
	public String getPackagename() {
		return mPackagename;
	}

	void setPackagename(final String packagename) {
		mPackagename = packagename;
	}

	/**
	 * App的推送功能是否开启
	 */
	public boolean isEnable() {
		return mEnable;
	}

	void setEnable(final boolean enable) {
		mEnable = enable;
	}


}
