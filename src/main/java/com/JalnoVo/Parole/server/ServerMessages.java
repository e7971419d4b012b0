package com.JalnoVo.Parole.server;

import java.util.UUID;

import app.hydrate.AbstractHandler;
import app.hydrate.ObjectDomain;
import app.hydrate.Timestamp;
import app.index.Indexed;

import com.JalnoVo.Parole.Address;

/**
 * The messages of a session between a sync client and the sync server. Each request travels in an
 * Envelope with the tokens of the session; the server answers it with an Envelope holding its
 * reply.
 */
public class ServerMessages {

    /** What answers the requests on the server's side. */
    public interface Server {
        /**
         * The reply to request, sent under the server token serverToken by the client whose session
         * key is sessionKey; null for no reply.
         */
        Object answer(String serverToken, String sessionKey, Object request);
    }

    public static class Envelope extends AbstractHandler implements Indexed {
        /** The public text of the server token that the request is sent under. */
        String serverToken;
        /** The public text of the client's session token. */
        String sessionKey;
        Object content;
        boolean request;

        Envelope() {
        }

        public Envelope(UpgradeSource domain, Object content, boolean request) {
            if (domain.getServerToken() != null)
                serverToken = domain.getServerToken().part(0);
            if (domain.getSessionToken() != null)
                sessionKey = domain.getSessionToken().part(0);
            this.content = content;
            this.request = request;
        }

        public Object getContent() {
            return content;
        }

        /** On the server's side a request is answered; replies are only collected by the client. */
        @Override
        public void onEvent(ObjectDomain.ReplicationSession event) {
            if (!request || event.isReadOnly() || !(event.getDomain() instanceof UpgradeSource))
                return;
            UpgradeSource domain = (UpgradeSource) event.getDomain();
            if (domain.server == null)
                return;
            Object reply = domain.server.answer(serverToken, sessionKey, content);
            if (reply != null)
                event.write(new Envelope(domain, reply, false));
        }
    }

    /** Asks for the account of the session; the reply tells its device and what it stored. */
    public static class AccountInfo {
        public UUID deviceId;
        public String deviceName;
        public int records;
        public int files;

        public AccountInfo() {
        }
    }

    /** Asks for the product file when the server has one newer than since. */
    public static class ProductsRequest {
        Timestamp since;

        ProductsRequest() {
        }

        public ProductsRequest(Timestamp since) {
            this.since = since;
        }

        public Timestamp getSince() {
            return since;
        }
    }

    public static class ProductsResponse {
        byte[] data;

        ProductsResponse() {
        }

        /** data is the product file, null when the client's copy is current. */
        public ProductsResponse(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class LicenseRequest {
        public String serial;
        public String deviceId;

        public LicenseRequest() {
        }
    }

    /**
     * status 1: licensed, fileName and title name the licensed document; 2: not paid yet
     * (financeCode); 3 and 4: serial refused; 5: server error.
     */
    public static class LicenseResponse {
        public int status;
        public String financeCode;
        public String fileName;
        public String title;

        public LicenseResponse() {
        }
    }

    /** Registers a device with the session; the server answers with what it registered. */
    public static class DeviceRegistration {
        public UUID deviceId;
        public String name;

        public DeviceRegistration() {
        }
    }

    /** A page of records from one address to another; the server echoes it with status 0 once stored. */
    public static class RecordUpload {
        public String from;
        public String to;
        public String line;
        public int count;
        public String[] data;
        public int status = -1;

        RecordUpload() {
        }

        public RecordUpload(Address from, Address to, String line, int count, String[] data) {
            this.from = from == null ? null : from.toString();
            this.to = to == null ? null : to.toString();
            this.line = line;
            this.count = count;
            this.data = data;
        }
    }

    /** A file stored on the server under its name. */
    public static class FileUpload {
        public String name;
        public byte[] data;

        FileUpload() {
        }

        public FileUpload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }
}
