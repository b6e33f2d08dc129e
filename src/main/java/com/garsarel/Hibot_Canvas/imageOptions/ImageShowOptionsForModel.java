/*
 * Builds the display settings a Universal Image Loader request uses for model icons: one
 * placeholder drawable covers loading, empty URI and failure, and loaded images are cached in
 * memory and on disk, then faded in.
 */
package com.garsarel.Hibot_Canvas.imageOptions;

import android.graphics.Bitmap;

import com.garsarel.Hibot_Canvas.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ImageShowOptionsForModel
{
	public static DisplayImageOptions getListOptions()
	{
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.model_icon_bg)
		.showImageForEmptyUri(R.drawable.model_icon_bg)
		.showImageOnFail(R.drawable.model_icon_bg)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(200))
		.cacheOnDisk(true)
		.build();
	}
}
