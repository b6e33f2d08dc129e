/*
 * Holds only a name and, unlike most sibling classes, is not Serializable.
 */
package com.garsarel.Hibot_Canvas.Json;

public class PrinterMacJson {
    public  String name;
}
