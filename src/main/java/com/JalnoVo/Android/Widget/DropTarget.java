package com.JalnoVo.Android.Widget;

/**
 * A list row that can be dragged onto another row: it makes the helper that keeps its offset
 * while dragged, and answers whether (tryOut) and where a drop onto an item goes.
 */
public interface DropTarget extends MoveModeView {

	MenuItem2 createDragHelper();

	boolean dropOnto( boolean tryOut, Object onto, boolean inside );
}
