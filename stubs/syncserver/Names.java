package syncserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import app.hydrate.StringCodecs;
import util.core.FileNames;

import com.JalnoVo.Parole.MessageHandler;

/**
 * What the sync server's stand-in keeps of one vault's names: each value the vault stores
 * (NameQuery), under the query that names it, given back for the same query; and the addresses
 * bound to the vault (RegisterRequest), each once the token that the server mails to it comes
 * back. The mail is a file in the server's folder mail/, named by the address, holding the token.
 */
class Names implements MessageHandler.NameKeeper {
    private final File folder;
    private final HashMap<String, StringCodecs<String>> kept = new HashMap<>();
    /** The addresses asked for, by the token mailed to each. */
    private final HashMap<String, String> asked = new HashMap<>();
    private final HashSet<String> bound = new HashSet<>();

    Names(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean answer(MessageHandler.NameQuery query) {
        if (!StringCodecs.isEmpty(query.value))
            kept.put(query.query, query.value);
        else
            query.value = kept.get(query.query);
        return query.value != null;
    }

    @Override
    public boolean answer(MessageHandler.RegisterRequest request) {
        if (!request.enabled) {
            request.status = (byte) (bound.remove(request.name) ? 1 : 0);
        } else if (request.force) {
            request.name = asked.remove(request.name);
            request.status = (byte) (request.name != null && bound.add(request.name) ? 1 : 0);
        } else {
            String token = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE, 36);
            try {
                File mail = new File(folder, "mail/" + FileNames.sanitize(request.name) + ".txt");
                mail.getParentFile().mkdirs();
                Files.write(mail.toPath(), token.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                return false;
            }
            asked.put(token, request.name);
            request.status = 1;
        }
        return true;
    }
}
