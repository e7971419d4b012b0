package app.hydrate;

/**
 * Something that names the token with which its data is coded.
 */
public interface TokenProvider {
    Token getToken();
}
