package com.zalmevo.cr2thumbnailerdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: it creates RemoteService and hands its binder to the bind,
 * as Android would, and runs the main looper while the app's threads work.
 */
public final class Host {
	private Host() {
	}

	public static RemoteService bindRemoteService() {
		Application app = RuntimeEnvironment.getApplication();
		RemoteService service = Robolectric.setupService(RemoteService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class), service.onBind(null));
		return service;
	}

	/** The app's default preferences, where its settings screen keeps them. */
	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		ShadowLooper.idleMainLooper();
		return done.getAsBoolean();
	}

	/** Runs the main looper until nothing more arrives for quietMs. */
	public static void settle(long quietMs) {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 30000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMs) {
			if (!ShadowLooper.shadowMainLooper().isIdle()) {
				ShadowLooper.idleMainLooper();
				quietSince = System.currentTimeMillis();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
