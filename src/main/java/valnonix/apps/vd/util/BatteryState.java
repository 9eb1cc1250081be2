/*
 * Reads the sticky battery broadcast to check whether the charge is below the AppSettings
 * threshold and whether the device is on external power. When no status is available, a default
 * describing a full battery on AC power is used.
 */
package valnonix.apps.vd.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.AppSettings;

public final class BatteryState {

	/**
	 * Plugged values that count as external power. Wireless charging is included only from API 17
	 * (JELLY_BEAN_MR1) up.
	 */
	private static final List<Integer> pluggedTypes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Arrays.asList(BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_WIRELESS) : Arrays.asList(BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB);

	private static boolean isBatteryLow() {
		Bundle batteryStatus = getBatteryStatus();
		int level = batteryStatus.getInt(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryStatus.getInt(BatteryManager.EXTRA_SCALE, 1);
		// Uses integer math: level 37 on scale 50 gives 3700 / 50 = 74 percent. If the extras are
		// missing, the defaults are level 0 and scale 1, which gives 0 percent.
		int percentage = (level * 100) / scale;
		return percentage < AppSettings.getBatteryThreshold();
	}

	public static boolean isBatteryOk() {
		return !isBatteryLow();
	}

	public static boolean isDraining() {
		Bundle batteryStatus = getBatteryStatus();
		int state = batteryStatus.getInt(BatteryManager.EXTRA_PLUGGED, -1);
		// A missing plugged extra reads as -1, which matches no plugged type. The status is
		// fetched again inside isBatteryLow.
		return !pluggedTypes.contains(state) && isBatteryLow();
	}

	private static Bundle getBatteryStatus() {
		Context context = MyApplication.getInstance();
		// Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
		// without subscribing to later updates.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		Bundle result = null;
		if (intent != null) {
			result = intent.getExtras();
		}
		if (result != null) {
			return result;
		} else {
			return getDefaultBatteryStatus();
		}
	}

	private static Bundle getDefaultBatteryStatus() {
		Bundle batteryStatus = new Bundle();
		batteryStatus.putInt(BatteryManager.EXTRA_LEVEL, 100);
		batteryStatus.putInt(BatteryManager.EXTRA_SCALE, 100);
		batteryStatus.putInt(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
		return batteryStatus;
	}

}
