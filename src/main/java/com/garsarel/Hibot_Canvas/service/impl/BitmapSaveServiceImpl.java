/*
 * Writes a bitmap as a PNG into a fixed folder on external storage and returns its absolute path,
 * or null when writing fails. The file name is either a caller-supplied share name or a timestamp
 * with one-second resolution.
 */
package com.garsarel.Hibot_Canvas.service.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.garsarel.Hibot_Canvas.service.BitmapSaveService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapSaveServiceImpl implements BitmapSaveService {

    /**
     * Resolved once when the class loads, so every instance writes into the same folder.
     */
    private static final String FilePathDir = Environment.getExternalStorageDirectory() + "/lbkj/Canvas/";
    String ShareName;
    Context context;

    public BitmapSaveServiceImpl(Context context)
    {
        this.context = context;
    }

    public BitmapSaveServiceImpl(Context context, String ShareName)
    {
        this.context = context;
        this.ShareName = ShareName;
    }

    @Override
    public String save(Bitmap bitmap)
    {
        File dir = new File(FilePathDir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        File f;
        // Without a share name each save gets a timestamp name, so two saves within the same
        // second produce the same name.
        if (ShareName == null)
        {
            f = new File(FilePathDir + getBitmapName());
        }
        else
        {

            f = new File(FilePathDir + ShareName + ".png");
        }
        String CanvasPath = f.getAbsolutePath();
        // An existing file of the same name is removed first, so a repeated share name or
        // timestamp overwrites the earlier image.
        if (f.exists())
        {
            f.delete();
        }
        // The stream is closed whether the save succeeds or fails.
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument 90 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
        } catch (FileNotFoundException e) {
        	CanvasPath = null;
            e.printStackTrace();
        } catch (IOException e) {
        	CanvasPath = null;
            e.printStackTrace();
        }
        return CanvasPath;
    }

    private String getBitmapName()
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curdate = new Date(System.currentTimeMillis());
        String timestamp = simpleDateFormat.format(curdate);
        return "image_" + timestamp + ".png";
    }
}
