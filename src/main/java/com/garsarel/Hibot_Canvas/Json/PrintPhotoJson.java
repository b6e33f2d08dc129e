/*
 * Serializable photo print job: image, thumbnail and printable file paths, image settings, model
 * sizes, block counts and base height. invert is a boxed Boolean, so it can be null and must be
 * checked before unboxing.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class PrintPhotoJson implements Serializable {
    public String imagePath;   //图片路径
    public int errorCode;
    public String printFilePath;  //可打印模型路径
    public String imageThumbPath;  //图片缩略图路径
    public int userId;

    public String imageType;

    public float blur;
    public Boolean invert;

    public float modelX;   //模型实际长度/宽度/高度
    public float modelY;
    public float modelZ;

    public int version;
    public float width;     //图片方块数量
    public float height;

    public float baseHeight;  //底座


    public String name;
    public int index;
    public String submitTime;

}
