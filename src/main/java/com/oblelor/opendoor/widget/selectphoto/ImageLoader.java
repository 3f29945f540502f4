/*
 * Keeps one shared loader whose fixed-size thread pool decodes images scaled to the target view.
 * Results are stored in an LruCache bounded by bytes and keyed by path, then posted to the main
 * thread. Arguments given to getInstance after the first call are ignored.
 */
package com.oblelor.opendoor.widget.selectphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 本地图片缩略图加载：在工作线程按控件大小解码，主线程显示，并用LruCache缓存
 */
public class ImageLoader {

	/**
	 * 任务的调度方式：先进先出，或后进先出（先加载最后滑到的图片）
	 */
	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader mInstance;

	private LruCache<String, Bitmap> mLruCache;
	private ExecutorService mThreadPool;
	private Handler mUIHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, Type type) {
		// 缓存取应用最大内存的1/8
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		// sizeOf counts each bitmap's bytes, so the cap of one eighth of the heap is a byte
		// budget.
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		BlockingQueue<Runnable> queue;
		if (type == Type.LIFO) {
			queue = new LinkedBlockingDeque<Runnable>() {
				@Override
				public boolean offer(Runnable runnable) {
					// When all core threads are busy, execute queues tasks through offer and
					// workers take from the head. Putting new tasks at the head therefore runs the
					// most recent request first.
					return offerFirst(runnable);
				}
			};
		} else {
			queue = new LinkedBlockingDeque<Runnable>();
		}
		mThreadPool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue);
	}

	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	/**
	 * 为imageView加载path的图片，控件被复用时只显示最后要求的那张
	 */
	public void loadImage(final String path, final ImageView imageView) {
		// Tagging first lets a later request on the same recycled view win: the posted result is
		// shown only if the tag still equals its path.
		imageView.setTag(path);
		Bitmap bitmap = mLruCache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(null);
		// A view that is not laid out yet has width 0, so a third of the screen width is used
		// instead.
		final int reqSize = imageView.getWidth() > 0 ? imageView.getWidth()
				: imageView.getResources().getDisplayMetrics().widthPixels / 3;
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = decodeSampledBitmap(path, reqSize);
				if (bm == null) {
					return;
				}
				mLruCache.put(path, bm);
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	/**
	 * 按需要的边长压缩解码
	 */
	private Bitmap decodeSampledBitmap(String path, int reqSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// Doubles while both halved sides stay at least reqSize; 4000x3000 with reqSize 360 ends
		// at 8, decoding about 500x375.
		while (options.outWidth / (inSampleSize * 2) >= reqSize && options.outHeight / (inSampleSize * 2) >= reqSize) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
