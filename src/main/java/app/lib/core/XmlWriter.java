package app.lib.core;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * Writes an XML file element by element. With ASCII encoding characters outside ASCII are written
 * as character references; bytes go in as Base64 text.
 */
public class XmlWriter {

    public enum Encoding { ASCII, UTF16 }

    private final OutputStream out;
    private final XmlSerializer xml;
    private final ArrayDeque<String> open = new ArrayDeque<>();

    public XmlWriter(String path, Encoding encoding) throws IOException {
        out = new FileOutputStream(path);
        xml = Xml.newSerializer();
        String charset = encoding == Encoding.ASCII ? "US-ASCII" : "UTF-16";
        xml.setOutput(out, charset);
        xml.startDocument(charset, null);
    }

    public void startElement(String tag) throws IOException {
        xml.startTag(null, tag);
        open.push(tag);
    }

    /** Closes the element opened last. */
    public void endElement() throws IOException {
        xml.endTag(null, open.pop());
    }

    /** An attribute of the element just opened; a null value is left out. */
    public void writeAttribute(String name, String value) throws IOException {
        if (value != null) xml.attribute(null, name, value);
    }

    public void writeText(String text) throws IOException {
        if (text != null) xml.text(text);
    }

    public void writeBytes(byte[] data) throws IOException {
        if (data != null) xml.text(Base64.encodeToString(data, Base64.NO_WRAP));
    }

    /** Closes the elements still open, ends the document and closes the file. */
    public void close() throws IOException {
        try {
            while (!open.isEmpty()) endElement();
            xml.endDocument();
            xml.flush();
        } finally {
            out.close();
        }
    }
}
