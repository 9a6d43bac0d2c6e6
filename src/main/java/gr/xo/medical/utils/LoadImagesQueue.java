package gr.xo.medical.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class LoadImagesQueue {
	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap);
	}

	private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns the cached image of url, or null after starting its download; the listener gets the
	 * downloaded image on the main thread. The flag is accepted but not used (callers pass false).
	 */
	public Bitmap loadImage(boolean flag, final String url, final ImageLoadedListener listener)
			throws MalformedURLException {
		Bitmap cached = getCached(url);
		if (cached != null)
			return cached;

		final URL imageUrl = new URL(url);
		new Thread() {
			public void run() {
				try {
					InputStream is = imageUrl.openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					if (bitmap == null)
						return;
					// The cache is only touched on the main thread.
					mHandler.post(new Runnable() {
						public void run() {
							putCached(url, bitmap);
							listener.imageLoaded(bitmap);
						}
					});
				}
				catch (IOException e) {
				}
			}
		}.start();
		return null;
	}

	protected Bitmap getCached(String url) {
		return mCache.get(url);
	}

	protected void putCached(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
