/*
 * Static helpers for the game's Java layer. init picks external storage when it is mounted and the
 * app's internal files dir otherwise, derives a per-package folder name, and stores both in static
 * fields. getSdPath, getGamePath, delectAllFile and isSdEnough read those fields later, so init
 * must run before any of them. The other methods read key/value lines from bundled asset scripts,
 * decode asset bitmaps, hash strings, read JSON fields, clear saved preferences, and pass calls
 * through to device, platform and network helpers. UI work goes through the Handler and Context
 * that Globals holds, and debug logging depends on the debug flag.
 */
package com.lanmera.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.lanmera.common.jni.CommonJni;
import com.lanmera.common.platform.XgamePlatform;
import com.dorvaza.dpfs.huanli.R;
import com.dorvaza.xgame.Globals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.PatternSyntaxException;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
	/**
	 * Sent by downloadApp to Globals' handler before the URL is forwarded.
	 */
	public static final int UPDATE_APP = 0;
	public static final int LOGOUT_PLATFORM = 1;
	/**
	 * Set by setDownloadListener and null until then; with no listener, downloadApp only sends the
	 * handler message.
	 */
	private static DownloadListener mDownloadListener;
	private static String packageName;
	private static Boolean hasSdk;
	private static String SDPATH;
	/**
	 * GameFileName and sourceFile stay empty strings until init runs; sourceFile is the game
	 * folder that delectAllFile empties.
	 */
	private static String GameFileName = "";
	private static String sourceFile = "";
	/**
	 * Public and mutable, so setDebug or a direct write switches prints() logging for every caller
	 * at once.
	 */
	public static boolean debug = false;

	public static void exitGame() {
		XgamePlatform.exitGame();
	}

	public static String getAppName() {
		return Globals.getContext().getResources().getString(R.string.app_name);
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getDeviceUUID() {
		return DeviceUuidFactory.getUUID();
	}

	public static String getSdkVersion() {
		return DeviceHelper.getSDKVersion();
	}

	/**
	 * Must run once before the storage helpers. External storage is chosen only when its state is
	 * exactly MEDIA_MOUNTED; read-only or absent media falls back to internal storage.
	 */
	public static void init(Context context, Handler handler) {
		packageName = context.getApplicationInfo().packageName;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// split takes a regex, so the dot is escaped. Example: com.example.demo gives four parts,
		// and the last one makes GameFileName dpfs_demo; a name without dots is used whole.
		String[] pkNames = packageName.split("\\.");
		GameFileName = "dpfs_" +pkNames[pkNames.length - 1];
		System.out.println(" --->>> package name = " + GameFileName);
		if (sdCardExist) {

			hasSdk = true;
			// Both roots end with "/", and both branches append the folder name directly.
			SDPATH = Environment.getExternalStorageDirectory() + "/";
			sourceFile = SDPATH + GameFileName;
		} else {
			hasSdk = false;
			SDPATH = context.getFilesDir().getPath() + "/";
			sourceFile = SDPATH + GameFileName;
		}
	}

	/**
	 * Deletes only the direct children of the game folder and keeps the folder itself. File.delete
	 * returns false on a non-empty subdirectory, so nested content survives. listFiles returns
	 * null when the folder is missing or is not a directory, and the call then ends doing nothing.
	 */
	public static void delectAllFile() {
		File dir = new File(sourceFile);

		File[] files = dir.listFiles();
		if (null == files) {
			return;
		}
		for (File file : files) {
			file.delete();
		}
	}

	/**
	 * needMemory is in kilobytes, because free bytes are divided by 1024. Example: 250,000 free
	 * blocks of 4096 bytes give 1,000,000 KB, so a request of 500,000 passes. When init chose
	 * internal storage, the check is skipped and true is returned. If the card was mounted at init
	 * but is not now, availSD stays 0 and the request fails with the tip.
	 */
	public static boolean isSdEnough(float needMemory) {
		if (hasSdk) {
			float availSD = 0;

			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				float blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				availSD = (availableBlocks * blockSize) / 1024.0F;
			}
			if (availSD > needMemory) {
				return true;
			} else {
				// The low-space Toast is posted to Globals' handler instead of being shown on the
				// calling thread, because Toast needs a Looper thread; false is returned without
				// waiting for it.
				Globals.getHandler().post(new Runnable() {
					@Override
					public void run() {
						FileUtils.showTips("亲，您的设备剩余空间不足，请清理空间后再试");
					}
				});
				return false;
			}
		}
		return true;
	}

	public static void setDownloadProgress(int progress) {
		System.out.println(progress);
	}

	public static float getCpuUsage() {
		return DeviceHelper.getCpuUsage();
	}

	public static float getLaveMemory() {
		return DeviceHelper.getUseMemory(Globals.getContext());
	}

	public static int getAvailableStorage() {
		return DeviceHelper.getAvailableStorage();
	}

	public static float getAvailMemory() {
		return DeviceHelper.getAvailMemory(Globals.getContext());
	}

	public static float getToatleStorage() {
		return DeviceHelper.getToatleStorage();
	}

	public static String getPhoneModel() {
		return DeviceHelper.getPhoneModel();
	}

	public static Boolean isHadSdk() {
		return hasSdk;
	}

	public static String getSdPath() {
		return SDPATH;
	}

	/**
	 * Creates the game folder and any missing parents on first call. Returns its path with a
	 * trailing slash, or an empty string if mkdirs fails, so callers must check for empty.
	 */
	public static String getGamePath() {
		File tempFile = new File(SDPATH + GameFileName);
		boolean isExist = tempFile.exists();
		boolean isSuccess = false;
		if (!isExist) {
			isSuccess = tempFile.mkdirs();
		} else {
			isSuccess = true;
		}

		if (isSuccess) {
			return SDPATH + GameFileName + "/";
		} else {
			return "";
		}
	}

	/**
	 * The handler message goes out first and the listener gets the URL second; with no listener,
	 * only the message is sent.
	 */
	public static void downloadApp(String url) {
		Globals.getHandler().sendEmptyMessage(UPDATE_APP);
		if (mDownloadListener != null) {
			mDownloadListener.postUrl(url);
		}

	}

	public static void setDownloadListener(DownloadListener listener) {
		mDownloadListener = listener;
	}

	/**
	 * Only logs the name through prints, so nothing shows unless debug is on.
	 */
	public static void installApp(String appName) {
		prints("Appname = " + appName);
	}

	/**
	 * Returns null when the asset cannot be opened or decoded; the IOException is swallowed.
	 */
	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
		}
		return image;
	}

	/**
	 * Reads the whole asset in one read sized by available(), then decodes it as UTF-8. Any
	 * exception yields an empty string, so a missing asset looks the same as an empty one.
	 */
	public static String getAssetsString(Context context, String assetName) {
		String value = "";

		try {
			InputStream in = context.getResources().getAssets().open(assetName);
			int size = in.available();
			byte[] buffer = new byte[size];
			in.read(buffer);
			in.close();
			value = EncodingUtils.getString(buffer, "UTF-8");

		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Lines must be split by CRLF; a file with bare LF endings is treated as one line. The first
	 * line that contains "=" and also contains name as a substring wins, so a shorter name can
	 * match a longer key. Example: version = "1.2.3" gives temp[1] as ' "1.2.3"', which is trimmed
	 * and unquoted to 1.2.3. Returns empty when no line matches.
	 */
	public static String getConfigString(String name) {
		String tempString = getAssetsString(Globals.getContext(),
				"script/Version.lua");
		String tempValue = "";
		if (tempString != null) {
			try {
				String[] tempStrings = tempString.split("\\r\\n");
				for (int i = 0; i < tempStrings.length; i++) {
					if (tempStrings[i].contains("=")) {
						if (tempStrings[i].contains(name)) {
							// split cuts at every "=", so only the text between the first and
							// second "=" is kept.
							String[] temp = tempStrings[i].split("=");
							tempValue = temp[1].trim();
							if (tempValue.contains("\"")) {
								// Keeps what lies between the first and last double quote; an
								// unquoted value such as 42 is returned trimmed as it is.
								tempValue = tempValue.substring(tempValue
										.indexOf("\"") + 1, tempValue
										.lastIndexOf("\""));
							}
							break;
						}
					}
				}

			} catch (PatternSyntaxException ex) {
				prints(ex.getMessage());
			} catch (Exception e) {
				prints(e.getMessage());
			}
		}
		return tempValue;
	}

	/**
	 * Same line parsing as getConfigString, applied to platform.lua.
	 */
	public static String getPlatformString(String name) {
		String tempString = getAssetsString(Globals.getContext(),
				"platform.lua");
		String tempValue = "";
		if (tempString != null) {
			try {
				String[] tempStrings = tempString.split("\\r\\n");
				for (int i = 0; i < tempStrings.length; i++) {
					if (tempStrings[i].contains("=")) {
						if (tempStrings[i].contains(name)) {
							String[] temp = tempStrings[i].split("=");
							tempValue = temp[1].trim();
							if (tempValue.contains("\"")) {
								tempValue = tempValue.substring(tempValue
										.indexOf("\"") + 1, tempValue
										.lastIndexOf("\""));
							}
							break;
						}
					}
				}

			} catch (PatternSyntaxException ex) {
				prints(ex.getMessage());
			} catch (Exception e) {
				prints(e.getMessage());
			}
		}
		return tempValue;
	}

	/**
	 * Returns "" when json is not a valid object or the key is absent, since getString throws
	 * JSONException in both cases; the failure is logged only in debug mode.
	 */
	public static String getVarFromJson(String json, String VarName) {
		String ret = "";
		try {
			JSONObject jsonObject = new JSONObject(json);
			ret = jsonObject.getString(VarName);
		} catch (JSONException e) {
			prints("========= getVarFromJson failed !========= json : " + json
					+ ", key : " + VarName);
		}
		return ret;
	}

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes; the 16 digest bytes become 32 characters.
	 */
	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(
					messageDigest.length * 2);
			for (byte b: messageDigest) {
				// b & 0xFF turns a signed byte such as -1 into 255 ("ff"). toHexString drops
				// leading zeros, so 0x0a would print as "a" and is padded here to "0a".
				if ((b & 0xFF) < 0x10) {
					hexString.append("0");
				}
				hexString.append(Integer.toHexString(b & 0xFF));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}

	/**
	 * The net type is read when the posted Runnable runs on Globals' handler, not at call time,
	 * and is then passed to native code.
	 */
	public static void changeNetType() {
		Globals.getHandler().post(new Runnable() {
			@Override
			public void run() {
				CommonJni.nativePostNettype(NetUpdateManager.getNetType());
			}
		});
	}
	
	/**
	 * 重置本地登录信息
	 */
	public static void deletUserData(){
		// Clears every key in this preferences file, not only login fields; commit writes
		// synchronously before returning.
		SharedPreferences mSharedPreferences = Globals.getContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		Editor mEditor = mSharedPreferences.edit();
		//清空数据 
		mEditor.clear().commit();
	}

	/**
	 * 打印调试信息
	 */
	public static void prints(String info) {
		if (debug) {
			Log.i("dpfs", " [xgame print]^" + info);
		}
	}

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	/**
	 * Uses the global Context, so no Activity is needed; it must run on a Looper thread, which is
	 * why isSdEnough posts it through the handler.
	 */
	public static void showTips(String tips) {
		Context context = Globals.getContext();

		Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
	}

	public static String getNetType() {
		return NetUpdateManager.getNetType();
	}

	
	
}
