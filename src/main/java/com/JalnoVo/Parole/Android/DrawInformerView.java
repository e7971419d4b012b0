/*
 * Reports through two callbacks when the view has been drawn, using a stage counter advanced by
 * onDraw and by runnables it posts: after the first draw it runs the drawn callback, and after a
 * later draw the all-done callback, each once.
 */
package com.JalnoVo.Parole.Android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Meldet ueber Callbacks, wann die View gezeichnet wurde.
 */
public class DrawInformerView extends View {
    /**
     * For stages 0 to 3, when the colorLoader setting is on, each draw fills the canvas with the
     * color at that stage's index.
     */
    private static int[] COLORS = new int[]{Color.RED, Color.CYAN, Color.BLUE, Color.MAGENTA};

    private Runnable allDoneRunnable;
    private Runnable drawnRunnable;
    private int stage;

    public DrawInformerView(Context context) {
        super(context);
    }

    public DrawInformerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawInformerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (stage < COLORS.length) {
            if (ParoleSettings.instance.colorLoader.getValue())
                canvas.drawColor(COLORS[stage]);
        }

        // beim ersten Zeichnen
        if (stage < 1) {
            // Stage trace: the first draw sets 1, its posted runnable sets 2, runs the drawn
            // callback and sets 3; the next draw at stage 3 sets 4 and posts a runnable that sets
            // 5, runs the all-done callback and sets 6, after which draws report nothing.
            stage = 1;
            invalidate();

            // beim naechsten Mal "komplett abgebildet" melden
            post(new Runnable() {
                @Override
                public void run() {
                    stage = 2;
                    invalidate();

                    if (drawnRunnable != null)
                        drawnRunnable.run();

                    // und noch einmal neu zeichnen
                    stage = 3;
                    invalidate();
                }
            });
        }
        // danach einmal onAllDone melden
        else if (stage == 3) {
            stage = 4;
            post(new Runnable() {
                @Override
                public void run() {
                    stage = 5;
                    invalidate();

                    if (allDoneRunnable != null)
                        allDoneRunnable.run();

                    // ab jetzt nichts mehr melden
                    stage = 6;
                }
            });

        }
    }

    /**
     * Both callbacks run on the UI thread from posted runnables; a callback left null is skipped.
     */
    public void setOnAllDone(Runnable runnable) {
        allDoneRunnable = runnable;
    }

    public void setOnDrawn(Runnable runnable) {
        drawnRunnable = runnable;
    }

}
