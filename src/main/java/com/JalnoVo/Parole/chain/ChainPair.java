package com.JalnoVo.Parole.chain;

import com.JalnoVo.Parole.ChainNode;

import common.base.hydrate.Relation;

/**
 * The two secrets that link a chain key with its parent: forward opens the parent from the child,
 * backward the child from the parent.
 */
public class ChainPair implements Relation {

    private final byte[] forward;
    private final byte[] backward;

    public ChainPair(byte[] forward, byte[] backward) {
        this.forward = forward;
        this.backward = backward;
    }

    /** The pair that links a key with payload to up; null when either is missing. */
    public static ChainPair of(byte[] payload, ChainNode up) {
        if (payload == null || up == null || up.getPayload() == null) return null;
        return new ChainPair(payload, up.getPayload());
    }

    public byte[] getForward() {
        return forward;
    }

    public byte[] getBackward() {
        return backward;
    }
}
