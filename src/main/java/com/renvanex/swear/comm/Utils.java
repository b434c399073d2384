package com.renvanex.swear.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.renvanex.swear.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Static helpers shared by the screens: request query strings, toasts, emoticon text, time
 * labels and small bitmap jobs.
 */
public class Utils {

	/** Emoticon drawables, in the order of R.array.express_content. */
	private static final int[] FACES = { R.drawable.face0, R.drawable.face1,
			R.drawable.face2, R.drawable.face3, R.drawable.face4,
			R.drawable.face5, R.drawable.face6, R.drawable.face7,
			R.drawable.face8, R.drawable.face9, R.drawable.face10,
			R.drawable.face11, R.drawable.face12, R.drawable.face13,
			R.drawable.face14, R.drawable.face15, R.drawable.face16,
			R.drawable.face17, R.drawable.face18, R.drawable.face19,
			R.drawable.face20, R.drawable.face21, R.drawable.face22,
			R.drawable.face23, R.drawable.face24, R.drawable.face25,
			R.drawable.face26, R.drawable.face27 };

	/** Label prefixes of the friends feed, coloured by stringForFriends. */
	private static final int[] FRIENDS_LABELS = { R.string.friends_prove,
			R.string.friends_declare, R.string.friends_swear };

	private static final int LABEL_COLOR = 0xFF3B79B8;

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * Query string of one API call: method=&lt;m&gt;&amp;sid=&lt;sid&gt;&amp;params=&lt;JSON array of the
	 * values&gt;, each part URL-encoded as UTF-8. A null value is sent as "".
	 */
	public static String requestUrl(String method, String sessionId, String... params) {
		return "method=" + encode(method) + "&sid=" + encode(sessionId)
				+ "&params=" + encode(toJsonArray(params).toString());
	}

	/**
	 * Batch form: method is a JSON array of the names, params a JSON array holding one array
	 * of values per method.
	 */
	public static String requestUrl(String[] methods, String sessionId, String[][] params) {
		JSONArray names = toJsonArray(methods);
		JSONArray all = new JSONArray();
		for (int i = 0; i < names.length(); i++) {
			all.put(toJsonArray(params != null && i < params.length ? params[i] : null));
		}
		return "method=" + encode(names.toString()) + "&sid=" + encode(sessionId)
				+ "&params=" + encode(all.toString());
	}

	/** Query string of an upload: method=&lt;m&gt;&amp;uid=&lt;uid&gt;&amp;field=&lt;file part name&gt;. */
	public static String requestUploadUrl(String method, String uid, String field) {
		return "method=" + encode(method) + "&uid=" + encode(uid) + "&field=" + encode(field);
	}

	private static JSONArray toJsonArray(String[] values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (String v : values) {
				array.put(v == null ? "" : v);
			}
		}
		return array;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower-case hex MD5 of origin. charsetName names the encoding of the text; null or "" means
	 * the platform default.
	 */
	public static String MD5Encode(String origin, String charsetName) {
		try {
			byte[] bytes = charsetName == null || charsetName.length() == 0 ? origin
					.getBytes() : origin.getBytes(charsetName);
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The app's own toast (CustomToast); safe to call from any thread. */
	public static void showCustomToast(final Context ctx, final String msg) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				new CustomToast(ctx).show(1, msg);
			}
		});
	}

	/** A plain short toast; safe to call from any thread. */
	public static void showToast(final Context ctx, final String msg) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showNoNetWorkTips(Context ctx) {
		showCustomToast(ctx, ctx.getString(R.string.network_is_not_connecting));
	}

	public static void showTimeOutTips(Context ctx) {
		showCustomToast(ctx, ctx.getString(R.string.network_is_timeout));
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	public static boolean isEmailRight(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	/**
	 * Same check as BaseActivity.isContainsExpress, which is an Activity instance method and so
	 * cannot be reached from here. Null (a gift row has no text) holds none.
	 */
	public static boolean isContainsExpress(String text) {
		return text != null && text.contains("[") && text.contains("]");
	}

	/** Replaces each known [name] emoticon code with its face image; other text stays. */
	public static CharSequence stringFilter(Context ctx, String text) {
		if (text == null) {
			return "";
		}
		SpannableString ss = new SpannableString(text);
		String[] names = ctx.getResources().getStringArray(R.array.express_content);
		int start = text.indexOf('[');
		while (start >= 0) {
			int end = text.indexOf(']', start + 1);
			if (end < 0) {
				break;
			}
			int pos = indexOf(names, text.substring(start + 1, end));
			if (pos >= 0) {
				Drawable d = ctx.getResources().getDrawable(FACES[pos]);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
				ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), start, end + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = text.indexOf('[', end + 1);
			} else {
				start = text.indexOf('[', start + 1);
			}
		}
		return ss;
	}

	/** Friends feed text with emoticons: faces as in stringFilter, label prefix coloured. */
	public static CharSequence stringFilterForFriends(Context ctx, String text) {
		SpannableString ss = new SpannableString(stringFilter(ctx, text));
		markFriendsLabel(ctx, ss);
		return ss;
	}

	/** Friends feed text without emoticons: only the label prefix is coloured. */
	public static CharSequence stringForFriends(Context ctx, String text) {
		SpannableString ss = new SpannableString(text == null ? "" : text);
		markFriendsLabel(ctx, ss);
		return ss;
	}

	private static void markFriendsLabel(Context ctx, Spannable s) {
		String t = s.toString();
		for (int id : FRIENDS_LABELS) {
			String label = ctx.getString(id);
			if (label.length() > 0 && t.startsWith(label)) {
				s.setSpan(new ForegroundColorSpan(LABEL_COLOR), 0, label.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return;
			}
		}
	}

	/** The face drawable of an emoticon code "[name]". */
	public static Drawable getDrawable(Context ctx, String code) {
		String name = code.startsWith("[") && code.endsWith("]") ? code.substring(1,
				code.length() - 1) : code;
		int pos = indexOf(ctx.getResources().getStringArray(R.array.express_content), name);
		if (pos < 0) {
			throw new IllegalArgumentException("unknown emoticon " + code);
		}
		return ctx.getResources().getDrawable(FACES[pos]);
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length && i < FACES.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** A click span drawn in the link colour without an underline. */
	public static abstract class NoLineClickSpan extends ClickableSpan {
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false);
		}
	}

	/** resId 0 clears the view (a recycled row must not show the old picture); null is ignored. */
	public static void fillOrClearImageView(ImageView iv, int resId) {
		if (iv == null) {
			return;
		}
		if (resId == 0) {
			iv.setImageDrawable(null);
		} else {
			iv.setImageResource(resId);
		}
	}

	/** Round copy (corner radius half the shorter side); null gives null. */
	public static Bitmap roundImage(Bitmap src) {
		if (src == null) {
			return null;
		}
		return roundImage(src, Math.min(src.getWidth(), src.getHeight()) / 2);
	}

	/** Copy with rounded corners of the given radius in bitmap pixels; null gives null. */
	public static Bitmap roundImage(Bitmap src, int radius) {
		if (src == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return out;
	}

	public static Bitmap getHeadPresetBitmap(Context ctx) {
		return BitmapUtils.readHeadBitmap(ctx);
	}

	public static Bitmap getPresetBitmap(Context ctx) {
		return BitmapUtils.readPresetBitmap(ctx);
	}

	public static boolean isSdcardExit() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Writes bmp as JPEG to dirPath + fileName (dirPath ends with '/'); returns the path, or null (also for no bitmap). */
	public static String saveBitmap(String fileName, String dirPath, Bitmap bmp) throws IOException {
		if (bmp == null) {
			return null;
		}
		File dir = new File(dirPath);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dirPath);
		}
		File file = new File(dir, fileName);
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				return null;
			}
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Puts the picture into the media store and returns its content URI. Where the store takes
	 * nothing, the picture is kept as a cache file and its file URI comes back. Never null.
	 */
	public static String insertImage(Bitmap bmp, String name, Context ctx) {
		String url = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bmp, name, name);
		if (url == null) {
			File dir = ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir();
			String path = null;
			try {
				path = saveBitmap(name, dir.getAbsolutePath() + "/", bmp);
			} catch (IOException e) {
				e.printStackTrace();
			}
			url = path == null ? "" : Uri.fromFile(new File(path)).toString();
		}
		return url;
	}

	/** JPEG bytes of bmp (null gives null); recycles it when needRecycle. */
	public static byte[] getBitmapBytes(Bitmap bmp, boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	/** Slides v (the tab indicator line) and leaves it where the move ends. */
	public static void moveFrontBg(View v, int fromX, int toX, int fromY, int toY) {
		TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
		anim.setDuration(200);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	/** Date and time of a server timestamp in seconds, e.g. "2012-05-06 12:30". */
	public static String getTimeString(long epochSeconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(
				epochSeconds * 1000));
	}

	/** How long ago a time in seconds was: just now, N seconds, minutes, hours or days. */
	public static String getTimeBefore(long epochSeconds, Context ctx) {
		long diff = System.currentTimeMillis() / 1000 - epochSeconds;
		if (diff < 10) {
			return ctx.getString(R.string.just_now);
		} else if (diff < 60) {
			return ctx.getString(R.string.second_before, diff);
		} else if (diff < 3600) {
			return ctx.getString(R.string.minute_before, diff / 60);
		} else if (diff < 86400) {
			return ctx.getString(R.string.hour_before, diff / 3600);
		}
		return ctx.getString(R.string.day_before, diff / 86400);
	}

	/** Days left until endSecs, counting a started day as a whole one. */
	public static String getDayBefore(long nowSecs, long endSecs, Context ctx) {
		long days = (endSecs - nowSecs + 86399) / 86400;
		return ctx.getString(R.string.swear_last_day, days);
	}

	/** Year of a time in milliseconds, e.g. "2012". */
	public static String getYear(long epochMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(epochMillis);
		return String.valueOf(c.get(Calendar.YEAR));
	}

	/** Month (1 to 12) of a time in milliseconds. */
	public static String getMonth(long epochMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(epochMillis);
		return String.valueOf(c.get(Calendar.MONTH) + 1);
	}
}
