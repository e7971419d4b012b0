package lib.core.data;

import java.io.IOException;

/**
 * A vault file is held open by another user of the file and cannot be opened now.
 */
public class FileInUseException extends IOException {
	public FileInUseException(String path) {
		super(path);
	}
}
