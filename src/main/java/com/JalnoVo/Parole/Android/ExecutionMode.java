package com.JalnoVo.Parole.Android;

/**
 * Ways in which a task may be run.
 */
public enum ExecutionMode {
    UIBlocking,

    UINonBlocking,

    BackgroundBlocking,

    BackgroundNonBlocking,

    BackgroundLoop,

    BackgroundIdle,

    IdleBlocker,
}
