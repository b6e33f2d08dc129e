/*
 * Wraps a printer configuration carried as one string.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class PrinterConfiJsonString implements Serializable {
    public String printerConfig;
}
