package app.base.hydrate;

import app.threads.TaskManager;

import core.app.hydrate.HostContext;

import java.io.IOException;

/**
 * A store in an older file format that can write its records into a store of the current format.
 */
public interface UpgradableSource {

    /** Writes every record into target, reporting to progress. */
    void upgrade(HostContext target, TaskManager.Span progress) throws IOException;

    /** Puts the old file back after a failed upgrade that replaced it. */
    void rollback();
}
