package com.renvanex.swear.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files on external storage and the picture prepared for upload.
 */
public class FileUtils {

	/** Largest picture sent in HD (about 1280x960) and in normal quality. */
	private static final int HD_PIXELS = 1228800;
	private static final int NORMAL_PIXELS = 640000;

	/** Copies in to &lt;external storage&gt;/relDir/fileName; null when it fails. */
	public File write2SDFromInput(String relDir, String fileName, InputStream in) {
		if (in == null) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), relDir);
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		File file = new File(dir, fileName);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	public static boolean isSDExists() {
		return Utils.isSdcardExit();
	}

	/**
	 * Scales the picture at fromPath and writes it as JPEG to toPath, in the quality the image
	 * setting asks for (0 auto: HD on Wi-Fi, 1 HD, 2 normal). Returns toPath, or null when the
	 * picture cannot be read or written.
	 */
	public static String resizeBitmap(Context ctx, String fromPath, String toPath) {
		if (fromPath == null) {
			return null;
		}
		int type = Preferences.getImageType(ctx);
		boolean hd = type == 1 || (type == 0 && isWifi(ctx));
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fromPath, opt);
		if (opt.outWidth <= 0 || opt.outHeight <= 0) {
			return null;
		}
		opt.inSampleSize = BitmapUtils.computeSampleSize(opt, -1, hd ? HD_PIXELS : NORMAL_PIXELS);
		opt.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(fromPath, opt);
		if (bitmap == null) {
			return null;
		}
		File file = new File(toPath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, hd ? 90 : 75, out)) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			bitmap.recycle();
		}
		return toPath;
	}

	private static boolean isWifi(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
