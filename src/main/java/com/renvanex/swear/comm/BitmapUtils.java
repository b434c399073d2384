/*
 * Loads bitmaps from app resources and files with memory-saving decode options, scales or crops
 * them to size limits, and stamps a watermark on an image file. Downscaled decoding runs in two
 * passes: a bounds-only decode fills outWidth and outHeight, computeInitialSampleSize or
 * computeSampleSize turns those into inSampleSize, and a second decode produces the pixels. The
 * resizing methods recycle the bitmap they were given once a new one exists, so callers must use
 * only the returned bitmap afterwards.
 */
package com.renvanex.swear.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renvanex.swear.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取Bitmap大图的简单流程或大图切割流程
 * 
 */
public class BitmapUtils {
	/**
	 * Sentinel meaning no limit, for either the side length or the pixel budget passed to the
	 * sample-size calculations.
	 */
	private final static int UNCONSTRAINED = -1;

	/**
	 * 设置固定的大小
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public final static Bitmap readBitmap(Context context, int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and drops alpha, halving memory against ARGB_8888 but
		// losing transparency.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(id);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			// Closing runs even when decoding throws; a close failure is only printed, so the
			// decoded bitmap is still returned.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 头像获取
	 * 
	 * @param mContext
	 * @return
	 */
	public final static Bitmap readHeadBitmap(Context mContext) {
		return BitmapUtils.readBitmap(mContext, R.drawable.default_male_head);
	}

	/**
	 * 默认图片获取
	 * 
	 * @param c
	 * @return
	 */
	public final static Bitmap readPresetBitmap(Context c) {
		return readBitmap(c, R.drawable.default_loading_image);
	}
	
	/**
	 * 读取Drawable
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public final static Drawable readDrawable(Context context, int id) {
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(id);
		try {
			return new BitmapDrawable(context.getResources(), is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 图像的大小调整
	 * 
	 * @param bit
	 * @param width
	 * @param height
	 * @return
	 */
	public final static Bitmap resizeBitmap(Bitmap bit, int width, int height) {
		final int lw = bit.getWidth();
		final int lh = bit.getHeight();
		// Bitmaps already within both limits are returned untouched and are not recycled.
		if (lw > width || lh > height) {
			Bitmap sb = null;
			int sw;
			int sh;
			if (lw > width) {
				sw = width;
				// Width is set to the limit and height is scaled by the same ratio; for example,
				// 800x600 into 400x200 gives scale 2 and a height of 300.
				final double scale = lw * 1.0 / width;
				sh = (int) Math.floor(lh / scale);
				sb = Bitmap.createScaledBitmap(bit, sw, sh, false);
			} else {
				sw = lw;
				double scale = lw * 1.0 / lw;
				sh = (int) Math.floor(lh / scale);
				sb = Bitmap.createScaledBitmap(bit, sw, sh, false);
			}
			if (sh > height) {
				sh = height;
				final int sx = 0;
				// When the scaled height still exceeds the limit, only the bottom rows are kept:
				// in the 800x600 example sy is 300 - 200 = 100, leaving a 400x200 bitmap.
				final int sy = sb.getHeight() - height;
				sb = Bitmap.createBitmap(sb, sx, sy, sw, sh);
			} else {
				sh = lh;
				final int lb = sb.getWidth();
				sb = Bitmap.createScaledBitmap(sb, lb, sh, false);
			}
			// The source is recycled here, so the caller's reference becomes unusable once a
			// resized bitmap is returned.
			if (!bit.isRecycled()) {
				bit.recycle();
			}
			bit = sb;
		}
		return bit;
	}

	/**
	 * 截取图片的指定区域
	 * 
	 * @param bitmap
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return
	 */
	public final static Bitmap createBitmapArea(Bitmap bitmap, int x, int y,
			int width, int height) {
		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}

	/**
	 * 按最大宽高缩放图片
	 * 
	 * @param bit
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	public final static Bitmap resizeBitmapWithMax(Bitmap bit, float maxWidth,
			float maxHeight) {
		if (bit == null) {
			return null;
		}
		final int lw = bit.getWidth();
		final int lh = bit.getHeight();
		float scaleWidth = 1.0f;
		float scaleHeight = 1.0f;
		// Each axis is scaled on its own, so the aspect ratio can change: 1000x500 with both
		// limits at 500 becomes 500x500.
		if (lw > maxWidth) {
			scaleWidth = maxWidth / lw;
		}
		if (lh > maxHeight) {
			scaleHeight = maxHeight / lh;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap sb = Bitmap.createBitmap(bit, 0, 0, lw, lh, matrix, false);
		// createBitmap can hand back the source itself when nothing changes, so the source is
		// recycled only when a distinct bitmap was made.
		if (sb != bit && !bit.isRecycled()) {
			bit.recycle();
		}
		return sb;
	}

	/**
	 * 以压缩获取
	 * 
	 * @param bitmap
	 * @param options
	 * @param values
	 * @return
	 */
	public final static Bitmap compressBitmap(Bitmap bitmap,
			BitmapFactory.Options options, int values) {
		return bitmap;
	}

	/**
	 * 大图资源切割如果别Resource获取
	 * 
	 * @param context
	 * @param mResId
	 * @param options
	 * @param w
	 * @param h
	 * @return
	 */
	public final static Bitmap resToBitmap(Context context, int mResId,
			BitmapFactory.Options options, int w, int h) {
		Bitmap bitmap;
		// The first pass reads only the dimensions into options; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), mResId, options);
		// Both sizes zero means no limit, so the resource is decoded at full size with whatever
		// inSampleSize the caller's options already hold.
		if (w == 0 && h == 0) {
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					mResId, options);
		} else {
			// The product w*h acts as a pixel budget, and the raw sample size is used without
			// rounding: a 2000x1500 image with a 480000-pixel budget gives ceil(sqrt(6.25)) = 3.
			options.inSampleSize = computeInitialSampleSize(options, -1, w * h);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					mResId, options);
		}
		return bitmap;
	}

	/**
	 * 
	 * 大图缩小过程中的计算
	 * 
	 * @param options
	 * @param minSideLength
	 * @param maxNumOfPixels
	 * @return
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);
		int roundedSize;
		// Small sizes round up to the next power of two (3 becomes 4), and larger ones round up to
		// a multiple of 8 (10 becomes 16); a size of 0 or less yields 1.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * 内部使用
	 * 
	 * @param options
	 * @param minSideLength
	 * @param maxNumOfPixels
	 * @return
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// lowerBound is the smallest factor that keeps the pixel count within budget; upperBound
		// is the largest factor that keeps both sides at least minSideLength.
		int lowerBound = (maxNumOfPixels == UNCONSTRAINED) ? 1 : (int) Math
				.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == UNCONSTRAINED) ? 128 : (int) Math
				.min(Math.floor(w / minSideLength),
						Math.floor(h / minSideLength));
		// A side limit wins only when its bound is at least the pixel bound; with no limits at all
		// the factor is 1, and otherwise the pixel bound is used.
		if (upperBound >= lowerBound) {
			if (maxNumOfPixels == UNCONSTRAINED
					&& minSideLength == UNCONSTRAINED) {
				return 1;
			} else if (minSideLength != UNCONSTRAINED) {
				return upperBound;
			}
		}
		return lowerBound;
	}

	/**
	 * 创建水印图片
	 * 
	 * @param path
	 * @return
	 */
	public static String createBitmap(Context mContext, String path,
			String toPath) {
		final BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, option);
		// Caps the decoded image near 640000 pixels; a 1600x1600 photo has 2560000 pixels, which
		// gives factor 2 and an 800x800 bitmap.
		option.inSampleSize = computeSampleSize(option, -1, 640000);

		option.inJustDecodeBounds = false;
		final Bitmap bitmap = BitmapFactory.decodeFile(path, option);
		// If the file cannot be decoded, nothing is written and the original path is returned.
		if (bitmap != null) {
			final Bitmap bitmap_water = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.water_mark_bitmap);
			final int w = bitmap.getWidth();
			final int h = bitmap.getHeight();
			final int ww = bitmap_water.getWidth();
			final int wh = bitmap_water.getHeight();
			Bitmap newbit = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newbit);
			canvas.drawBitmap(bitmap, 0, 0, null);
			// Places the watermark in the bottom-right corner with a 10-pixel margin on both
			// sides.
			canvas.drawBitmap(bitmap_water, w - ww - 10, h - wh - 10, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			File file = new File(toPath);
			FileOutputStream fos = null;
			boolean written = false;
			try {
				fos = new FileOutputStream(file);
				// compress reports success; a failure on flush or close below clears it, so a
				// partly written file is not reported as written.
				written = newbit.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						written = false;
						e.printStackTrace();
					}
				}
			}
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			if (!newbit.isRecycled()) {
				newbit.recycle();
			}
			if (!bitmap_water.isRecycled()) {
				bitmap_water.recycle();
			}
			// Callers get the watermarked file's path only when it was fully written, and the
			// source path otherwise.
			if (written) {
				path = toPath;
			}
		}
		return path;
	}
}
