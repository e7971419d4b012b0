package com.JalnoVo.Parole.wear.link;

/**
 * Message paths between phone and watch, and the keys of the DataMap they carry.
 */
public final class WearPaths {
    public static final String PATH_UNLOCK = "/parole/unlock";
    public static final String PATH_SYNC = "/parole/sync";
    public static final String PATH_STORE = "/parole/store";
    public static final String PATH_PULL = "/parole/pull";

    public static final String KEY_DATA = "data";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_NAME = "name";
    public static final String KEY_PAYLOAD = "payload";

    private WearPaths() {
    }
}
