/*
 * Serializable model summary nested in QueryPrinterJson: name, model id and icon path.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class modelDataJson implements Serializable {
    public String name;
    public int modelId;
    public String iconPath;
}
