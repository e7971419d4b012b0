package com.JalnoVo.Parole;

/**
 * A node that holds a value of its own (a field, a token) rather than only children; the vault
 * counts changes of such nodes.
 */
public interface ValueNode {
}
