/*
 * Serializable update descriptor: bin version, index, upgrade URL, description, force flag and
 * release-notes path.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class SystemJson implements Serializable{
    public String binVersion;
    public int index;
    public String upgradeURL;
    public String remark;   //更新内容描述
    public boolean force;    //强制更新
    public String releaseNotesFilePath;  //最新发布日志

}
