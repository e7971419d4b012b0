// Part of the sync server's stand-in (stubs/syncserver), not of the app: the copy of a vault that
// the stand-in hands a replica token's download is the one its client has. It sits in the app's
// package because it sets a list's round counters, which only that package reaches.
package com.JalnoVo.Parole;

public final class ClientSide {

    /** Turns the server's copy of list into its client's: the rounds each side took in trade places. */
    public static void take(VaultItem list) {
        long taken = list.revision;
        list.revision = (int) list.version;
        list.version = taken;
        list.markModified();
    }

    private ClientSide() {
    }
}
