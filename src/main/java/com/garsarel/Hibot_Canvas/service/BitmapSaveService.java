/*
 * Contract for writing a bitmap to storage and returning where it went.
 */
package com.garsarel.Hibot_Canvas.service;

import android.graphics.Bitmap;

public interface BitmapSaveService
{
    String save(Bitmap bitmap);
}
