/*
 * Index and password carried inside APToSTAJson, with no validation here.
 */
package com.garsarel.Hibot_Canvas.Json;

public class CommandParams {
    public int index;
    public String password;
}
