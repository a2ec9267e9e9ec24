package com.example.ekai.pilot.include;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class MediaHelper {
	/**
	 * The frame of the video file at uri nearest to timeUs (microseconds), or null when none can
	 * be read.
	 */
	public static Bitmap GetThumbnailFromVideo(Uri uri, long timeUs) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the uri's path is used, so the uri must name a local file.
			retriever.setDataSource(uri.getPath());
			return retriever.getFrameAtTime(timeUs);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Always released. A failing release is only logged, so the frame or null is still
				// returned.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
