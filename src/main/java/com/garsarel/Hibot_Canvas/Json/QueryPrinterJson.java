/*
 * Serializable printer query result: status, progress, error, material, long color, model ids,
 * version and online flag; the nested modelDataJson is itself Serializable, so the whole object
 * serializes.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class QueryPrinterJson implements Serializable {
    public long color;
    public String startDate;
    public int printProgress;
    public int index;
    public int modelType;
    public int printErrorCode;
    public int printStatus;

    public int modelRate;
    public String material;
    public int modelId;
    public String name;
    public String lastVersion;
    public modelDataJson modelData;
    public boolean online;

}
