/*
 * Serializable user profile with public fields: ids, login name and password string, contact
 * details, avatar data, default printer id and an error code.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class UserJson implements Serializable{
    public int age;   //岁
    public String sex;
    public int defaultPrinterId;   //默认打印机ID
    public int index;
    public String headIconPath;
    public boolean isActive;
    public String email;
    public int id;
    public String password;
    public String userName;
    public String nickName;
    public int headIndex;

    public int errorCode;
    public String mobile;
}
