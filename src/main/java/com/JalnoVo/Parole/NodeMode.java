package com.JalnoVo.Parole;

/** How a node orders its children: as placed, sorted by its order, or by an index. */
public enum NodeMode {
	Manual, Sorted, Index
}
