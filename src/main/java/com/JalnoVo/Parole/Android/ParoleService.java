/*
 * Serves numbered requests by building a new handler in handlerFor; each handler makes its input
 * in createData and turns it into a reply in handle. Most handlers read or change shared state
 * through BaumHandler.instance or TrustHandler; one reads TaskManager. The read handlers wrap one
 * value in a state object. The load and clear handlers return null. The sync handler alone also
 * calls SyncSettings, to run a sync now and to apply a schedule built from its reply.
 */
package com.JalnoVo.Parole.Android;

import app.dto.Dto;
import app.dto.DtoService;
import app.threads.TaskManager;
import com.JalnoVo.Parole.Android.Sync.SyncSettings;
import com.JalnoVo.Parole.Android.Trust.TrustHandler;
import com.JalnoVo.Parole.Plugin.Trust.BackgroundState;
import com.JalnoVo.Parole.Plugin.Trust.ErrorState;
import com.JalnoVo.Parole.Plugin.Trust.ForceStopState;
import com.JalnoVo.Parole.Plugin.Trust.RecordingState;
import com.JalnoVo.Parole.Plugin.Trust.SyncStatus;
import com.JalnoVo.Parole.Plugin.Trust.SyncingState;
import com.JalnoVo.Parole.Plugin.Trust.ValidState;

public class ParoleService extends DtoService {

    /**
     * Reports TaskManager.hasErrors() in the hasBackground field of the reply; the input Dto is
     * not read.
     */
    private class CheckBooleanTask extends RequestHandler<Dto, BackgroundState> {

        @Override
        protected Dto createData() {
            return new Dto();
        }

        @Override
        protected BackgroundState handle(Dto data) {
            BackgroundState backgroundState = new BackgroundState();
            backgroundState.hasBackground.set(TaskManager.hasErrors());
            return backgroundState;
        }
    }

    /**
     * Passes the whole ErrorState input to TrustHandler.clearError and returns null as its reply.
     */
    private class ClearTrustTask extends RequestHandler<ErrorState, Dto> {

        @Override
        protected ErrorState createData() {
            return new ErrorState();
        }

        @Override
        protected Dto handle(ErrorState data) {
            TrustHandler.clearError(data);
            return null;
        }
    }

    /**
     * Hands the recording value from the input to TrustHandler.loadRecording; the reply is null.
     */
    private class LoadTrustTask extends RequestHandler<RecordingState, Dto> {

        @Override
        protected RecordingState createData() {
            return new RecordingState();
        }

        @Override
        protected Dto handle(RecordingState data) {
            TrustHandler.loadRecording(data.recording.get());
            return null;
        }
    }

    /**
     * Answers with BaumHandler's isInSync result in the syncing field; the input is not read.
     */
    private class ReadBooleanTask extends RequestHandler<Dto, SyncingState> {

        @Override
        protected Dto createData() {
            return new Dto();
        }

        @Override
        protected SyncingState handle(Dto data) {
            SyncingState syncingState = new SyncingState();
            syncingState.syncing.set(BaumHandler.instance.isInSync());
            return syncingState;
        }
    }

    /**
     * The reply carries the value from BaumHandler's getDocumentSize; the input Dto is not read.
     */
    private class ReadLongTask extends RequestHandler<Dto, ValidState> {

        @Override
        protected Dto createData() {
            return new Dto();
        }

        @Override
        protected ValidState handle(Dto data) {
            ValidState validState = new ValidState();
            // The "valid" field carries the time (elapsed realtime) the unlock ends, not a flag.
            validState.valid.set(BaumHandler.instance.getDocumentSize());
            return validState;
        }
    }

    /**
     * Calls detachWatch on the shared BaumHandler and replies with an empty Dto rather than null.
     */
    private class ResetTask extends RequestHandler<Dto, Dto> {

        @Override
        protected Dto createData() {
            return new Dto();
        }

        @Override
        protected Dto handle(Dto data) {
            BaumHandler.instance.detachWatch();
            return new Dto();
        }
    }

    /**
     * Start or stop a sync operation.
     */
    private class SyncTrustTask extends RequestHandler<ForceStopState, SyncStatus> {
        @Override
        protected ForceStopState createData() {
            return new ForceStopState();
        }

        @Override
        protected SyncStatus handle(ForceStopState data) {
            SyncStatus syncStatus = new SyncStatus();
            // While BaumHandler reports it is in use, the request is dropped: the empty status
            // comes back and neither a sync nor SyncSettings is touched.
            if (BaumHandler.instance.isInUse()) {
                return syncStatus;
            }
            // stop wins over force: with stop set, force is never read and the syncing field of
            // the reply is left unset.
            if (data.stop.get()) {
                BaumHandler.instance.getSyncHandle(false);
            }
            else {
                // The one force flag is passed for both boolean arguments of startSync, so they
                // are always equal.
                boolean forceRefresh = data.force.get();
                boolean ok = BaumHandler.instance.startSync(
                        getContext(), forceRefresh, forceRefresh);
                syncStatus.syncing.set(ok);
            }

            // Reached after both the stop and the start branch, so a sync run and a schedule
            // update follow either one; the schedule is given the status built above.
            SyncSettings.INSTANCE.syncNow(getContext());
            SyncSettings.INSTANCE.applySchedule(syncStatus);
            return syncStatus;
        }
    }

    /**
     * Maps a request code to its handler; unknown codes give null.
     */
    @Override
    protected RequestHandler<?, ?> handlerFor (int code) {
        // A new handler is made on every call, so no handler object is shared between requests.
        switch (code) {
            case 0x0100:
                return new SyncTrustTask();
            case 0x0101:
                return new CheckBooleanTask();
            case 0x0102:
                return new ReadBooleanTask();
            case 0x0103:
                return new ReadLongTask();
            case 0x0104:
                return new ResetTask();
            case 0x0110:
                return new LoadTrustTask();
            case 0x0111:
                return new ClearTrustTask();

        }
        return null;
    }
}
