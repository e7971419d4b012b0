package app.hydrate;

/**
 * The header that a token writes before the data it codes: the key of the token that made it and
 * the header bytes.
 */
public class TokenHeader {

    public final int tokenKey;
    public final byte[] bytes;

    public TokenHeader(int tokenKey, byte[] bytes) {
        this.tokenKey = tokenKey;
        this.bytes = bytes;
    }
}
