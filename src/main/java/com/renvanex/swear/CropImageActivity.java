/*
 * Lets the user frame a part of a picture and returns that part as a new image. onCreate reads the
 * output size, aspect and target Uri from the Intent, loads the picture sampled down, and passes
 * it to CropImageView. The view fits the picture on screen, keeps the frame in view pixels, and
 * moves or sizes the frame by touch. saveCrop asks the view for the frame mapped back to picture
 * pixels and scales that region onto a new bitmap of the output size. It then either returns that
 * bitmap in the result or writes it as a JPEG to the Uri.
 */
package com.renvanex.swear;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.renvanex.swear.comm.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 裁剪图片: the picture given as data, with a frame of the asked aspect (aspectX:aspectY) the user
 * moves and sizes. Save writes the framed part, drawn at outputX x outputY, as a JPEG to the
 * "output" Uri and returns RESULT_OK; discard or back returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
	/** the picture is read at most this many pixels on its long side */
	private static final int MAX_SIDE = 2048;

	private CropImageView mCropView;
	private Bitmap mBitmap;
	private Uri mOutputUri;
	/**
	 * Output size in pixels. 0, the default when the extra is missing, means saveCrop uses the
	 * frame's own size in that direction.
	 */
	private int mOutputX, mOutputY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.crop_layout);
		Intent intent = getIntent();
		mOutputX = intent.getIntExtra("outputX", 0);
		mOutputY = intent.getIntExtra("outputY", 0);
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);
		// With no usable aspect but a full output size, the frame takes the output's proportions.
		// So a 300x200 output gives a 3:2 frame, and the picture is not stretched when drawn into
		// it.
		if ((aspectX <= 0 || aspectY <= 0) && mOutputX > 0 && mOutputY > 0) {
			aspectX = mOutputX;
			aspectY = mOutputY;
		}
		// May be null. saveCrop then returns the picture inside the result instead of writing it
		// anywhere.
		mOutputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A missing data Uri, an unreadable stream or undecodable data all give null, which ends
		// the activity as cancelled.
		mBitmap = loadBitmap(intent.getData());
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mCropView = (CropImageView) findViewById(R.id.crop_image);
		mCropView.setImage(mBitmap, aspectX, aspectY);
		Button saveBtn = (Button) findViewById(R.id.save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCrop();
			}
		});
		Button discardBtn = (Button) findViewById(R.id.discard);
		discardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Reads a content or file Uri, sampled down to at most MAX_SIDE on the long side.
	 */
	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixels are allocated. The stream is
			// spent by then and is opened again for the real decode.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			// Doubles the sample until both sides fit. A 5000x3000 picture: 5000/2 = 2500 is still
			// over 2048, so the sample becomes 4 and the picture is read as 1250x750. If the
			// bounds could not be read, outWidth and outHeight are -1 and the sample stays 1.
			int sample = 1;
			while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void saveCrop() {
		Rect crop = mCropView.getCropRect();
		// A zero output size falls back to the frame's size in picture pixels, so the crop keeps
		// its full resolution.
		int width = mOutputX > 0 ? mOutputX : crop.width();
		int height = mOutputY > 0 ? mOutputY : crop.height();
		Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cropped);
		// The white background shows through any transparent pixels, since a JPEG cannot store
		// transparency.
		canvas.drawColor(Color.WHITE);
		// Scales the picture-pixel rect crop onto the whole output. A 400x300 crop drawn at
		// 200x150 is halved, and the filter flag smooths that scaling.
		canvas.drawBitmap(mBitmap, crop, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		if (mOutputUri == null) {
			// no file asked for: the picture itself comes back
			setResult(RESULT_OK, new Intent().putExtra("data", cropped));
			finish();
			return;
		}
		OutputStream out = null;
		try {
			// A file Uri is written directly, after creating its folders; any other scheme goes
			// through the ContentResolver.
			if ("file".equals(mOutputUri.getScheme())) {
				File file = new File(mOutputUri.getPath());
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				out = new FileOutputStream(file);
			} else {
				out = getContentResolver().openOutputStream(mOutputUri);
			}
			// On an IOException from opening or writing, a toast is shown and the result is
			// cancelled.
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			Utils.showCustomToast(this, getString(R.string.save_fail));
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The bitmap is recycled only on this path. When it is returned in the result's data
		// extra, it must stay usable.
		cropped.recycle();
		setResult(RESULT_OK, new Intent().setData(mOutputUri));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The picture fitted in the view, the part outside the frame dimmed. Dragging inside the
	 * frame moves it, dragging its lower right corner sizes it; it keeps its aspect and stays on
	 * the picture.
	 */
	public static class CropImageView extends View {
		/**
		 * Touch modes: chosen on ACTION_DOWN and applied on each ACTION_MOVE.
		 */
		private static final int NONE = 0, MOVE = 1, SIZE = 2;

		private Bitmap mBitmap;
		private int mAspectX, mAspectY;
		/** where the picture is drawn, and the frame, in view pixels */
		private RectF mImageRect = new RectF();
		private RectF mCropRect = new RectF();
		/**
		 * View pixels per picture pixel. layoutImage sets it, and getCropRect divides by it to map
		 * the frame back.
		 */
		private float mScale = 1;
		private int mMode = NONE;
		private float mLastX, mLastY;
		/**
		 * Touch distance around the frame's lower right corner, 24dp in pixels. It is also the
		 * smallest side resizeTo allows.
		 */
		private float mHandle;
		private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private Paint mDimPaint = new Paint();
		private Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public CropImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			float density = context.getResources().getDisplayMetrics().density;
			mHandle = 24 * density;
			mDimPaint.setColor(0x99000000);
			mFramePaint.setColor(Color.WHITE);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(2 * density);
		}

		public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
			mBitmap = bitmap;
			mAspectX = aspectX;
			mAspectY = aspectY;
			// getWidth and getHeight are 0 before layout, so this call may do nothing.
			// onSizeChanged lays the picture out once the size is known.
			layoutImage(getWidth(), getHeight());
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			layoutImage(w, h);
		}

		/** fits the picture in the view and puts the frame, 4/5 of the largest one, in the middle */
		private void layoutImage(int w, int h) {
			if (mBitmap == null || w == 0 || h == 0) {
				return;
			}
			// Scales so the whole picture fits. A 2000x1000 picture in a 1000x1000 view gives
			// min(0.5, 1) = 0.5, so it is drawn 1000x500 with 250 free above and below.
			mScale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
			float iw = mBitmap.getWidth() * mScale;
			float ih = mBitmap.getHeight() * mScale;
			mImageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
			float cw = iw;
			float ch = ih;
			if (mAspectX > 0 && mAspectY > 0) {
				// Compares iw/ih with aspectX/aspectY by cross-multiplying. When the picture is
				// wider than the aspect, its height limits the frame. For example, 1000x500 at 1:1
				// gives a 500x500 frame, then 400x400 after the 4/5.
				if (iw * mAspectY > ih * mAspectX) {
					cw = ih * mAspectX / mAspectY;
				} else {
					ch = iw * mAspectY / mAspectX;
				}
			}
			cw = cw * 4 / 5;
			ch = ch * 4 / 5;
			mCropRect.set(mImageRect.centerX() - cw / 2, mImageRect.centerY() - ch / 2, mImageRect.centerX() + cw / 2,
					mImageRect.centerY() + ch / 2);
		}

		/**
		 * The frame in picture pixels; before the view is laid out, the largest one in the middle.
		 */
		public Rect getCropRect() {
			// An empty image rect means layoutImage has not run yet, so mScale is not valid. The
			// fallback works straight in picture pixels with integer math.
			if (mImageRect.isEmpty()) {
				int cw = mBitmap.getWidth();
				int ch = mBitmap.getHeight();
				if (mAspectX > 0 && mAspectY > 0) {
					if (cw * mAspectY > ch * mAspectX) {
						cw = ch * mAspectX / mAspectY;
					} else {
						ch = cw * mAspectY / mAspectX;
					}
				}
				int left = (mBitmap.getWidth() - cw) / 2;
				int top = (mBitmap.getHeight() - ch) / 2;
				return new Rect(left, top, left + cw, top + ch);
			}
			// Subtracts the picture's offset in the view, then divides by mScale. With mScale 0.5,
			// a frame 100 to 300 from the picture's left edge covers picture columns 200 to 600.
			Rect r = new Rect(Math.round((mCropRect.left - mImageRect.left) / mScale),
					Math.round((mCropRect.top - mImageRect.top) / mScale),
					Math.round((mCropRect.right - mImageRect.left) / mScale),
					Math.round((mCropRect.bottom - mImageRect.top) / mScale));
			// Rounding can push an edge one pixel past the picture. Clipping keeps the source rect
			// inside the bitmap.
			r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			return r;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBitmap == null) {
				return;
			}
			canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);
			// Four bands dim the picture around the frame. The top and bottom bands span the full
			// width; the left and right bands cover only the frame's height, so no area is dimmed
			// twice.
			canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, mDimPaint);
			canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, mDimPaint);
			canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mDimPaint);
			canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, mDimPaint);
			canvas.drawRect(mCropRect, mFramePaint);
			// The circle marks the corner that onTouchEvent tests for SIZE mode.
			canvas.drawCircle(mCropRect.right, mCropRect.bottom, mHandle / 3, mFramePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The corner test comes first, so a touch near the corner but inside the frame
				// sizes the frame rather than moving it.
				if (Math.abs(x - mCropRect.right) < mHandle && Math.abs(y - mCropRect.bottom) < mHandle) {
					mMode = SIZE;
				} else if (mCropRect.contains(x, y)) {
					mMode = MOVE;
				} else {
					mMode = NONE;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mMode == MOVE) {
					// Each step is clamped to the room left before the picture's edges. The frame
					// slides up to an edge and stops there.
					float dx = Math.max(mImageRect.left - mCropRect.left,
							Math.min(x - mLastX, mImageRect.right - mCropRect.right));
					float dy = Math.max(mImageRect.top - mCropRect.top,
							Math.min(y - mLastY, mImageRect.bottom - mCropRect.bottom));
					mCropRect.offset(dx, dy);
				} else if (mMode == SIZE) {
					resizeTo(x, y);
				}
				invalidate();
				break;
			default:
				// Up, cancel and any other action end the gesture.
				mMode = NONE;
				break;
			}
			// The last point is stored on every event, including ACTION_DOWN, so the first move is
			// measured from where the finger landed.
			mLastX = x;
			mLastY = y;
			// Returning true keeps the rest of the gesture coming to this view.
			return true;
		}

		/** moves the lower right corner towards (x, y), keeping the aspect, at least a handle big */
		private void resizeTo(float x, float y) {
			// Width is at least mHandle and at most the room to the picture's right edge; height
			// is limited the same way by the bottom edge.
			float w = Math.min(Math.max(x - mCropRect.left, mHandle), mImageRect.right - mCropRect.left);
			float h = Math.min(Math.max(y - mCropRect.top, mHandle), mImageRect.bottom - mCropRect.top);
			if (mAspectX > 0 && mAspectY > 0) {
				// the smaller of the two sizes that fit
				if (w * mAspectY > h * mAspectX) {
					// Only the larger side shrinks, so both stay within the limits just set. For
					// example, w = 300 and h = 200 at 1:1 give w = 200.
					w = h * mAspectX / mAspectY;
				} else {
					h = w * mAspectY / mAspectX;
				}
			}
			mCropRect.right = mCropRect.left + w;
			mCropRect.bottom = mCropRect.top + h;
		}
	}
}
