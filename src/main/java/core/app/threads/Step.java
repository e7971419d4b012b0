package core.app.threads;

/**
 * One step of work done in a chain: it runs and names the step after it (null ends the chain).
 */
public interface Step {
    Step next();
}
