package com.JalnoVo.Android.Widget;

/**
 * A view that holds FadingEdge children and tells them how long their fade is.
 */
public interface Block {

    /**
     * @param position the edge of the fading child (its position attribute)
     * @return the full fade length in pixels
     */
    int fadeLength(int position);
}
