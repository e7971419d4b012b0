/*
 * Provides a do-nothing base for StreamHandler: it accepts nothing, creates no stream, and ignores
 * events and disposal.
 */
package app.hydrate;

public abstract class AbstractHandler implements StreamHandler {

  protected AbstractHandler() {
  }

  protected AbstractHandler(Context3 context) {
  }

  /**
   * Returns no stream, which matches accepts rejecting every request.
   */
  @Override
  public BaseStream create(ObjectDomain refs, int blockSize, Context2 ctx) {
    return null;
  }

  @Override
  public boolean accepts(ObjectDomain refs, int blockSize, Context2 ctx) {
    return false;
  }

  @Override
  public void onEvent(ObjectDomain.ReplicationSession event) {
  }

  @Override
  public void dispose(ObjectDomain refs) {
  }
}
