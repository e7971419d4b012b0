package app.hydrate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file opened as a source of bytes at a position, for reading (or writing, when asked).
 */
public class FileSource extends PositionedSource {

    public final File file;

    public FileSource(File file, boolean writable) throws IOException {
        super(file, !writable);
        this.file = file;
    }

    /**
     * With mustExist a missing file is an error also when writing (a writable file is made
     * otherwise).
     */
    public FileSource(File file, boolean writable, boolean mustExist) throws IOException {
        super(checked(file, mustExist), !writable);
        this.file = file;
    }

    private static File checked(File file, boolean mustExist) throws FileNotFoundException {
        if (mustExist && (file == null || !file.isFile()))
            throw new FileNotFoundException(String.valueOf(file));
        return file;
    }

    /** Opens the file at path for reading. */
    public static FileSource open(String path) throws IOException {
        return new FileSource(new File(path), false);
    }
}
