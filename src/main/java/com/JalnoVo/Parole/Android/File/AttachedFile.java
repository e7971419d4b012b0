package com.JalnoVo.Parole.Android.File;

import java.util.regex.Pattern;

/**
 * The web shop of an account: its page on the server and the page of the account itself (the
 * account token appended), and the pattern of the addresses that lead out of the shop, at which the
 * in-app browser closes.
 */
public class AttachedFile {
    public final String remoteUrl;
    public final String localUri;
    public final String cookies;

    public AttachedFile(String serverUrl, String accountToken) {
        remoteUrl = serverUrl + "Shop";
        localUri = serverUrl + "Shop?k=" + accountToken;
        cookies = "^(?!" + Pattern.quote(serverUrl) + ").*";
    }
}
