/*
 * Static helpers that read device state from Android system services, /proc files and the network:
 * Wi-Fi and network availability, installed packages, memory, storage, CPU load, IMEI, last known
 * location, and local and public IP addresses. Some results are kept in static fields and reused.
 * The IMEI and the public IP are cached after the first successful lookup. CPU load is a delta
 * between two reads of /proc/stat, with the previous counters held in total and idle, so each call
 * reports usage since the previous call. Process memory is re-read only when the index counter
 * says so.
 */
package com.lanmera.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

public class DeviceHelper {
	public static TextView tv = null;
	/**
	 * Previous busy-jiffy sum (user + nice + system) from /proc/stat; readUsage subtracts it from
	 * the new reading and then replaces it.
	 */
	private static long total = 0;
	/**
	 * Previous idle-jiffy count from /proc/stat, paired with total.
	 */
	private static long idle = 0;
	/**
	 * Last percentage computed by readUsage; it keeps its old value when a read fails.
	 */
	private static double usage = 0.0F;
	/**
	 * Call counter that throttles getThisProcessMemeryInfo; it is only ever incremented.
	 */
	private static float index = 0.0F;
	/**
	 * Last sampled private dirty memory of this process, in bytes; it is returned unchanged
	 * between refreshes.
	 */
	private static float memory = 0.0F;
	// 外网IP(网络IP)
	private static String mNetIpAddress = null;
	/**
	 * Cached device ID; it stays null when the telephony service returns none, so a later call
	 * queries again.
	 */
	private static String mImei = null;
	public static final int REFRESH = 1;

	/**
	 * Reports whether the Wi-Fi network type is available, not whether it is connected.
	 */
	public static boolean checkNetWiFi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
	}

	/**
	 * The package counts as installed whenever getPackageInfo returns; NameNotFoundException is
	 * logged and gives false.
	 */
	public static boolean getAppIsInstalled(Context context, String packagName) {
		boolean installed = false;
		try {
			context.getPackageManager().getPackageInfo(packagName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			FileUtils.prints("未安装" + packagName);

		}
		return installed;

	}

	/**
	 * Returns the system's available memory in bytes, as reported by
	 * ActivityManager.MemoryInfo.availMem.
	 */
	public static float getAvailMemory(Context paramContext) {
		FileUtils.prints("-------------------------->>> getAvailMemory");
		ActivityManager am = (ActivityManager) paramContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mInfo);

		return (float) Math.floor((float) mInfo.availMem);
	}

	/**
	 * Free bytes = available blocks × block size on the FileUtils.getSdPath() volume, e.g. 1000
	 * blocks × 4096 bytes = 4,096,000.
	 */
	public static int getAvailableStorage() {

		/* 取得sdcard文件路径 */
		StatFs stat = new StatFs(FileUtils.getSdPath());
		int blockSize = stat.getBlockSize();
		int availableBlocks = stat.getAvailableBlocks();
		// Counted in long; more than Integer.MAX_VALUE bytes (about 2 GB) free gives Integer.MAX_VALUE.
		return (int) Math.min((long) availableBlocks * blockSize, Integer.MAX_VALUE);
	}

	/**
	 * 获得CPU使用率.
	 * 
	 * @return 返回cpu使用率
	 */
	public static double getCPULoad() {
		// readUsage updates the static usage field as a side effect, so the result is the load
		// since the previous call.
		readUsage();
		return usage;
	}

	/**
	 * Narrows getCPULoad to float; each call also moves the CPU baseline forward.
	 */
	public static float getCpuUsage() {
		return (float) getCPULoad();
	}

	/**
	 * The first non-null device ID is cached; when none is available the method returns "0" and
	 * tries again next time.
	 */
	public static String getImei(Context context) {
		if (mImei == null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mImei = telephonyManager.getDeviceId();
		}
		return (mImei == null ? "0" : mImei);
	}

	/**
	 * Returns {longitude, latitude, altitude} from the provider's last known fix and never
	 * requests a new fix; all three stay 0 when no matching provider is enabled or it has no fix.
	 */
	public static double[] getLoc(Context context) {
		double[] geoloc = new double[3];
		// 获取位置管理服务
		LocationManager locationManager;
		String serviceName = Context.LOCATION_SERVICE;
		locationManager = (LocationManager) context.getSystemService(serviceName);
		// 查询精度：高
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 是否查询海拨：是
		criteria.setAltitudeRequired(true);
		// 是否查询方位角 : 否
		criteria.setBearingRequired(false);
		// 是否允许付费：是
		criteria.setCostAllowed(true);
		// 电量要求：低
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// 返回最合适的符合条件的provider，第2个参数为true说明 , 如果只有一个provider是有效的,则返回当前provider
		String provider = locationManager.getBestProvider(criteria, true);
		// getBestProvider returns null when no enabled provider meets the criteria.
		Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);
		if (location != null) {
			geoloc[0] = location.getLongitude();
			geoloc[1] = location.getLatitude();
			geoloc[2] = location.getAltitude();
		}

		FileUtils.prints("获取的真实地址 longitude=" + geoloc[0] + "  latitude=" + geoloc[1] + "   altitude=" + geoloc[2]);

		return geoloc;
	}

	/**
	 * 获取本地IP.
	 * 
	 * @return 本地IP
	 */
	public static String getLocalIpAddress() {
		// Returns the host address of the first non-loopback address, in enumeration order of
		// interfaces and then their addresses, which may be IPv6; it gives "" when there is none
		// or on SocketException.
		try {
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				// The break ends this interface's addresses and moves on to the next interface;
				// continue skips loopback addresses.
				do {
					if (!addresses.hasMoreElements())
						break;
					InetAddress address = addresses.nextElement();
					if (address.isLoopbackAddress())
						continue;

					FileUtils.prints("获取到的内网IP:" + address.getHostAddress());
					return address.getHostAddress();

				} while (true);
			}
		} catch (SocketException e) {
			FileUtils.prints("WifiPreference IpAddress  " + e.toString());
		}

		return "";

	}

	/**
	 * Fetches the public IP over HTTP on the calling thread. Only a successful parse is cached, so
	 * after any failure the method returns "" and retries on the next call.
	 */
	public static String getNetIpAddress() {
		if (mNetIpAddress == null) {
			try {
				URL url = new URL("http://fw.qq.com/ipaddress");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					inputStream.close();
					// {"realip":"203.0.113.11","ipaddress":"203.0.113.11"}
					String myip = sb.toString();

					String[] arrStr = myip.split("\"");
					if (arrStr.length >= 4) {
						mNetIpAddress = arrStr[3];
						FileUtils.prints("获取到的外网IP:" + mNetIpAddress);
						return mNetIpAddress;
					} else {
						return "";
					}

				} else {
					return "";
				}
			} catch (MalformedURLException e) {
				FileUtils.prints(e.getMessage());
				return "";
			} catch (IOException e) {
				FileUtils.prints(e.getMessage());
				return "";
			}
		} else

		{
			return mNetIpAddress;
		}
	}

	public static String getPhoneModel() {
		// Spaces become underscores, e.g. "Model X 2" → "Model_X_2".
		return android.os.Build.MODEL.replaceAll(" ", "_");
	}

	public static String getSDKVersion() {
		return android.os.Build.VERSION.RELEASE.trim();
	}

	/**
	 * Samples on the first call and then every 19th call. Call 1 sees index 0, samples and leaves
	 * 2. Each later call adds 1, so index reaches 20 on call 20 and 40 on call 39.
	 * getTotalPrivateDirty is in kB, so ×1024 gives bytes.
	 */
	public static float getThisProcessMemeryInfo(Context mContext) {
		if (index % 20 == 0) {
			// 获取PID
			int pid = android.os.Process.myPid();

			// 获取当前进程信息
			ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			android.os.Debug.MemoryInfo[] a = mActivityManager.getProcessMemoryInfo(new int[] { pid });
			memory = (float) a[0].getTotalPrivateDirty() * 1024;
			++index;
		}

		++index;
		return memory;
	}

	/**
	 * Total bytes = block count × block size; casting to float before the multiply keeps the
	 * product from overflowing int.
	 */
	public static float getToatleStorage() {
		/* 取得sdcard文件路径 */
		StatFs stat = new StatFs(FileUtils.getSdPath());

		int blockSize = stat.getBlockSize();

		int totalBlocks = stat.getBlockCount();
		return (float) totalBlocks * blockSize;
	}

	/**
	 * Parses the first line of /proc/meminfo: "MemTotal:  2048000 kB" → text between ':' and 'k' →
	 * "2048000" → ×1024 = 2,097,152,000 bytes.
	 */
	public static float getTotalMemory() {
		// FileReader固然要有一个缓冲...
		BufferedReader bf = null;
		String meminfo = null;
		try {
			bf = new BufferedReader(new FileReader("/proc/meminfo"), 8);
			meminfo = bf.readLine();// 获取meminfo第一行内存信息

		}

		catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		finally {
			try {
				if (bf != null)
					bf.close();
			} catch (IOException e) {
			}
		}

		return (float) Math.floor(Integer.parseInt(meminfo.substring((meminfo.indexOf(':') + 1), meminfo.indexOf('k')).trim()) * 1024.0F);

	}

	/**
	 * Delegates to getThisProcessMemeryInfo, so it shares that method's sampling counter.
	 */
	public static float getUseMemory(Context paramContext) {

		return getThisProcessMemeryInfo(paramContext);
	}

	/* 判断是否有网络连接 */
	public static boolean isNetWorkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which is reported as false.
		if (info != null) {
			return info.isAvailable();
		}

		return false;
	}

	/**
	 * Reads the aggregate "cpu" line of /proc/stat. Because that line has two spaces after "cpu",
	 * split(" ") yields an empty token at index 1, so tokens 2–4 are user, nice and system and
	 * token 5 is idle.
	 */
	private static void readUsage() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
			String load = reader.readLine();
			reader.close();
			String[] toks = load.split(" ");
			long idle1 = Long.parseLong(toks[5]);
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]);
			// Example: previous total 1000 and idle 4000, new values 1300 and 4700 →
			// 100×300/(300+700) = 30%. On the first call both baselines are 0, so the result is
			// the average since boot.
			usage = 100.0F * (cpu1 - total) / (cpu1 - total + idle1 - idle);
			total = cpu1;
			idle = idle1;
		} catch (IOException ex) {
		}
	}
}
