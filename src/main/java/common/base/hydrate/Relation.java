package common.base.hydrate;

/**
 * What ties one kept object to another (e.g. the secret that links two keys of a chain).
 */
public interface Relation {
}
