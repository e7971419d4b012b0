/*
 * Enumerates six content modes; their ordinals follow the declaration order.
 */
package com.JalnoVo.Parole.Android;

public enum ContentMode {
   AUTO,
   NONE,
   TEXT,
   PROPERTIES,
   A38,
   BAUM
}
