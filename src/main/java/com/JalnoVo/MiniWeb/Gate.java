package com.JalnoVo.MiniWeb;

/**
 * A thread passes an open gate at once and waits at a closed one until it is opened.
 */
class Gate {
    private boolean open;

    Gate(boolean open) {
        this.open = open;
    }

    synchronized void open() {
        open = true;
        notifyAll();
    }

    synchronized void close() {
        open = false;
    }

    synchronized void pass() {
        while (!open) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
