/*
 * Declares how callers read and change push switches: one global switch, a per-app switch keyed by
 * package name, whether an app has registered, the push service version, and listeners for
 * changes. isSupportSetting reports whether the installed push service is new enough for these
 * calls. Listeners get changed app switches as one list, and the global switch value through a
 * separate callback.
 */
package com.obtatec.push.sdk;

import java.util.List;

public interface SettingPush {

	/**
	 * 是否支持推送开关的修改  判断条件是已经安装了支持该能力的gpe.apk 并且当前的gpe.apk版本必须是V2.4.0以上版本
	 */
	public abstract boolean isSupportSetting();

	/**
	 * 设置推送总开关
	 */
	public boolean setNotificationEnable(final boolean enable);

	/**
	 * 获取推送总开关
	 */
	public boolean isNotificationEnable();

	/**
	 * 查询app的推送开关设置
	 * 
	 * @param packagename
	 *            app的包名称
	 */
	public boolean isAppPushSwitchEnable(final String packagename);

	/**
	 * 设置App的推送开关
	 */
	public boolean setAppPushSwitchEnable(final String packagename,
			final boolean enable);

	/**
	 * 是否App要注册过  true：注册过  false:App未注册过
	 */
	public boolean isAppRegistered(String packagename);

	/**
	 * 查看推送服务版本名称
	 */
	public String pushVersionName();

	/**
	 * 查看推送服务版本号码
	 */
	public int pushVersionCode();

	/**
	 * 注册监听器
	 */
	public void registerSwitchChangedListener(OnSwitchChangedListener observer);

	/**
	 * 取消监听器
	 */
	public void unRegisterSwitchChangedListener(OnSwitchChangedListener observer);

	/**
	 * 关闭总开关和所有App的推送开关
	 */
	public boolean closeAllPushSwitch();


	/**
	 * 打开总开关和所有App的推送开关
	 */
	public boolean openAllPushSwitch();

	/**
	 * 推送开关变化的监听器
	 */
	interface OnSwitchChangedListener {

		/**
		 * App的推送开关变化回调
		 */
		void onAppSwitchChanged(List<AppPushSwitch> list);

		/**
		 * 推送总开关变化回调
		 */
		void onNotificationChanged(boolean value);
	}
}
