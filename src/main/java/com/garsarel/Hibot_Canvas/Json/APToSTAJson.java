/*
 * Pairs an integer command type with a CommandParams payload; a plain mutable holder with no
 * behavior.
 */
package com.garsarel.Hibot_Canvas.Json;

public class APToSTAJson {
    public int commandType;
    public CommandParams commandParams;
}
