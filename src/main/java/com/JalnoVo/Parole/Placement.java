package com.JalnoVo.Parole;

/** Where a new node goes among its siblings: by its parent's order, or at the end. */
public enum Placement {
	Auto, Hinten
}
