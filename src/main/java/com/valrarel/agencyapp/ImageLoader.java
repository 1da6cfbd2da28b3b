package com.valrarel.agencyapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images from URLs off the main thread, scaled down to about the size asked for, and keeps
 * them in memory so a URL is fetched once.
 */
public class ImageLoader {

	/** One cache for the app, shared by every screen's loader. */
	private static final Map<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();

	/** The cache lives in memory, so the context is not kept. */
	public ImageLoader(Context context) {
	}

	/**
	 * Shows the stub drawable until the image at url has loaded, then shows the image; a failed
	 * load leaves the stub.
	 */
	public void DisplayImage(String url, ImageView imageView, int stubResId, int requiredSize) {
		// Entries are only ever added to memoryCache, never removed, so a URL fetched once is
		// served from memory for the life of the process.
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(stubResId);
		// The view remembers the last URL asked of it, so a late load for an older URL is dropped.
		imageView.setTag(url);
		// Two calls for the same uncached URL each start a download; the later result replaces the
		// earlier in the cache.
		new LoadTask(url, imageView, requiredSize).execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView imageView;
		private final int requiredSize;

		LoadTask(String url, ImageView imageView, int requiredSize) {
			this.url = url;
			this.imageView = imageView;
			this.requiredSize = requiredSize;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				// The whole response is buffered, because decodeScaled reads the bytes twice: once
				// for bounds, once for pixels.
				InputStream is = new URL(url).openStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buff = new byte[4096];
				int len;
				while ((len = is.read(buff)) > 0) {
					out.write(buff, 0, len);
				}
				is.close();
				return decodeScaled(out.toByteArray(), requiredSize);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed fetch or undecodable data is not cached, so the next DisplayImage for that
			// URL tries again.
			if (bitmap == null) {
				return;
			}
			memoryCache.put(url, bitmap);
			// The view shows the bitmap only if its tag is still this URL. A recycled view asked
			// for another image keeps that one.
			if (url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Halves the image while both sides stay at least requiredSize.
	 */
	static Bitmap decodeScaled(byte[] data, int requiredSize) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Reads only width and height, without allocating pixels. Data that cannot be decoded
		// leaves the bounds unset, the loop skips, and scale stays 1.
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int scale = 1;
		// Example: 1000x600 with requiredSize 200 gives scale 2, since 500x300 still fits but
		// 250x150 would not. The decode is then 500x300.
		while (bounds.outWidth / (scale * 2) >= requiredSize && bounds.outHeight / (scale * 2) >= requiredSize) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
