package com.JalnoVo.Parole.wear.link;

import com.JalnoVo.Parole.wear.helper.MessageSink;
import com.JalnoVo.Parole.wear.helper.WatchListenerService;

/**
 * The app's watch listener service: subclasses register their message handlers once per process.
 */
public class WearServiceBase extends WatchListenerService {
    @Override
    protected void setup() {
        registerHandlers();
    }

    protected void registerHandlers() {
    }

    public static void register(MessageSink handler) {
        registerSink(handler);
    }
}
