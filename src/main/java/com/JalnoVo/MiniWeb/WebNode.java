/*
 * Base for virtual server nodes mounted at a relative path. It maps a request path onto a path
 * inside the node and fills a LayoutState with the file name, path, root and target it finds.
 * Subclasses supply isFile, open and getFallback. Because the base isFile always returns false,
 * the index-file search in resolve is reached only in subclasses that override it. isFileIn and
 * openFile check and open files under a given root directory.
 */
package com.JalnoVo.MiniWeb;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Superklasse für Virutelle Server Knoten.
 */
public abstract class WebNode {

    /**
     * Relativer Pfad, "" für ganzen Baum darunter
     */
    public final String path; // "blubb/bla"

    public boolean hasFallback;
    private IndexList indexFiles = new IndexList();

    protected WebNode(String targetPath) {
        if (targetPath == null) throw new NullPointerException();
        // Backslashes are turned into '/' before StringUtil.trim sees the path, so both separators
        // are treated alike.
        path = StringUtil.trim(targetPath.replace('\\', '/'), '/');
        hasFallback = false;
    }

    /**
     * Returns null when the context path lies outside this node. For path "docs": "/docs/a/b.html"
     * gives "a/b.html", "/docs/" gives "/", "/docs" gives "", and "/docsx" gives null. For an
     * empty node path, "/" comes back as "/".
     */
    private String relativePath(String contextPath) {
        if (contextPath == null) return null;
        if (StringUtil.areEqual(contextPath, "/") && StringUtil.isEmpty(path)) return contextPath;
        String temp1 = contextPath.substring(1);

        if (!temp1.startsWith(path)) return null;
        if (!path.isEmpty() && temp1.length() > path.length() && temp1.charAt(path.length()) != '/') return null;

        String temp2 = temp1.substring(path.length());
        if (StringUtil.isEmpty(temp2) || StringUtil.areEqual(temp2, "/")) return temp2;
        return StringUtil.trimStart(temp2, '/');
    }

    protected boolean isFileIn(String relative, String rootPath) {
        if (StringUtil.isNullOrEmpty(relative) || StringUtil.isNullOrEmpty(rootPath)) return false;
        // A name without a trailing slash must be an existing regular file. With a trailing slash
        // it must be a directory, and a lone "/" tests rootPath itself.
        if (!relative.endsWith("/")) {
            PathGuard.Checker.validate(relative);
            File f = new File(rootPath, relative);
            return f.exists() && !f.isDirectory();
        }
        if (relative.length() > 1) {
            relative = StringUtil.trimEnd(relative, '/');
            PathGuard.Checker.validate(relative);
        } else relative = "";
        File f = new File(rootPath, relative);
        return f.exists() && f.isDirectory();
    }

    public List<String> getIndexFiles() {
        return indexFiles;
    }

    protected Block openFile(String relative, String rootPath) {
        if (StringUtil.isNullOrEmpty(relative) || StringUtil.isNullOrEmpty(rootPath)) return null;
        if (relative.endsWith("/")) return null;

        PathGuard.Checker.validate(relative);
        File f = new File(rootPath, relative);
        // Any failure while building the FileBlock is swallowed and reported as null, the same as
        // a missing file.
        if (f.exists() && !f.isDirectory()) try {
            return new Block.FileBlock(f);
        } catch (Exception t) {
        }
        return null;
    }

    /**
     * A path outside the node gives null here, which the base isFile answers with false.
     */
    public boolean hasFile(String contextPath) {
        return isFile(relativePath(contextPath));
    }

    /**
     * Für die Übergebene Resolver-Struktur wird die interne Auflösung gemacht.
     *
     * @return nie null
     */
    protected LayoutState resolve(final LayoutState resolver) {
        String relativeUrlPath = relativePath(resolver.url.getPath());
        // Returns the resolver untouched when the URL lies outside this node.
        if (relativeUrlPath == null) return resolver;
        resolver.path = relativeUrlPath;
        resolver.root = this;

        if (relativeUrlPath.isEmpty()) relativeUrlPath = "/";
        // For "a/b.html", only "b.html" becomes fileName and is looked up, while resolver.path
        // keeps "a/b.html".
        if (!relativeUrlPath.endsWith("/")) { // vermutlich eine Datei
            int i = relativeUrlPath.lastIndexOf('/');
            if (i >= 0) relativeUrlPath = relativeUrlPath.substring(i + 1);
            resolver.fileName = relativeUrlPath;
            resolver.target = resolver.resolver.lookup(resolver.fileName);
            return resolver;
        }

        if (isFile(relativeUrlPath))
        {
            // The root "/" is emptied so index names join as "index.html" rather than
            // "/index.html". The first index file that isFile accepts wins, in list order.
            if (StringUtil.areEqual(relativeUrlPath, "/")) relativeUrlPath = "";
            for (String s : getIndexFiles()) {
                if (isFile(relativeUrlPath + s)) {
                    resolver.fileName = s;
                    resolver.path = relativeUrlPath + s;

                    resolver.target = resolver.resolver.lookup(resolver.fileName);
                    break;
                }
            }
            // The fallback is taken only when no index file has set fileName.
            if (resolver.fileName == null && hasFallback) resolver.target = getFallback();
            return resolver;
        }
        return resolver;
    }

    protected Block open(String relativeUrlPath, ClientRequest request) {
        return null;
    }

    RequestTarget getFallback() {
        return null;
    }

    protected boolean isFile(String relativePath) {
        return false;
    }

    /**
     * getIndexFiles hands out this live list, so entries added by callers change the search order
     * in resolve directly. AbstractList routes add(E) to add(size(), E), so every insertion passes
     * validateEntry.
     */
    private class IndexList extends AbstractList<String> {
        private ArrayList<String> files = new ArrayList<>();

        /**
         * Rejects null or empty names, duplicates and names containing backslashes by throwing, so
         * it never returns false.
         */
        private boolean validateEntry(String entry) {
            if (StringUtil.isNullOrEmpty(entry)) throw new UnsupportedOperationException();
            if (files.contains(entry)) throw new UnsupportedOperationException();
            if (entry.indexOf('\\') >= 0) throw new UnsupportedOperationException();

            return true;
        }

        @Override
        public Iterator<String> iterator() {
            return files.iterator();
        }

        @Override
        public int size() {
            return files.size();
        }

        @Override
        public String get(int location) {
            return files.get(location);
        }

        @Override
        public void add(int location, String object) {
            if (validateEntry(object)) files.add(location, object);
        }
    }
}
