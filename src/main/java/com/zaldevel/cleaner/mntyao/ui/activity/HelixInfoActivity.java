/*
 * Shows a device-information screen with the model, Android release, RAM and storage usage,
 * battery readings and which of seven sensor types the device reports. onCreate gets the sensor
 * and battery services, binds the header views, registers a battery-change receiver and then fills
 * every section once. RAM, storage and sensors are read only at that point. The battery section is
 * refreshed each time the system sends a battery-changed broadcast, until onDestroy unregisters
 * the receiver. Four inner helper classes each own one section and write to their views through
 * findViewById or setTextById.
 */
package com.zaldevel.cleaner.mntyao.ui.activity;

import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldevel.cleaner.mntyao.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

import util.StorageSpaceHelper;

public class HelixInfoActivity extends HelixAbstractEdgeToEdgeActivity {

	private SensorManager sensorManager;
	private BatteryManager batteryManager;
	
	private TextView androidVersionView;
	private TextView modelView;
	private final RamInfo ramInfo = new RamInfo();
	private final StorageInfo storageInfo = new StorageInfo();
	private final BatteryInfo batteryInfo = new BatteryInfo();
	private final SensorInfo sensorInfo = new SensorInfo();
	
	private void registerBatteryReceiver() {
		batteryInfo.register(this);
	}
	
	private void initSystemServices() {
		sensorInfo.initSensorManager(this);
		batteryInfo.initBatteryManager(this);
	}
	
	private void onBackClick(View v) {
		finish();
	}

	private void populateDeviceInfo() {
		modelView.setText(Build.MODEL);
		androidVersionView.setText("Android " + Build.VERSION.RELEASE);
		ramInfo.refreshRam(this);
		storageInfo.loadStorage(this);
		sensorInfo.checkSensors(this);
	}
	
	/**
	 * Writes only when the id resolves in the current layout, so a missing view is skipped rather
	 * than throwing.
	 */
	private void setTextById(int id, String text) {
		TextView textView = findViewById(id);
		if (textView != null) textView.setText(text);
	}

	private void bindViews() {
		findViewById(R.id.P1).setOnClickListener(v -> onBackClick(v));
		modelView = findViewById(R.id.U1);
		androidVersionView = findViewById(R.id.O1);
	}
	
	/**
	 * Order matters: initSystemServices must run before populateDeviceInfo, because checkSensors
	 * returns early when its SensorManager is still null. bindViews must also come first, because
	 * populateDeviceInfo writes to modelView and androidVersionView.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEdgeToEdge();
        setContentView(R.layout.r);
        applySystemBarInsets(R.id.T0);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
		
        initSystemServices();
        bindViews();
        registerBatteryReceiver();
        populateDeviceInfo();
    }

	/**
	 * Pairs with the registration in onCreate so the receiver does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		batteryInfo.unregister(this);
	}

	private class RamInfo {
		/**
		 * Progress is truncated to a whole percent; for example, 2.5 GB used of 4.0 GB gives 62.5,
		 * which is stored as 62. String.format uses the default locale, so the decimal separator
		 * can be a comma.
		 */
		private void updateRamViews(float usedRamGB, float totalRamGB, TextView ramTitle, ProgressBar ramProgress, TextView ramText) {
			ramTitle.setText("RAM Used");
			int progress = (int)((usedRamGB/totalRamGB)*100);
			ramProgress.setProgress(progress);
			ramText.setText(String.format("%.1fGB/%.1fGB", usedRamGB, totalRamGB));
		}

		private long getTotalMemBytes() {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			return memoryInfo.totalMem;
		}

		/**
		 * Prefers /proc/meminfo and falls back to ActivityManager only when the file read returns
		 * 0. Bytes are divided by 2^30, so 4294967296 bytes gives 4.0.
		 */
		private float getTotalRamGb() {
			long totalBytes = getMemTotalFromProc();
			if (totalBytes == 0) {
				totalBytes = getTotalMemBytes();
			}
			return (float) totalBytes / (1024 * 1024 * 1024);
		}

		private long getUsedMemBytes() {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			return memoryInfo.totalMem - memoryInfo.availMem;
		}

		/**
		 * Uses the same fallback rule as the total, so used and total may come from different
		 * sources if only one /proc read fails.
		 */
		private float getUsedRamGb() {
			long usedBytes = getMemUsedFromProc();
			if (usedBytes == 0) {
				usedBytes = getUsedMemBytes();
			}
			return (float) usedBytes / (1024 * 1024 * 1024);
		}

		/**
		 * Each meminfo line splits on whitespace; for example, "MemTotal:   3891236 kB" splits
		 * into ["MemTotal:", "3891236", "kB"]. The kB value is multiplied by 1024 to get bytes.
		 * Any exception, or a file with no MemTotal line, yields 0, which signals the caller to
		 * fall back.
		 */
		private long getMemTotalFromProc() {
			try {
				File file = new File("/proc/meminfo");
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					if (line.startsWith("MemTotal:")) {
						String[] split = line.split("\\s+");
						long kb = Long.parseLong(split[1]);
						br.close();
						return kb * 1024;
					}
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Used memory is MemTotal minus MemAvailable. If the MemAvailable line is absent,
		 * available stays 0 and the whole total counts as used. If both lines are absent, the
		 * result is 0 and the caller falls back.
		 */
		private long getMemUsedFromProc() {
			try {
				File file = new File("/proc/meminfo");
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				long total = 0, available = 0;
				while ((line = br.readLine()) != null) {
					if (line.startsWith("MemTotal:")) {
						String[] split = line.split("\\s+");
						total = Long.parseLong(split[1]) * 1024;
					} else if (line.startsWith("MemAvailable:")) {
						String[] split = line.split("\\s+");
						available = Long.parseLong(split[1]) * 1024;
					}
				}
				br.close();
				return total - available;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		void refreshRam(Context context) {
			TextView ramTitle = findViewById(R.id.d2);
			ProgressBar ramProgress = findViewById(R.id.a2);
			TextView ramText = findViewById(R.id.e2);

			float totalRamGB = getTotalRamGb();
			float usedRamGB = getUsedRamGb();

			updateRamViews(usedRamGB, totalRamGB, ramTitle, ramProgress, ramText);
		}
	}

	private class StorageInfo {
		private void updateStorageViews(long totalStorage, long usedStorage, ProgressBar storageProgress, TextView storageText) {
			float totalGB = (float)totalStorage / (1024 * 1024 * 1024);
			float usedGB = (float)usedStorage / (1024 * 1024 * 1024);
			int progress = (int)((usedGB/totalGB)*100);
			storageProgress.setProgress(progress);
			storageText.setText(String.format("%.1fGB/%.1fGB", usedGB, totalGB));
		}
	
		/**
		 * If either StorageSpaceHelper call throws, the text shows "N/A" and the progress bar
		 * keeps its layout value.
		 */
		void loadStorage(Context context) {
			TextView storageTitle = findViewById(R.id.g2);
			ProgressBar storageProgress = findViewById(R.id.b2);
			TextView storageText = findViewById(R.id.i2);
			
			storageTitle.setText("Storage");
			
			try {
				StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
				
				long totalStorage = StorageSpaceHelper.getTotalBytes(storageManager, storageStatsManager);
				long usedStorage = StorageSpaceHelper.getUsedBytes(storageManager, storageStatsManager, totalStorage);
				
				updateStorageViews(totalStorage, usedStorage, storageProgress, storageText);
			} catch (Exception e) {
				e.printStackTrace();
				storageText.setText("N/A");
			}
		}
	}

	private class BatteryInfo {
		/**
		 * These fields hold the last values copied from a battery-changed intent; they stay at
		 * their defaults until the first broadcast arrives.
		 */
		private int temperature = 0;
		private int voltage = 0;
		private int level = 0;
		private int status = 0;
		private String technology = "";
		private BatteryManager batteryManager;
		private BroadcastReceiver batteryReceiver;

		private void updateBatteryViews() {
			setTextById(R.id.T1, level + "%");
			setTextById(R.id.l2, "100%");
			// EXTRA_VOLTAGE is in millivolts and EXTRA_TEMPERATURE in tenths of a degree Celsius,
			// so 4123 becomes "4.1V" and 312 becomes "31.2℃".
			setTextById(R.id.m2, String.format("%.1fV", voltage / 1000f));
			setTextById(R.id.j2, String.format("%.1f℃", temperature / 10f));
			setTextById(R.id.Q1, getStatusText());
			setTextById(R.id.S1, getStatusText());
			// getStringExtra returns null when the intent has no technology extra, and that case
			// shows "Li-ion".
			setTextById(R.id.R1, technology != null ? technology : "Li-ion");
		}

		private String getHealthText(int health) {
			switch (health) {
				case BatteryManager.BATTERY_HEALTH_GOOD: return "Good";
				case BatteryManager.BATTERY_HEALTH_DEAD: return "Dead";
				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return "Over Voltage";
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: return "Unspecified Failure";
				case BatteryManager.BATTERY_HEALTH_OVERHEAT: return "Overheat";
				case BatteryManager.BATTERY_HEALTH_COLD: return "Cold";
				default: return "Good";
			}
		}

		/**
		 * status defaults to -1 in readExtras when the extra is missing, which falls to "Unknown".
		 */
		private String getStatusText() {
			switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING: return "Charging";
				case BatteryManager.BATTERY_STATUS_DISCHARGING: return "Discharging";
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return "Not Charging";
				case BatteryManager.BATTERY_STATUS_FULL: return "Full";
				default: return "Unknown";
			}
		}

		private void readExtras(Intent intent) {
			temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
		}

		/**
		 * Health is read here rather than in readExtras and written straight to its view. The
		 * remaining fields are rendered afterwards by updateBatteryViews in onReceive.
		 */
		private void onBatteryChanged(Intent intent) {
			readExtras(intent);
			int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
			setTextById(R.id.W1, getHealthText(health));
		}

		void initBatteryManager(Context context) {
			batteryManager = (BatteryManager) context.getSystemService(BATTERY_SERVICE);
		}

		/**
		 * The null check covers the case where register was never called.
		 */
		void unregister(Context context) {
			if (batteryReceiver != null) {
				context.unregisterReceiver(batteryReceiver);
			}
		}

		/**
		 * ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered
		 * as soon as the receiver registers. Because of this, the section fills without waiting
		 * for a change. The action check in onReceive guards against any other intent reaching the
		 * receiver.
		 */
		void register(Context context) {
			batteryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
						onBatteryChanged(intent);
						updateBatteryViews();
					}
				}
			};
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			context.registerReceiver(batteryReceiver, filter);
		}
	}

	private class SensorInfo {
		private SensorManager sensorManager;

		private void setSensorSupport(int id, int sensorType, List<Sensor> sensorList) {
			setTextById(id, hasSensor(sensorList, sensorType) ? "Supported" : "Not Supported");
		}

		/**
		 * Linear scan of the full list; the first match returns true.
		 */
		private boolean hasSensor(List<Sensor> sensorList, int type) {
			for (Sensor sensor : sensorList) {
				if (sensor.getType() == type) {
					return true;
				}
			}
			return false;
		}

		void initSensorManager(Context context) {
			sensorManager = (SensorManager) context.getSystemService(SENSOR_SERVICE);
		}

		/**
		 * Fetches the complete sensor list once and checks each type against it. If the manager is
		 * null, the sensor rows keep their layout text.
		 */
		void checkSensors(Context context) {
			if (sensorManager == null) return;
			List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);

			setSensorSupport(R.id.N1, Sensor.TYPE_ACCELEROMETER, sensorList);
			setSensorSupport(R.id.Y1, Sensor.TYPE_MAGNETIC_FIELD, sensorList);
			setSensorSupport(R.id.Z1, Sensor.TYPE_ORIENTATION, sensorList);
			setSensorSupport(R.id.V1, Sensor.TYPE_GYROSCOPE, sensorList);
			setSensorSupport(R.id.X1, Sensor.TYPE_LIGHT, sensorList);
			setSensorSupport(R.id.c2, Sensor.TYPE_PROXIMITY, sensorList);
			setSensorSupport(R.id.k2, Sensor.TYPE_AMBIENT_TEMPERATURE, sensorList);
		}
	}
}
