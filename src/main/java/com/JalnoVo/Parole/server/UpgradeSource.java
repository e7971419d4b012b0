package com.JalnoVo.Parole.server;

import java.io.IOException;

import app.hydrate.ObjectDomain;
import core.app.hydrate.HostContext;
import core.app.hydrate.RegistryBuilder;
import core.app.hydrate.TypeRegistry;

import com.JalnoVo.Parole.crypto.CipherHalf;

/**
 * The domain of one session with the sync server: the client writes its requests into it, each in
 * an Envelope, and reads the server's replies from it; the server answers them through its own
 * domain with a ServerMessages.Server set. It holds no records of its own.
 */
public class UpgradeSource extends ObjectDomain {

    private static final TypeRegistry registry;

    static {
        RegistryBuilder builder = new RegistryBuilder();
        builder.typeId = 567495;
        builder.register(ServerMessages.Envelope.class, 1);
        builder.register(ServerMessages.AccountInfo.class, 2);
        builder.register(ServerMessages.ProductsRequest.class, 3);
        builder.register(ServerMessages.ProductsResponse.class, 4);
        builder.register(ServerMessages.LicenseRequest.class, 5);
        builder.register(ServerMessages.LicenseResponse.class, 6);
        builder.register(ServerMessages.DeviceRegistration.class, 7);
        builder.register(ServerMessages.RecordUpload.class, 8);
        builder.register(ServerMessages.FileUpload.class, 9);
        registry = new TypeRegistry(builder);
    }

    private CipherHalf serverToken;
    private CipherHalf sessionToken;
    /** What answers the requests that reach this domain; set on the server's side only. */
    public ServerMessages.Server server;

    public UpgradeSource(HostContext store) throws IOException {
        super(store);
    }

    @Override
    protected TypeRegistry createHydrators(RegistryBuilder builder) {
        return registry;
    }

    public CipherHalf getServerToken() {
        return serverToken;
    }

    public void setServerToken(CipherHalf serverToken) {
        this.serverToken = serverToken;
    }

    public CipherHalf getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(CipherHalf sessionToken) {
        this.sessionToken = sessionToken;
    }
}
