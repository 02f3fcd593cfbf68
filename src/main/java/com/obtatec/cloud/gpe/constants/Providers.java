/*
 * Defines the content provider address, column names, permissions and broadcast actions used by
 * the push switch code, and checks whether a package can receive push. The table holds one row per
 * package, plus one row whose package column holds GLOBAL_SWITCH and stores the global switch.
 * isPushApp accepts a package only if its name is non-empty, it is granted PERMISSION_RECEIVE, it
 * is not the calling app, and it lists that permission among its own requested permissions.
 */
package com.obtatec.cloud.gpe.constants;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class Providers {
    /**
     * 权限：第三方push注册接受者权限
     */
    public static final String PERMISSION_RECEIVE = "com.obtatec.cloud.permission.RECEIVE";
    
    /**
     * 权限：修改记录
     */
    public static final String PERMISSION_MODIFY = "com.obtatec.cloud.permission.CHANGE_RECORD";
    
	/**
	 * Last path segment of both content URIs below.
	 */
	public static final String DB_TABLE = "pushapp";

	public static final String AUTHOURITY_OLD_VERSION =
		"com.obtatec.settings.NotifyPushProvider";
	public static final String AUTHOURITY =
		"com.amigo.settings.NotifyPushProvider";

	/**
	 * 内容提供者的访问地址
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHOURITY
            + "/" + DB_TABLE);
	/**
	 * The same table path, built on AUTHOURITY_OLD_VERSION.
	 */
	public static final Uri CONTENT_URI_OLD_VERSION = Uri.parse("content://" + AUTHOURITY_OLD_VERSION
            + "/" + DB_TABLE);
	
	/**
	 * 表的列
	 */
	public static class Column {
	    
		/**
		 * 主键
		 */
		public static final String _ID = "_id";

		/**
		 * app 的包名称
		 */
		public static final String PACKAGE = "package";

		/**
		 * 推送开关是否打开  1：打开 0：关闭
		 */
		public static final String SWITCH = "switch";

		/**
		 * 0表示App的通知栏cell item  第一次展示
		 */
		public static final String IS_DIALOG_SHOWED = "dlg_show_time";

		/**
		 * App是否注册过  1:已经注册，0:未注册
		 */
		public static final String SEEN = "seen";
	}

	/**
	 * Stored in the package column to mark the row that holds the global switch, so that switch is
	 * queried and updated like an app row.
	 */
	public static final String GLOBAL_SWITCH = "notify_push_switch";

	/**
	 * 关闭推送总开关的广播
	 */
	public static final String ACTION_TURN_MAIN_SWITCH_OFF =
			"gn.push.action.TURN_MAIN_SWITCH_OFF";

	/**
     * 打开推送总开关的广播
     */
	public static final String ACTION_TURN_MAIN_SWITCH_ON =
		    "gn.push.action.TURN_MAIN_SWITCH_ON";

	/**
	 * 改变App推送开关的广播
	 */
	public static final String ACTION_ALTER_APP_SWITCH =
			"gn.push.action.ALTER_APP_SWITCH";

	/**
	 * 打开所有推送的广播
	 */
	public static final String ACTION_OPEN_ALL = "gn.push.action.OPEN_ALL";

	public static final String EXTRA_PACKAGE_NAME = "packagename";

	public static final String EXTRA_SWITCH = "switch";

	/**
	 * 查看包名是不是具备推送权限  并且不是当前应用自身
	 */
	public static final boolean isPushApp(final Context context,
			final String packageName) {

		// A null or empty name returns false before PackageManager is asked.
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}

		final PackageManager pm = context.getPackageManager();
		if (pm.checkPermission(PERMISSION_RECEIVE, packageName) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		// 排除当前应用自身
		if (packageName.equals(context.getPackageName())) {
			return false;
		}

		
		PackageInfo pi;
		try {
			// Reads the package's requested permissions; a package that vanished after the
			// permission check throws NameNotFoundException and gives false.
			pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
		String[] permissions = pi.requestedPermissions;
		if (permissions == null) {
			return false;
		}
		// Being granted the permission is not enough; the package must also request it itself.
		for (String permission : permissions) {
			if (Providers.PERMISSION_RECEIVE.equals(permission)) {
				return true;
			}
		}
		
		return false;
	}
}
