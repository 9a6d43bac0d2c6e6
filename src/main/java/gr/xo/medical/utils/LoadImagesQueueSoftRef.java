package gr.xo.medical.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A LoadImagesQueue whose cache holds the images through SoftReferences, so memory pressure can
 * drop them.
 */
public class LoadImagesQueueSoftRef extends LoadImagesQueue {
	public interface ImageLoadedListener extends LoadImagesQueue.ImageLoadedListener {
	}

	private final HashMap<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();

	@Override
	protected Bitmap getCached(String url) {
		SoftReference<Bitmap> ref = mCache.get(url);
		return ref == null ? null : ref.get();
	}

	@Override
	protected void putCached(String url, Bitmap bitmap) {
		mCache.put(url, new SoftReference<Bitmap>(bitmap));
	}
}
