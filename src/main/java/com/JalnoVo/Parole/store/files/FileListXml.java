package com.JalnoVo.Parole.store.files;

import app.dto.Dto;

import java.io.File;
import java.io.IOException;

/**
 * The registered vault files as an XML list file: one entry a file with its path, owner and
 * availability.
 */
public class FileListXml {
    public static class Entry extends Dto {
        public final StringField path = new StringField("path", null);
        public final StringField owner = new StringField("owner", null);
        public final BooleanField available = new BooleanField("available", true);
    }

    public static class Document extends Dto {
        public final ListField<Entry> entries = new ListField<>("files", new Factory<Entry>() {
            @Override
            public Entry create() {
                return new Entry();
            }
        });

        /** True once load has read the file. */
        public boolean loaded = false;

        public void load(File file) {
            restored = false;
            readXml(file);
            loaded = restored;
        }

        public void save(File file) throws IOException {
            writeXml(file);
        }
    }
}
