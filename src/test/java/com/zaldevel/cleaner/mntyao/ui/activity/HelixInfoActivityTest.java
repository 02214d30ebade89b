/*
 * Checks the device information screen against values the test fixes in advance: a sticky battery
 * broadcast, two registered sensors and a shadowed storage device of 24 GB free out of 64 GB. The
 * battery and sensors go into the application before the activity is built, and the storage shadow
 * goes on the created activity before `setup()` runs its lifecycle. RAM figures depend on the
 * host, so they are checked only by format and against the host's own `/proc/meminfo`. A second
 * test removes the storage device and expects the storage row to fall back to "N/A".
 */
package com.zaldevel.cleaner.mntyao.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.storage.StorageManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldevel.cleaner.mntyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HelixInfoActivityTest {

    @Test
    public void showsDeviceBatteryStorageAndSensors_andBackArrowCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is sticky, so the activity reads it when it registers during setup, with
        // no live delivery needed; 4200 mV shows as "4.2V" (4200 / 1000) and 315 tenths of a
        // degree as "31.5℃".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-poly")
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        // Only the accelerometer and light sensors are added, so two sensor rows can read
        // "Supported" and the others "Not Supported".
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ActivityController<HelixInfoActivity> controller = CleanPageEntry.open(HelixInfoActivity.class, R.id.clean_info_entry, false);
        // The storage shadow is set after `open` creates the activity but before `setup()`, so the
        // values are in place when the screen first reads them; 24 << 30 and 64 << 30 are 24 GB
        // free and 64 GB total.
        shadowOf(controller.get().getSystemService(StorageStatsManager.class))
                .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 24L << 30, 64L << 30);
        Activity activity = controller.setup().get();

        assertEquals(Build.MODEL, text(activity, R.id.U1));
        assertEquals("Android " + Build.VERSION.RELEASE, text(activity, R.id.O1));
        // The used figure varies with the host, so only the pattern of one decimal on each side of
        // the slash is checked.
        assertTrue(text(activity, R.id.e2), text(activity, R.id.e2).matches("\\d+\\.\\dGB/\\d+\\.\\dGB"));
        // The total is MemTotal of /proc/meminfo as it stands, nothing added.
        String total = String.format("/%.1fGB", memTotalKb() / 1048576f);
        assertTrue(text(activity, R.id.e2), text(activity, R.id.e2).endsWith(total));
        int ram = ((ProgressBar) activity.findViewById(R.id.a2)).getProgress();
        // Only bounds are checked, because real RAM use on the host is always somewhere between
        // empty and full.
        assertTrue(String.valueOf(ram), ram > 0 && ram < 100);
        // Used storage is total minus free, 64 − 24 = 40 GB.
        assertEquals("40.0GB/64.0GB", text(activity, R.id.i2));
        // 40 / 64 = 62.5 %, and the bar holds 62, so the fraction is cut down rather than rounded.
        assertEquals(62, ((ProgressBar) activity.findViewById(R.id.b2)).getProgress());
        assertEquals("57%", text(activity, R.id.T1));
        assertEquals("4.2V", text(activity, R.id.m2));
        assertEquals("31.5℃", text(activity, R.id.j2));
        assertEquals("Charging", text(activity, R.id.Q1));
        assertEquals("Charging", text(activity, R.id.S1));
        assertEquals("Li-poly", text(activity, R.id.R1));
        assertEquals("Good", text(activity, R.id.W1));
        assertEquals("Supported", text(activity, R.id.N1));
        assertEquals("Supported", text(activity, R.id.X1));
        for (int id : new int[]{R.id.Y1, R.id.Z1, R.id.V1, R.id.c2, R.id.k2}) {
            assertEquals("Not Supported", text(activity, id));
        }

        // A click on this view must finish the activity, which is what `isFinishing()` reports.
        activity.findViewById(R.id.P1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageFailureShowsNA() {
        ActivityController<HelixInfoActivity> controller = CleanPageEntry.open(HelixInfoActivity.class, R.id.clean_info_entry, false);
        // With the default volume removed, the storage stats query has nothing to answer for, and
        // the screen must show "N/A" instead of a size.
        shadowOf(controller.get().getSystemService(StorageStatsManager.class)).removeStorageDevice(StorageManager.UUID_DEFAULT);
        Activity activity = controller.setup().get();

        assertEquals("N/A", text(activity, R.id.i2));
    }

    /**
     * Reads the host machine's real `/proc/meminfo`, so the test needs a Linux-like host. A line
     * such as "MemTotal:  16314256 kB" splits on runs of whitespace into the label, the number and
     * the unit, and index 1 is the number. A missing line fails through `orElseThrow`, and a read
     * error fails as an `AssertionError`.
     */
    private static long memTotalKb() {
        try {
            String line = Files.readAllLines(Paths.get("/proc/meminfo")).stream()
                    .filter(l -> l.startsWith("MemTotal:")).findFirst().orElseThrow();
            return Long.parseLong(line.split("\\s+")[1]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
