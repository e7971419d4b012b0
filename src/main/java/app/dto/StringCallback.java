package app.dto;

/**
 * Interface for String callback.
 */
public interface StringCallback {
	/**
	 * Receives the result string.
	 */
	public void onResult(String result);
}
