package util.func;

/**
 * A callback without arguments: a piece of work handed to a queue, or a notification.
 */
public interface AttachCallback extends Runnable {
}
