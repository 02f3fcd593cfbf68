package com.obtatec.push.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;

import com.obtatec.cloud.gpe.NotifyPushProvider;
import com.obtatec.cloud.gpe.constants.Providers;
import com.obtatec.cloud.gpe.constants.Providers.Column;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingPushTest {

	private static final String PUSH_SERVICE = "com.obtatec.cloud.gpe";
	private static final String REGISTERED = "com.example.news";
	private static final String UNREGISTERED = "com.example.game";
	private static final String UNKNOWN = "com.example.unknown";

	private Context context;
	private SettingPush push;

	@Before
	public void setUp() throws Exception {
		// SettingPushImpl keeps one instance per process; Robolectric keeps statics across tests.
		Field instance = SettingPushImpl.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// Nulling the static through reflection makes the factory build a new SettingPushImpl
		// bound to this test's context and provider.
		instance.set(null, null);

		context = RuntimeEnvironment.getApplication();
		// onCreate makes a new in-memory table, so each test seeds its three rows into an empty
		// table.
		Robolectric.buildContentProvider(NotifyPushProvider.class).create(Providers.AUTHOURITY);
		installPushService("2.4.0.0", 20400000);
		insert(Providers.GLOBAL_SWITCH, 1);
		insert(REGISTERED, 1);
		insert(UNREGISTERED, 0);
		push = SettingPushFactory.getSettingPush(context);
	}

	@Test
	public void factoryGivesOneInstance() {
		assertSame(push, SettingPushFactory.getSettingPush(context));
	}

	@Test
	public void supportCheck() {
		assertTrue(push.isSupportSetting());
		// A higher version still passes, so the gate is not an exact match on 2.4.0.0.
		installPushService("3.0.0.0", 30000000);
		assertTrue(push.isSupportSetting());
	}

	@Test
	public void supportCheckRejects() {
		installPushService("2.4.0.0", 20399999);
		assertFalse(push.isSupportSetting());
		// The right code with a three-part name fails, so the name's form is checked too. A
		// removed package yields false rather than an exception.
		installPushService("2.4.0", 20400000);
		assertFalse(push.isSupportSetting());
		shadowOf(context.getPackageManager()).removePackage(PUSH_SERVICE);
		assertFalse(push.isSupportSetting());
	}

	@Test
	public void pushVersion() {
		assertEquals("2.4.0.0", push.pushVersionName());
		assertEquals(20400000, push.pushVersionCode());
	}

	@Test
	public void pushVersionNotInstalled() {
		shadowOf(context.getPackageManager()).removePackage(PUSH_SERVICE);
		assertNull(push.pushVersionName());
		// With the package gone, the name reads null and the code falls back to -1.
		assertEquals(-1, push.pushVersionCode());
	}

	@Test
	public void masterSwitch() {
		assertTrue(push.setNotificationEnable(false));
		assertEquals(0, switchOf(Providers.GLOBAL_SWITCH));
		assertFalse(push.isNotificationEnable());
		// Flipping the master switch writes only the master row, so the app rows keep 1.
		assertEquals(1, switchOf(REGISTERED));

		push.setNotificationEnable(true);
		assertTrue(push.isNotificationEnable());
	}

	@Test
	public void masterSwitchWithoutMasterRow() {
		context.getContentResolver().delete(Providers.CONTENT_URI, Column.PACKAGE + "=?",
				new String[] {Providers.GLOBAL_SWITCH});
		// With no master row, the update touches nothing and the setter reports false. The getter
		// then reads false instead of assuming on.
		assertFalse(push.setNotificationEnable(true));
		assertFalse(push.isNotificationEnable());
	}

	@Test
	public void appSwitch() {
		assertTrue(push.setAppPushSwitchEnable(REGISTERED, false));
		assertEquals(0, switchOf(REGISTERED));
		assertFalse(push.isAppPushSwitchEnable(REGISTERED));
		// The unregistered app still reads true, because this getter reads the switch column and
		// not seen.
		assertTrue(push.isAppPushSwitchEnable(UNREGISTERED));
		assertEquals(1, switchOf(Providers.GLOBAL_SWITCH));
	}

	@Test
	public void appSwitchEmptyOrUnknownName() {
		assertFalse(push.setAppPushSwitchEnable("", false));
		assertFalse(push.setAppPushSwitchEnable(UNKNOWN, false));
		assertFalse(push.isAppPushSwitchEnable(""));
		assertFalse(push.isAppPushSwitchEnable(UNKNOWN));
		// Empty or unknown names change no row, so all three switches stay 1.
		assertEquals(Arrays.asList(1, 1, 1), switches());
	}

	@Test
	public void registeredApp() {
		assertTrue(push.isAppRegistered(REGISTERED));
		assertFalse(push.isAppRegistered(UNREGISTERED));
		assertFalse(push.isAppRegistered(UNKNOWN));
	}

	@Test
	public void allSwitchesSkipUnregisteredApps() {
		assertTrue(push.closeAllPushSwitch());
		// Close-all clears the master and registered rows but leaves the unregistered app at 1.
		assertEquals(Arrays.asList(0, 0, 1), switches());

		push.setAppPushSwitchEnable(UNREGISTERED, false);
		assertTrue(push.openAllPushSwitch());
		// Open-all sets the master and registered rows to 1 and leaves the 0 written just above on
		// the unregistered app.
		assertEquals(Arrays.asList(1, 1, 0), switches());
	}

	@Test
	public void listenerHearsFlips() {
		RecordingListener listener = new RecordingListener();
		push.registerSwitchChangedListener(listener);

		push.setNotificationEnable(false);
		push.setAppPushSwitchEnable(REGISTERED, false);
		// Callbacks arrive only after the looper idles, in write order: master first, then the
		// app.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("master=false", REGISTERED + "=false"), listener.heard);
	}

	@Test
	public void listenerGoneHearsNothing() {
		RecordingListener listener = new RecordingListener();
		push.registerSwitchChangedListener(listener);
		push.unRegisterSwitchChangedListener(listener);

		push.setNotificationEnable(false);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(listener.heard.isEmpty());
	}

	@Test
	public void listenerMisuseThrows() {
		final RecordingListener listener = new RecordingListener();
		assertThrows(IllegalArgumentException.class, () -> push.registerSwitchChangedListener(null));
		assertThrows(IllegalArgumentException.class, () -> push.unRegisterSwitchChangedListener(null));
		// Removing a listener that was never registered throws IllegalStateException, as does
		// registering the same one twice. A null listener throws IllegalArgumentException in both
		// calls.
		assertThrows(IllegalStateException.class, () -> push.unRegisterSwitchChangedListener(listener));
		push.registerSwitchChangedListener(listener);
		assertThrows(IllegalStateException.class, () -> push.registerSwitchChangedListener(listener));
	}

	private void installPushService(String versionName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = PUSH_SERVICE;
		info.versionName = versionName;
		info.versionCode = versionCode;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	private void insert(String packagename, int seen) {
		ContentValues values = new ContentValues();
		values.put(Column.PACKAGE, packagename);
		values.put(Column.SWITCH, 1);
		values.put(Column.SEEN, seen);
		context.getContentResolver().insert(Providers.CONTENT_URI, values);
	}

	private int switchOf(String packagename) {
		// Precondition: the row must exist, since getInt(0) is read without checking what
		// moveToFirst returned.
		Cursor cursor = context.getContentResolver().query(Providers.CONTENT_URI, new String[] {Column.SWITCH},
				Column.PACKAGE + "=?", new String[] {packagename}, null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			// Closing in finally releases the cursor even when getInt throws.
			cursor.close();
		}
	}

	/** The switches of the master row, the registered app and the unregistered app, in that order. */
	private List<Integer> switches() {
		return Arrays.asList(switchOf(Providers.GLOBAL_SWITCH), switchOf(REGISTERED), switchOf(UNREGISTERED));
	}

	/**
	 * Records each callback as a "name=value" string, so one list assertion checks both the order
	 * and the values.
	 */
	private static class RecordingListener implements SettingPush.OnSwitchChangedListener {
		final List<String> heard = new ArrayList<String>();

		public void onAppSwitchChanged(List<AppPushSwitch> list) {
			for (AppPushSwitch app : list) {
				heard.add(app.getPackagename() + "=" + app.isEnable());
			}
		}

		public void onNotificationChanged(boolean value) {
			heard.add("master=" + value);
		}
	}
}
