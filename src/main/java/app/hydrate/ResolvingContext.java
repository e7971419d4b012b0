package app.hydrate;

/**
 * A read context that finds or creates the instances behind references by UUID.
 */
public interface ResolvingContext extends Context3 {

    void resolve(ObjectDomain domain, int level, Context2 lookup);

    boolean create(ObjectDomain domain, int level, Context2 lookup);
}
