/*
 * No-op callback base that reports an ImageLoader's Bitmap or the IOException that stopped the
 * load.
 */
package com.telnetro.events;

import android.graphics.Bitmap;

import com.telnetro.loaders.ImageLoader;

import java.io.IOException;

public class ImageLoaderEvent {
	public void onImageLoaded(ImageLoader loader, Bitmap result) {}
	public void onImageLoadError(ImageLoader loader, IOException e) {}
}
