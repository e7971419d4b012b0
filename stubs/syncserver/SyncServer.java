// Stand-in for the app's sync and account server, which is the product's own server and cannot be
// had here. It serves on a free loopback port what the app's client asks of it, and no more: server
// tokens (p), the session channel (tube/) with the ServerMessages, the vaults it keeps (l, r, d, s, c
// and the vault exchanges that app.lib.net.Endpoints posts; a vault published here arrives as a copy
// of its file on c, behind its ticket's line; a new vault on c is kept only when its ticket, or the
// import options that its put carries, pays for it, and the vault answers it without an error),
// uploaded files (d) and the products file
// built from the PNG icons in its folder products/. It hands a vault's mail import the mail of that
// id among those kept here (storeMail), and signs with its own key the public key of a vault's
// identity registration (KeyRequest) whose holder proves it, and answers a CredentialQuery with the
// vault's credential of that id or bound address (none when it knows none). It names the tokens that a vault books
// (ProfileRecord) and keeps them with what was sent, for their use and end. Its licence check always refuses.
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import app.common.hydrate.MemoryStorage;
import app.hydrate.CipherException;
import app.hydrate.BlockFileStore;
import app.hydrate.EmptyByteSource;
import util.core.FileNames;

import com.JalnoVo.Parole.ClientSide;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MessageHandler;
import com.JalnoVo.Parole.ParoleMessage;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.crypto.CipherHalf;
import com.JalnoVo.Parole.server.ServerMessages;
import com.JalnoVo.Parole.server.UpgradeSource;
import com.JalnoVo.Parole.shop.ProductCatalog;
import com.JalnoVo.Parole.shop.ProductEntry;
import com.JalnoVo.Parole.shop.ProductReader;

public class SyncServer implements ServerMessages.Server, MessageHandler.MailSource, MessageHandler.KeySigner, MessageHandler.CredentialSource {

    /** The status of a licence reply whose serial is refused. */
    public static final int LICENSE_REFUSED = 3;
    /** The ticket number of the app's offer (PublishFlow's, the server screen's put): the only one that pays. */
    private static final int OFFER = 32769;

    private static class Token {
        final String text;
        final long expiry;

        Token(String text, long expiry) {
            this.text = text;
            this.expiry = expiry;
        }
    }

    /** A token named here, or a name asked for: its vault and type, until when and how often it may be used. */
    private static class Booked {
        final UUID vault;
        final int type;
        final long until;
        int uses;
        final UUID noteId;
        final boolean named;

        /** A name that vault asked for; it stays with it. */
        Booked(UUID vault) {
            this.vault = vault;
            this.type = 2;
            this.until = Long.MAX_VALUE;
            this.uses = Integer.MAX_VALUE;
            this.noteId = null;
            this.named = true;
        }

        /** code is "validityMillis/count/flags" as the vault booked it. */
        Booked(UUID vault, MessageHandler.ProfileRecord record) {
            String[] parts = record.code == null ? new String[0] : record.code.split("/");
            this.vault = vault;
            this.type = record.type;
            this.until = parts.length > 0 ? Long.parseLong(parts[0]) : 0;
            this.uses = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            this.noteId = record.noteId;
            this.named = false;
        }

        /** Takes one use; false when none is left or the token has expired. */
        boolean use() {
            if (uses < 1 || until < System.currentTimeMillis())
                return false;
            uses--;
            return true;
        }
    }

    /** What the server keeps of one client, by the session key of its envelopes. */
    private static class Account {
        UUID deviceId;
        String deviceName;
        final ArrayList<ServerMessages.RecordUpload> records = new ArrayList<>();
        int files;
    }

    private final File folder;
    private final HttpServer http;
    /** How long a server token lives, in seconds. */
    public int tokenSeconds = 3600;
    private final HashMap<UUID, Token> tokens = new HashMap<>();
    /** The tokens that vaults booked here, by the names made for them. */
    private final HashMap<String, Booked> booked = new HashMap<>();
    private final HashMap<String, Account> accounts = new HashMap<>();
    private final HashMap<UUID, ParoleMessage> vaults = new HashMap<>();
    private final HashMap<UUID, String> titles = new HashMap<>();
    /** The mails that went through the server, by the id of their page. */
    private final HashMap<String, MessageHandler.MailImport> mails = new HashMap<>();
    /** The server's own key pair, which signs the keys registered here; made on first use. */
    private CipherHalf key;
    /** The token of the session channel being answered. */
    private Token current;
    /** Whether the account token that the request being answered used (a put's ticket) was booked here; null for none. */
    private Boolean ticket;

    private SyncServer(File folder) throws IOException {
        this.folder = folder;
        new File(folder, "files").mkdirs();
        new File(folder, "vaults").mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/sync/", this::handle);
    }

    /** Starts a server that keeps its files in folder; the app reaches it at getAddress(). */
    public static SyncServer start(File folder) throws IOException {
        SyncServer server = new SyncServer(folder);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        synchronized (this) {
            for (ParoleMessage vault : vaults.values()) {
                try {
                    vault.unloadAll();
                } catch (IOException e) {
                    // the file stays as last flushed
                }
            }
            vaults.clear();
        }
    }

    /** The server's address, the value for the app's sync server setting. */
    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/sync/";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/sync/".length());
            String query = exchange.getRequestURI().getQuery();
            boolean post = "POST".equals(exchange.getRequestMethod());
            byte[] body = read(exchange.getRequestBody());
            if (post && path.isEmpty() && query != null && query.startsWith("vault=")) {
                UUID id = FileNames.parse(query.substring("vault=".length()));
                ParoleMessage vault = id == null ? null : openVault(id, false);
                reply(exchange, vault == null ? null : exchange(vault, body), "application/octet-stream");
            } else if (!post && path.equals("p")) {
                reply(exchange, issueToken().getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (!post && path.equals("l")) {
                reply(exchange, listVaults().getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (!post && path.startsWith("r")) {
                reply(exchange, describeVault(path.substring(1)), "text/plain");
            } else if (!post && path.startsWith("d")) {
                reply(exchange, download(path.substring(1)), "application/octet-stream");
            } else if (post && path.startsWith("tube/s")) {
                reply(exchange, answerSession(FileNames.parse(path.substring(6)), body), "application/octet-stream");
            } else if (post && (path.startsWith("s") || path.startsWith("c"))) {
                UUID id = FileNames.parse(path.substring(1));
                boolean put = id != null && path.startsWith("c") && !vaultFile(id).exists();
                int line = put ? ticketEnd(body) : -1;
                if (line >= 0) {
                    // a vault published here: its ticket's line, then its file, which is the server's copy
                    if (!paid(id, line > 0 ? new String(body, 0, line, StandardCharsets.UTF_8) : null)) {
                        exchange.sendResponseHeaders(403, -1);
                        return;
                    }
                    Files.write(vaultFile(id).toPath(), Arrays.copyOfRange(body, line + 1, body.length));
                    reply(exchange, (id + "\n").getBytes(StandardCharsets.UTF_8), "text/plain");
                    return;
                }
                ParoleMessage vault = id == null ? null : openVault(id, path.startsWith("c"));
                if (vault != null && query != null && query.startsWith("n="))
                    titles.put(id, java.net.URLDecoder.decode(query.substring(2), "UTF-8"));
                ticket = null;
                byte[] answer = vault == null ? null : exchange(vault, body);
                if (put && (ticket != Boolean.TRUE || failed(answer))) {
                    // a put that its options (the ticket it carries) do not pay for, or that carries
                    // none: nothing is kept, and it is refused; one that the vault answered with an
                    // error keeps nothing either, and gets that answer
                    vaults.remove(id);
                    vault.unloadAll();
                    vaultFile(id).delete();
                    titles.remove(id);
                    if (ticket != Boolean.TRUE) {
                        exchange.sendResponseHeaders(403, -1);
                        return;
                    }
                }
                reply(exchange, answer, "application/octet-stream");
            } else {
                reply(exchange, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Whether data is a stored vault file: it starts with the block store's magic number. */
    private static boolean isVaultFile(byte[] data) {
        return data.length > 8 && ((data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF)) == 21308;
    }

    /** Whether a vault's answer is an error: its header's flags (after the salt) mark a redirect (2) or an unread request (0x80). */
    private static boolean failed(byte[] answer) {
        return answer != null && answer.length > 2 && (answer[2] & 0x82) != 0;
    }

    /** The end of the ticket's line ahead of a vault file (0 for a file without one), -1 when data holds no vault file. */
    private static int ticketEnd(byte[] data) {
        if (isVaultFile(data))
            return 0;
        for (int i = 0; i < Math.min(data.length, 256); i++)
            if (data[i] == '\n')
                return isVaultFile(Arrays.copyOfRange(data, i + 1, data.length)) ? i : -1;
        return -1;
    }

    /**
     * Whether the ticket's line pays for a new vault, as the account server answers: a ticket number
     * ("#" and the number) must be the app's own offer; a token ("=" and its text) must be one booked
     * here as an account token (type 3) with a use left, which it takes.
     */
    private boolean paid(UUID vault, String ticket) {
        if (ticket == null || !ticket.startsWith("=") && !ticket.startsWith("#"))
            return false;
        if (ticket.startsWith("#"))
            return ticket.equals("#" + OFFER);
        MessageHandler.ProfileRecord use = new MessageHandler.ProfileRecord();
        use.type = 3;
        use.status = 3;
        use.code = ticket.substring(1);
        return book(vault, use);
    }

    /** Sends data, or 404 when there is none. */
    private static void reply(HttpExchange exchange, byte[] data, String type) throws IOException {
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** A new server token "public key text:seconds"; its channel is the UUID named from that text. */
    private String issueToken() throws Exception {
        CipherHalf key = CipherHalf.create(1);
        Token token = new Token(key.part(0), System.currentTimeMillis() + 1000L * tokenSeconds);
        tokens.put(UUID.nameUUIDFromBytes(token.text.getBytes(StandardCharsets.UTF_8)), token);
        return token.text + ":" + tokenSeconds;
    }

    /** The reply of the session channel id, null when its token is unknown or expired. */
    private byte[] answerSession(UUID id, byte[] body) throws IOException {
        Token token = id == null ? null : tokens.get(id);
        if (token == null || token.expiry < System.currentTimeMillis())
            return null;
        MemoryStorage store = new MemoryStorage();
        store.setSource(new EmptyByteSource());
        UpgradeSource domain = new UpgradeSource(store);
        domain.server = this;
        current = token;
        try {
            return domain.process(body);
        } finally {
            current = null;
        }
    }

    @Override
    public Object answer(String serverToken, String sessionKey, Object request) {
        if (current == null || !current.text.equals(serverToken))
            return null;
        Account account = accounts.get(sessionKey);
        if (account == null)
            accounts.put(sessionKey, account = new Account());
        if (request instanceof ServerMessages.AccountInfo) {
            ServerMessages.AccountInfo info = new ServerMessages.AccountInfo();
            info.deviceId = account.deviceId;
            info.deviceName = account.deviceName;
            info.records = account.records.size();
            info.files = account.files;
            return info;
        }
        if (request instanceof ServerMessages.DeviceRegistration) {
            ServerMessages.DeviceRegistration registration = (ServerMessages.DeviceRegistration) request;
            account.deviceId = registration.deviceId;
            account.deviceName = registration.name;
            return registration;
        }
        if (request instanceof ServerMessages.RecordUpload) {
            ServerMessages.RecordUpload upload = (ServerMessages.RecordUpload) request;
            account.records.add(upload);
            upload.status = 0;
            return upload;
        }
        if (request instanceof ServerMessages.FileUpload) {
            ServerMessages.FileUpload upload = (ServerMessages.FileUpload) request;
            try {
                Files.write(new File(folder, "files/" + FileNames.sanitize(upload.name)).toPath(), upload.data);
                account.files++;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        if (request instanceof ServerMessages.LicenseRequest) {
            ServerMessages.LicenseResponse refused = new ServerMessages.LicenseResponse();
            refused.status = LICENSE_REFUSED;
            return refused;
        }
        if (request instanceof ServerMessages.ProductsRequest) {
            try {
                return new ServerMessages.ProductsResponse(products(((ServerMessages.ProductsRequest) request).getSince().getMillis()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** The products file built from products/*.png (sku = file name), null when none changed after since. */
    private byte[] products(long since) throws IOException {
        File[] icons = new File(folder, "products").listFiles((dir, name) -> name.endsWith(".png"));
        if (icons == null)
            icons = new File[0];
        long newest = new File(folder, "products").lastModified();
        for (File icon : icons)
            newest = Math.max(newest, icon.lastModified());
        if (since > 0 && newest <= since)
            return null;
        File file = File.createTempFile("products", ".bin", folder);
        file.delete();
        try {
            ProductReader reader = new ProductReader(BlockFileStore.openFile(file.getPath()));
            ProductCatalog catalog = ProductReader.read(reader);
            for (File icon : icons)
                catalog.add(new ProductEntry(icon.getName().substring(0, icon.getName().length() - 4),
                        Files.readAllBytes(icon.toPath())));
            reader.unloadAll();
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    /**
     * A token record of vault (types 1 replica, 2 mail, 3 account): creation (status 1) names a
     * new token and keeps it, its end (2) and use (3) are answered from the tokens kept here; a
     * use gives what the token was booked for (noteId). A mail name used that is no token (the
     * setup's token step) is kept for the first vault that asks; another one is offered names.
     */
    private boolean book(UUID vault, MessageHandler.ProfileRecord record) {
        if (record.type < 1 || record.type > 3)
            return false;
        if (record.status == 1) {
            record.name = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            booked.put(record.name, new Booked(vault, record));
            return true;
        }
        Booked token = record.code == null ? null : booked.get(record.code);
        if (record.status == 3 && record.type == 2 && record.code != null && (token == null || token.named)) {
            String asked = record.name != null ? record.name : record.code;
            Booked name = booked.get(asked);
            if (name != null && !name.vault.equals(vault)) {
                record.name = null;
                record.address = asked + "1\n" + asked + "2";
                return true;
            }
            if (name == null)
                booked.put(asked, new Booked(vault));
            record.name = asked;
            return true;
        }
        if (token == null || token.type != record.type)
            return false;
        if (record.status == 2)
            return booked.remove(record.code) != null;
        if (record.status != 3 || !token.use())
            return false;
        record.noteId = token.noteId;
        return true;
    }

    private File vaultFile(UUID id) {
        return new File(folder, "vaults/" + FileNames.format(id, false) + ".parole");
    }

    /** The vault id kept here; with create a new one is made when there is none. */
    private ParoleMessage openVault(UUID id, boolean create) throws IOException {
        ParoleMessage vault = vaults.get(id);
        if (vault != null || !create && !vaultFile(id).exists())
            return vault;
        vault = new ParoleMessage(BlockFileStore.openFile(vaultFile(id).getPath()));
        vault.recordBook = record -> {
            boolean use = record.type == 3 && record.status == 3;
            // a use without a token is a put's ticket number ("#" and the number, in its name)
            boolean answer = use && record.code == null ? paid(id, record.name) : book(id, record);
            if (use)
                ticket = answer;
            return answer;
        };
        vault.mailSource = this;
        vault.keySigner = this;
        vault.nameKeeper = new Names(folder);
        vault.credentialSource = this;
        vaults.put(id, vault);
        return vault;
    }

    /** The vault id as kept here (null for none), for a change made on the server's side as another device's sync makes it. */
    public synchronized com.JalnoVo.Parole.SyncVault getVault(UUID id) throws IOException {
        ParoleMessage vault = openVault(id, false);
        return vault == null ? null : ParoleMessage.entityFromMessage(vault);
    }

    /** Keeps a mail as one that went through the server; returns the id of its page (/Member/EMail.aspx?id=). */
    public synchronized String storeMail(String from, String to, String subject, String text) {
        return storeMail(from, to, subject, text, null);
    }

    /** The same for a mail with an HTML body (null for none). */
    public synchronized String storeMail(String from, String to, String subject, String text, String html) {
        MessageHandler.MailImport mail = new MessageHandler.MailImport(FileNames.format(UUID.randomUUID(), false));
        mail.from = from;
        mail.to = to;
        mail.subject = subject;
        mail.text = text;
        mail.html = html;
        mails.put(mail.id, mail);
        return mail.id;
    }

    /** Fills in the mail kept here under the request's id. */
    @Override
    public synchronized boolean find(MessageHandler.MailImport request) {
        MessageHandler.MailImport mail = mails.get(request.id);
        if (mail == null)
            return false;
        request.from = mail.from;
        request.to = mail.to;
        request.subject = mail.subject;
        request.text = mail.text;
        request.html = mail.html;
        return true;
    }

    /**
     * The credential of the vault that the query names, as kept here: the one of its id, or the one
     * that its name (an address) is bound to; null for one this server doesn't know.
     */
    @Override
    public synchronized Credential find(ParoleMessage vault, MessageHandler.CredentialQuery query) {
        SyncVault copy = ParoleMessage.entityFromMessage(vault);
        return FileNames.isNil(query.id) ? bound(copy.getRoot(), query.name) : copy.operations.findLocalCredential(query.id);
    }

    /** The credential at or below node whose bound addresses (tags) hold address, or null. */
    private static Credential bound(Knoten node, String address) {
        if (node instanceof Credential && ((Credential) node).getTags().stream().anyMatch(address::equalsIgnoreCase))
            return (Credential) node;
        for (Knoten child : node.getChildren()) {
            Credential found = bound(child, address);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The server's public key and its signature over the request's key, when the nonce's signature proves that key. */
    @Override
    public synchronized MessageHandler.KeyReply sign(MessageHandler.KeyRequest request) {
        try {
            CipherHalf client = CipherHalf.parse(request.publicKey);
            if (client == null || request.signature == null || !Arrays.equals(client.sign(request.signature), request.nonce))
                return null;
            if (key == null)
                key = CipherHalf.create(2);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key.getKey())));
            signature.update(request.publicKey);
            return new MessageHandler.KeyReply(key.getPublic(), signature.sign());
        } catch (GeneralSecurityException | CipherException e) {
            return null;
        }
    }

    /** The vault's answer to a replication request, written to its file at once. */
    private static byte[] exchange(ParoleMessage vault, byte[] request) throws IOException {
        byte[] reply = vault.process(request);
        vault.flush();
        return reply;
    }

    private String title(UUID id) {
        String title = titles.get(id);
        return title != null ? title : FileNames.format(id, false);
    }

    /** Lines "uuid;title", one for each vault kept here. */
    private String listVaults() {
        StringBuilder list = new StringBuilder();
        File[] files = new File(folder, "vaults").listFiles();
        for (File file : files == null ? new File[0] : files) {
            UUID id = FileNames.parse(file.getName().replace(".parole", ""));
            if (id != null)
                list.append(id).append(';').append(title(id)).append('\n');
        }
        return list.toString();
    }

    /** The line "file name;length;uuid;title" of the vault whose id is encoded, null for none. */
    private byte[] describeVault(String encoded) {
        UUID id;
        try {
            id = FileNames.uuidFromString(encoded);
        } catch (IllegalArgumentException e) {
            return null;
        }
        File file = vaultFile(id);
        if (!file.exists())
            return null;
        String line = file.getName() + ";" + file.length() + ";" + id + ";" + title(id) + "\n";
        return line.getBytes(StandardCharsets.UTF_8);
    }

    /** The copy of vault id as its client has it: the list that the syncs name holds the client's side of their rounds. */
    private byte[] clientCopy(UUID id) throws IOException {
        File copy = File.createTempFile("copy", ".parole", folder);
        Files.copy(vaultFile(id).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ParoleMessage vault = new ParoleMessage(BlockFileStore.openFile(copy.getPath()));
        try {
            ClientSide.take(ParoleMessage.entityFromMessage(vault).getCurrentList());
        } finally {
            vault.unloadAll();
        }
        byte[] bytes = Files.readAllBytes(copy.toPath());
        copy.delete();
        return bytes;
    }

    /** An uploaded file or a vault file, by its name; for a replica token booked here, its vault's copy (one use). */
    private byte[] download(String name) throws IOException {
        Booked token = booked.get(name);
        if (token != null && token.type == 1)
            return token.use() ? clientCopy(token.vault) : null;
        String safe = FileNames.sanitize(name);
        File file = new File(folder, "files/" + safe);
        if (!file.exists())
            file = new File(folder, "vaults/" + safe);
        if (!file.isFile())
            return null;
        return Files.readAllBytes(file.toPath());
    }
}
