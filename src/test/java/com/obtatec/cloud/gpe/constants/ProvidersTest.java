/*
 * Checks Providers.isPushApp against packages installed in Robolectric's shadow package manager. A
 * package that requests PERMISSION_RECEIVE with the granted flag counts as a push app. It is
 * rejected when the flag is 0, when it is the app's own package, or when the name is empty.
 */
package com.obtatec.cloud.gpe.constants;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void pushAppHoldsReceivePermission() {
		install("com.example.news", PackageInfo.REQUESTED_PERMISSION_GRANTED);
		assertTrue(Providers.isPushApp(context, "com.example.news"));
	}

	@Test
	public void notPushApp() {
		install("com.example.game", 0);
		assertFalse(Providers.isPushApp(context, "com.example.game"));
		// The grant alone is not enough here, because the calling app's own package is expected to
		// be refused.
		install(context.getPackageName(), PackageInfo.REQUESTED_PERMISSION_GRANTED);
		assertFalse(Providers.isPushApp(context, context.getPackageName()));
		assertFalse(Providers.isPushApp(context, ""));
	}

	private void install(String packageName, int receiveFlags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.requestedPermissions = new String[] {Providers.PERMISSION_RECEIVE};
		// Flag index 0 pairs with requestedPermissions index 0, and a value of 0 means requested
		// but not granted.
		info.requestedPermissionsFlags = new int[] {receiveFlags};
		shadowOf(context.getPackageManager()).installPackage(info);
	}
}
