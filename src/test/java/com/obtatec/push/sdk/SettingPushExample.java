/*
 * Walks the SettingPush API once, end to end, under Robolectric and prints each result. It first
 * registers the settings provider, installs a push-service package and a push-capable app, and
 * seeds three switch rows. Then it calls every job through the factory's single instance. All
 * calls share one provider table, so later steps see earlier writes. Step 5 turns the news app
 * off, step 7 reopens everything but leaves the game off, and step 8's listener hears the flips
 * made by closeAllPushSwitch.
 */
package com.obtatec.push.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.obtatec.cloud.gpe.NotifyPushProvider;
import com.obtatec.cloud.gpe.constants.Providers;
import com.obtatec.cloud.gpe.constants.Providers.Column;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The library's start: plays the push service on a Robolectric host, then calls each job once as
 * an app would. Run it with: mvn -q test -Dtest=SettingPushExample
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPushExample {

	private static final String NEWS = "com.example.news";
	private static final String GAME = "com.example.game";

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();

		// The host's part: the push service, its settings provider and its rows.
		Robolectric.buildContentProvider(NotifyPushProvider.class).create(Providers.AUTHOURITY);
		PackageInfo pushService = new PackageInfo();
		pushService.packageName = "com.obtatec.cloud.gpe";
		pushService.versionName = "2.4.0.0";
		pushService.versionCode = 20400000;
		shadowOf(context.getPackageManager()).installPackage(pushService);
		PackageInfo news = new PackageInfo();
		news.packageName = NEWS;
		news.requestedPermissions = new String[] {Providers.PERMISSION_RECEIVE};
		news.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		shadowOf(context.getPackageManager()).installPackage(news);
		// The master row and the news app get seen 1, and the game gets seen 0. Per
		// SettingPushTest, isAppRegistered is true only for a row with seen 1.
		insert(context, Providers.GLOBAL_SWITCH, 1);
		insert(context, NEWS, 1);
		insert(context, GAME, 0);

		// The app's part.
		SettingPush push = SettingPushFactory.getSettingPush(context);
		print("1. same SettingPush", push == SettingPushFactory.getSettingPush(context));
		print("2. isSupportSetting", push.isSupportSetting());
		print("3. pushVersionName / pushVersionCode", push.pushVersionName() + " / " + push.pushVersionCode());
		print("4. setNotificationEnable(false) / isNotificationEnable",
				push.setNotificationEnable(false) + " / " + push.isNotificationEnable());
		print("5. setAppPushSwitchEnable(" + NEWS + ", false) / isAppPushSwitchEnable",
				push.setAppPushSwitchEnable(NEWS, false) + " / " + push.isAppPushSwitchEnable(NEWS));
		print("6. isAppRegistered " + NEWS + " / " + GAME, push.isAppRegistered(NEWS) + " / " + push.isAppRegistered(GAME));
		// Switching the game off first shows that openAllPushSwitch leaves an unregistered app's
		// row at 0.
		push.setAppPushSwitchEnable(GAME, false);
		print("7. openAllPushSwitch: master / " + NEWS + " / " + GAME, push.openAllPushSwitch() + ": "
				+ push.isNotificationEnable() + " / " + push.isAppPushSwitchEnable(NEWS) + " / "
				+ push.isAppPushSwitchEnable(GAME));

		SettingPush.OnSwitchChangedListener listener = new SettingPush.OnSwitchChangedListener() {
			public void onAppSwitchChanged(List<AppPushSwitch> list) {
				for (AppPushSwitch app : list) {
					print("8. heard app switch " + app.getPackagename(), app.isEnable());
				}
			}

			public void onNotificationChanged(boolean value) {
				print("8. heard master switch", value);
			}
		};
		push.registerSwitchChangedListener(listener);
		// Each row write makes the provider notify CONTENT_URI, but the listener only hears it
		// once the main looper runs its queued work on the next line.
		push.closeAllPushSwitch();
		shadowOf(Looper.getMainLooper()).idle();
		// Unregistering comes after idle() so the listener is still attached while the queued
		// callbacks run.
		push.unRegisterSwitchChangedListener(listener);

		// The news app was installed with PERMISSION_RECEIVE granted, while the game has a
		// settings row but no installed package.
		print("9. isPushApp " + NEWS + " / " + GAME,
				Providers.isPushApp(context, NEWS) + " / " + Providers.isPushApp(context, GAME));
	}

	/**
	 * The seen argument fills Column.SEEN, which the registered check reads, and every seeded row
	 * starts with its switch on (1).
	 */
	private static void insert(Context context, String packagename, int seen) {
		ContentValues values = new ContentValues();
		values.put(Column.PACKAGE, packagename);
		values.put(Column.SWITCH, 1);
		values.put(Column.SEEN, seen);
		context.getContentResolver().insert(Providers.CONTENT_URI, values);
	}

	private static void print(String job, Object result) {
		System.out.println(job + ": " + result);
	}
}
