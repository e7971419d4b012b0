/*
 * Keeps a list of WebNode routes sorted longest path first and finds the route for a request path
 * by matching whole path segments as a prefix. Every add re-sorts the list, so findByPath always
 * sees longer, more specific routes before shorter ones.
 */
package com.JalnoVo.MiniWeb;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RouteList extends AbstractList<WebNode> {
    private static Comparator<WebNode> LENGTH_DESC = new Comparator<WebNode>() {
        @Override
        public int compare(WebNode o1, WebNode o2) {
            int l1 = o1.path.length();
            int l2 = o2.path.length();
            if (l1 > l2) return -1;
            else if (l1 < l2) return 1;
            return 0;
        }
    };
    private ArrayList<WebNode> entries = new ArrayList<>();

    private void sortByLength() {
        Collections.sort(entries, LENGTH_DESC);
    }

    /**
     * Delegates to add. Overriding add(E) matters here because AbstractList's default would throw
     * UnsupportedOperationException.
     */
    public boolean register(WebNode entry) {
        return add(entry);
    }

    @Override
    public int size() {
        return entries.size();
    }

    /**
     * Drops the first character, which is expected to be '/'. For "/", the shortest route is
     * returned only if its path is empty. With routes "ab/x" and "ab", the path "/ab/x/y" resolves
     * to "ab/x".
     */
    public WebNode findByPath(String path) {
        if (StringUtil.isNullOrEmpty(path)) return null;
        if (entries.size() < 1) return null;

        String test = path.substring(1);
        if (test.length() < 1) {
            WebNode res = entries.get(entries.size() - 1);
            if (res.path.length() >= 1) return null;
            return res;
        }

        for (WebNode e : entries) {
            // A route matches whole path segments, so route "ab" matches "ab/x" but not "abc/x".
            // The first hit in longest-first order wins.
            if (test.startsWith(e.path) && (e.path.isEmpty() || test.length() == e.path.length() || test.charAt(e.path.length()) == '/')) return e;
        }
        return null;
    }

    @Override
    public WebNode get(int location) {
        return entries.get(location);
    }

    @Override
    public boolean add(WebNode entry) {
        if (entry == null) throw new NullPointerException();
        // Rejects both the same node added twice and a second node with an equal path, by throwing
        // UnsupportedOperationException.
        if (entries.contains(entry)) throw new UnsupportedOperationException();
        for (WebNode e : entries) if (StringUtil.areEqual(e.path, entry.path)) throw new UnsupportedOperationException();

        entries.add(entry);
        sortByLength();
        return true;
    }
}
