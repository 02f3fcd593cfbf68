/*
 * Implements SettingPush on top of the content provider table from Providers, where the global
 * switch is the row whose package is GLOBAL_SWITCH. Reads query the switch column by package.
 * Every write sets the switch and also sets the dialog column to 1. When the first listener
 * registers, a snapshot of all rows goes into mLastRegisterInfo and a content observer is
 * registered. On each change the observer re-queries, compares the rows with the snapshot,
 * notifies listeners of any flipped switches and replaces the snapshot. Removing the last listener
 * clears the snapshot and unregisters the observer.
 */
package com.obtatec.push.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.obtatec.cloud.gpe.constants.Providers;
import com.obtatec.cloud.gpe.constants.Providers.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SettingPushImpl implements SettingPush {

	private static final String PUSH_PACKAGENAME = "com.obtatec.cloud.gpe";

	/**
	 * Lowest version code of the push package that checkVersionCode accepts.
	 */
	private static final int NEED_VERSION_CODE = 20400000;

	private static final boolean DEBUG = false;

	private static final String TAG = "SettingPush";

	private Context mContext;

	private static SettingPush sInstance;

	private ArrayList<OnSwitchChangedListener> mListeners = new ArrayList<OnSwitchChangedListener>();

	/**
	 * Registered with the resolver only while at least one listener exists.
	 */
	private ContentObserver mContentObserver = new MyContentObserver();

	/**
	 * Last known switch state keyed by package, including the global row; onChange compares fresh
	 * rows against it to find flipped switches.
	 */
	private final HashMap<String, AppPushSwitch> mLastRegisterInfo = new HashMap<String, AppPushSwitch>();

	private SettingPushImpl(Context context) {
		// The long-lived singleton keeps the application context rather than the caller's context.
		mContext = context.getApplicationContext();
	}

	/**
	 * Only the first caller's context is used; contexts passed later are ignored.
	 */
	protected static synchronized SettingPush getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SettingPushImpl(context);
		}

		return sInstance;
	}

	public boolean isSupportSetting() {

		// Both checks must pass. If the push package is missing, the version code is -1 and the
		// name is null, so both fail.
		return checkVersionCode() && checkVersionName();
	}

	public boolean setNotificationEnable(boolean enable) {

		try {
			ContentValues values = new ContentValues();
			values.put(Column.SWITCH, enable ? 1 : 0);
			// Every switch write sets the dialog column to 1, moving the row out of its
			// first-shown state (0).
			values.put(Column.IS_DIALOG_SHOWED, 1);
			// Matches only the global row; the result is true only if at least one row was
			// updated, and any resolver exception is logged and gives false.
			int rows = mContext.getContentResolver().update(
					Providers.CONTENT_URI,
					values,
					Column.PACKAGE + "=?",
					new String[] {Providers.GLOBAL_SWITCH});
			Log.d(TAG, "setNotificationEnable success " + enable);
			return rows > 0;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "setNotificationEnable fail:" + e.getLocalizedMessage());
		}

		return false;
	}

	public boolean isNotificationEnable() {

		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					Providers.CONTENT_URI,
					new String[] {Column.SWITCH},
					Column.PACKAGE + "=?",
					new String[] {Providers.GLOBAL_SWITCH},
					null);

			// A missing provider or a missing global row reads as off. This method has no catch,
			// so a resolver exception reaches the caller; the finally block only closes the
			// cursor.
			if (cursor == null || cursor.getCount() <= 0) {
				return false;
			}

			int indexSwitch = cursor.getColumnIndexOrThrow(Column.SWITCH);
			cursor.moveToFirst();

			// Any non-zero stored value means on; if several rows match, only the first is read.
			return cursor.getInt(indexSwitch) != 0;
		} finally {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	public boolean isAppPushSwitchEnable(String packagename) {

		Cursor cursor = null;

		try {
			cursor = mContext.getContentResolver().query(
					Providers.CONTENT_URI,
					new String[] {Column.SWITCH},
					Column.PACKAGE + "=?",
					new String[] {packagename},
					null);

			if (cursor == null || !(cursor.getCount() > 0)) {
				return false;
			}

			int indexSwitch = cursor.getColumnIndexOrThrow(Column.SWITCH);
			cursor.moveToFirst();

			// Same rule as the global switch: any non-zero value in the first matching row means
			// on.
			return cursor.getInt(indexSwitch) != 0;

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	public boolean setAppPushSwitchEnable(String packagename, boolean enable) {
		// A null or empty name returns false without touching the provider.
		if (TextUtils.isEmpty(packagename)) {
			return false;
		}

		try {

			ContentValues values = new ContentValues();
			values.put(Column.SWITCH, enable ? 1 : 0);
			values.put(Column.IS_DIALOG_SHOWED, 1);
			int row = mContext.getContentResolver().update(Providers.CONTENT_URI, values,
					Column.PACKAGE + "=?", new String[] {packagename});
			Log.d(TAG, "setAppPushSwitchEnable success " + packagename + " " + enable);
			return row > 0;

		} catch (Exception e) {
			e.printStackTrace();

			Log.d(TAG, "setAppPushSwitchEnable fail " + packagename + " " + e.getLocalizedMessage());
		}

		return false;
	}

	public boolean isAppRegistered(String packagename) {

		Cursor cursor = null;

		try {
			// Matches the package's rows only when seen is 1; one such row is enough for true.
			cursor = mContext.getContentResolver().query(
					Providers.CONTENT_URI, null,
					Column.PACKAGE + "=? and " + Column.SEEN + " =1 ",
					new String[] {packagename},
					null
					);

			return cursor != null && cursor.getCount() > 0;

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public String pushVersionName() {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(PUSH_PACKAGENAME, 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

	}

	@Override
	public int pushVersionCode() {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(PUSH_PACKAGENAME, 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 when the push package is not installed, which is below NEED_VERSION_CODE.
			return -1;
		}
	}

	public void registerSwitchChangedListener(OnSwitchChangedListener observer) {
		if (observer == null) {
			throw new IllegalArgumentException("The observer is null.");
		}

		// Takes the same class-wide lock as the notify methods, so changing the list and iterating
		// it do not interleave across threads.
		synchronized (SettingPushImpl.class) {
			if (mListeners.contains(observer)) {
				throw new IllegalStateException("Observer " + observer + " is already registered.");
			}
			mListeners.add(observer);

			// Only the first listener takes the snapshot and registers the observer. The snapshot
			// is taken first, so the first onChange compares against current rows; passing true
			// also reports changes on URIs below CONTENT_URI.
			if (mListeners.size() == 1) {
				List<AppPushSwitch> appPushSwitches = queryAllRegisterAppInfo();

				for (AppPushSwitch switchData : appPushSwitches) {
					mLastRegisterInfo.put(switchData.getPackagename(), switchData);
				}

				mContext.getContentResolver().registerContentObserver(Providers.CONTENT_URI, true, mContentObserver);
			}

		}
	}

	public void unRegisterSwitchChangedListener(OnSwitchChangedListener observer) {
		if (observer == null) {
			throw new IllegalArgumentException("The observer is null.");
		}

		synchronized (SettingPushImpl.class) {
			// indexOf matches by equals, so an equal but different observer object also counts as
			// registered.
			final int index = mListeners.indexOf(observer);
			if (index == -1) {
				throw new IllegalStateException("Observer " + observer + " was not registered.");
			}
			mListeners.remove(index);

			// After the last listener leaves, a later first registration starts again from a fresh
			// snapshot.
			if (mListeners.size() == 0) {
				// 清除上次保存的缓存数据
				if (mLastRegisterInfo != null && mLastRegisterInfo.size() > 0) {
					mLastRegisterInfo.clear();
				}

				mContext.getContentResolver().unregisterContentObserver(mContentObserver);
			}
		}
	}

	@Override
	public boolean closeAllPushSwitch() {

		// The global row is written first, then every seen row. The result is true whenever no
		// exception is thrown, even if no row was updated.
		try {
			// 关闭总开关
			setGlobal(mContext, false);

			// 关闭已注册(seen=1)的app的开关
			openAll(mContext, false);

			Log.d(TAG, "closeAllPushSwitch success");

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "closeAllPushSwitch fail " + e.getLocalizedMessage());
		}

		return false;
	}

	public boolean openAllPushSwitch() {

		try {
			// 打开总开关
			setGlobal(mContext, true);

			// 打开已注册(seen=1)的app的开关
			openAll(mContext, true);

			Log.d(TAG, "openAllPushSwitch success");

			return true;
		} catch (Exception e) {
			e.printStackTrace();
            Log.d(TAG, "openAllPushSwitch fail " + e.getLocalizedMessage());
		}

		return false;
	}

	private void openAll(Context context, boolean open) {

		ContentValues values = new ContentValues();
		values.put(Column.SWITCH, open ? 1 : 0);
		values.put(Column.IS_DIALOG_SHOWED, 1);

		// Updates every row with seen equal to 1; whether the global row is included depends on
		// its own seen value.
		context.getContentResolver().update(Providers.CONTENT_URI, values, Column.SEEN + "=?", new String[] {"1"});

	}

	private void setGlobal(Context context, boolean value) {

		set(context, Providers.GLOBAL_SWITCH, value);
	}

	/**
	 * Performs the same update as setNotificationEnable but without a catch, so exceptions reach
	 * closeAllPushSwitch and openAllPushSwitch, which catch them.
	 */
	private void set(Context context, String packagename, boolean value) {
		ContentValues values = new ContentValues();
		values.put(Column.SWITCH, value ? 1 : 0);
		values.put(Column.IS_DIALOG_SHOWED, 1);

		context.getContentResolver().update(Providers.CONTENT_URI, values,
				Column.PACKAGE + "=?",
				new String[] {packagename});
	}

	private ArrayList<AppPushSwitch> queryAllRegisterAppInfo() {

		// No selection is given, so all rows are returned, the global row included; the seen
		// column is fetched but never read.
		Cursor cursor = mContext.getContentResolver().query(
				Providers.CONTENT_URI,
				new String[] {Column.PACKAGE, Column.SWITCH, Column.SEEN},
				null,
				null,
				null
				);

		ArrayList<AppPushSwitch> appPushSwitches = new ArrayList<AppPushSwitch>();

		// A null cursor yields an empty list.
		if (cursor != null) {
			try {
				int indexPackage = cursor.getColumnIndexOrThrow(Column.PACKAGE);
				int indexSwitch = cursor.getColumnIndexOrThrow(Column.SWITCH);

				// On an empty cursor isAfterLast is already true, so the loop body never runs.
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					String packagename = cursor.getString(indexPackage);
					boolean enable = cursor.getInt(indexSwitch) != 0;

					AppPushSwitch switchData = new AppPushSwitch(packagename, enable);
					appPushSwitches.add(switchData);

					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}

		}

		return appPushSwitches;
	}

	private class MyContentObserver extends ContentObserver {

		public MyContentObserver() {
			// Creating the Handler here ties onChange to the looper of the thread that first calls
			// getInstance, so that thread must have a Looper.
			super(new Handler());
		}

		public void onChange(boolean selfChange) {

			ArrayList<AppPushSwitch> lastdatas = queryAllRegisterAppInfo();
			ArrayList<AppPushSwitch> haveChangeDatas = new ArrayList<AppPushSwitch>();
			for (AppPushSwitch data : lastdatas) {
				String packageName = data.getPackagename();

				// Rows whose package is not in the snapshot are new and produce no callback; rows
				// that disappeared are not reported either.
				if (mLastRegisterInfo.containsKey(packageName)) {
					if (mLastRegisterInfo.get(packageName).isEnable() != data.isEnable()) {
						// Example: snapshot {global on, a on, b off} and fresh rows {global off, a
						// off, b off} give onNotificationChanged(false) right away, then
						// onAppSwitchChanged with [a] after the loop.
						if (!packageName.equals(Providers.GLOBAL_SWITCH)) {
							haveChangeDatas.add(data);
						} else {
							notifyNotificationEnableChanged(data.isEnable());
						}
					}
				}
			}

			if (haveChangeDatas.size() > 0) {
				notifyAppEnableChanged(haveChangeDatas);
			}

			// 清除上次保存的缓存数据  更新数据
			mLastRegisterInfo.clear();
			for (AppPushSwitch switchData : lastdatas) {
				mLastRegisterInfo.put(switchData.getPackagename(), switchData);
			}
		}

	}

	private void notifyAppEnableChanged(List<AppPushSwitch> list) {
		synchronized (SettingPushImpl.class) {

			// Walking backwards means a listener that unregisters itself inside its callback does
			// not cause the remaining listeners to be skipped; the lock is reentrant, so that call
			// does not block.
			for (int i = mListeners.size() - 1; i >= 0; i--) {
				mListeners.get(i).onAppSwitchChanged(list);
			}
		}
	}

	private void notifyNotificationEnableChanged(boolean value) {
		synchronized (SettingPushImpl.class) {

			for (int i = mListeners.size() - 1; i >= 0; i--) {
				mListeners.get(i).onNotificationChanged(value);
			}
		}
	}

	private boolean checkVersionCode() {
		// A missing package gives -1, so this is false.
		return pushVersionCode() >= NEED_VERSION_CODE;
	}

	private boolean checkVersionName() {
		String pushName = pushVersionName();
		if (!TextUtils.isEmpty(pushName)) {

			String[] versions = pushName.split("\\.");
			if (versions.length == 4) {
				// A part that is not a number makes Integer.valueOf throw NumberFormatException,
				// which leaves isSupportSetting uncaught.
				int major = Integer.valueOf(versions[0]);
				return major > 2 || (major == 2 && Integer.valueOf(versions[1]) >= 4);
			}
		}

		return false;
	}
}
