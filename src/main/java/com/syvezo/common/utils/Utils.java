/*
 * Stateless static helpers for UI feedback, device and manifest lookups, input checks, bitmaps,
 * text wrapping, dates and private files. Most of them reach a Context through
 * WaybookApp.getInstance, so they must only be called after the application's onCreate.
 */
package com.syvezo.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.syvezo.common.WaybookApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 常用工具：提示、对话框、设备信息、校验、图片、距离、日期、文件
 */
public class Utils {

	/**
	 * X is the only mode. Any other argument, including null, leaves the bitmap untiled.
	 */
	public enum RepeatBGMode {
		X
	}

	/**
	 * CENTER_BOTTOM is the only anchor; any other argument, including null, leaves the drawable's
	 * bounds unchanged.
	 */
	public enum ImageBound {
		CENTER_BOTTOM
	}

	public static void showShort(int resId) {
		showToast(WaybookApp.getInstance().getString(resId), Toast.LENGTH_SHORT);
	}

	public static void showShort(String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	public static void showLong(int resId) {
		showToast(WaybookApp.getInstance().getString(resId), Toast.LENGTH_LONG);
	}

	public static void showLong(String msg) {
		showToast(msg, Toast.LENGTH_LONG);
	}

	/** 提示可在任何线程调用，在主线程显示 */
	private static void showToast(final String msg, final int duration) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(WaybookApp.getInstance(), msg, duration).show();
			}
		};
		// Toasts need a Looper thread. On the main thread the toast is shown at once; from any
		// other thread it is posted to the main looper, so background callbacks can report
		// directly.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public static void showMessageBox(Context context, int msgRes) {
		showMessageBox(context, context.getString(msgRes));
	}

	public static void showMessageBox(Context context, String msg) {
		// A null click listener means OK simply dismisses the dialog.
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showMessageBox(Context context, String title, CharSequence msg) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * 读取类的公有静态字段，类或字段不存在时返回默认值
	 */
	public static Object getStaticProperty(String className, String fieldName, Object defaultValue) {
		try {
			// getField finds public fields only, inherited ones included, and get(null) works
			// because the field is static. Any failure returns defaultValue: a missing class, a
			// missing or non-public field, or the NullPointerException raised for an instance
			// field.
			return Class.forName(className).getField(fieldName).get(null);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 读取清单文件中application的meta-data
	 */
	public static String getMetaDataValue(Context context, String key, String defaultValue) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Meta-data values come back as Object because they may be ints, booleans or strings;
			// toString normalizes them, e.g. an integer 12 becomes "12".
			if (info.metaData != null && info.metaData.get(key) != null) {
				return info.metaData.get(key).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * 设备号；无权读取时用ANDROID_ID
	 */
	public static String getDeviceId() {
		Context context = WaybookApp.getInstance();
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can return null on devices without telephony. That case and a
			// SecurityException both fall back to ANDROID_ID.
			String id = tm.getDeviceId();
			if (id != null) {
				return id;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** 手机号码：1开头的11位数字 */
	public static boolean isMobile(String phone) {
		// matches must cover the whole string, so "12345678901" passes, while a 10-digit number or
		// one with a prefix or spaces fails.
		return phone != null && phone.matches("1\\d{10}");
	}

	/** 用户名：3-20位字母、数字或下划线 */
	public static boolean isUsernameValid(String username) {
		// The whole string must match, with a length of 3 to 20 inclusive.
		return username != null && username.matches("\\w{3,20}");
	}

	/**
	 * 按最大宽高缩小读取图片
	 */
	public static Bitmap getBitmapFromFile(File file, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode reads only the dimensions into opts and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int sample = 1;
		// Doubles the sample size while one more halving would still meet both limits, so the
		// decoded image is never smaller than the box. Example: 4000x3000 with a 1000x1000 limit;
		// sample 2 gives 2000x1500, which passes, while sample 4 would give 750 in height and
		// fails, so sample stays 2. A zero or negative limit decodes at full size.
		while (maxWidth > 0 && maxHeight > 0 && opts.outWidth / (sample * 2) >= maxWidth
				&& opts.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/** 两点间距离（米） */
	public static float distanceBetween(double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[1];
		// The platform computes the distance in metres on the ellipsoid and puts it in results[0];
		// one slot is enough because the bearings are not requested.
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	/** 对象序列化为字节 */
	public static byte[] objectToByte(Object obj) {
		// Returns null when writing fails, e.g. when obj or one of its fields is not Serializable,
		// since NotSerializableException is an IOException.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 把文字按宽度折成多行
	 */
	public static List<String> staticLayout(int width, String text, Paint paint) {
		// Null text gives null, and empty text gives an empty list.
		if (text == null) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		int start = 0;
		while (start < text.length()) {
			// breakText counts how many characters from start fit within width. Forcing at least 1
			// keeps the loop moving when a single character is wider than width, so each such
			// character gets its own line.
			int count = Math.max(1, paint.breakText(text, start, text.length(), true, width, null));
			lines.add(text.substring(start, start + count));
			start += count;
		}
		return lines;
	}

	/**
	 * 用图片平铺作为视图背景
	 */
	public static void setRepeatingBackground(Context context, View view, int drawableRes, RepeatBGMode mode) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		if (mode == RepeatBGMode.X) {
			drawable.setTileModeX(Shader.TileMode.REPEAT);
		}
		view.setBackgroundDrawable(drawable);
	}

	/**
	 * 设置图片边界，使锚点落在图片的指定位置
	 */
	public static Drawable boundImageDrawable(Drawable drawable, ImageBound bound) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		if (bound == ImageBound.CENTER_BOTTOM) {
			// Puts the anchor at bottom centre. For example, w=21 and h=40 give bounds (-10, -40,
			// 11, 0), with the odd pixel on the right because -w/2 truncates.
			drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return drawable;
	}

	public static boolean isToday(Calendar calendar) {
		return isSameDay(calendar, Calendar.getInstance());
	}

	public static boolean isTomorrow(Calendar calendar) {
		Calendar tomorrow = Calendar.getInstance();
		// Calendar.add rolls over month and year, so at a year end tomorrow lands in the next
		// year; isSameDay compares the year as well, which keeps this correct.
		tomorrow.add(Calendar.DATE, 1);
		return isSameDay(calendar, tomorrow);
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		// Compares the calendar year and day of year as each Calendar reports them in its own time
		// zone.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 读取应用私有文件，不存在时返回null
	 */
	public static String readFile(String name) {
		try {
			FileInputStream in = WaybookApp.getInstance().openFileInput(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			// Decoded as UTF-8, matching the encoding writeFile uses.
			return out.toString("UTF-8");
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void writeFile(String name, String content) {
		try {
			// MODE_PRIVATE replaces any existing content rather than appending to it.
			FileOutputStream out = WaybookApp.getInstance().openFileOutput(name, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the truncating cast rounds to the nearest pixel: 3 dp at density 1.5
		// is 4.5, plus 0.5 is 5.0, so 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
