package com.JalnoVo.MiniWeb;

/**
 * Keeps request paths inside the folder they are resolved in.
 */
final class PathGuard {
    private PathGuard() {
    }

    static final class Checker {
        private Checker() {
        }

        /** Throws for a path with a ".." segment, e.g. "a/../../x". */
        static void validate(String relative) {
            for (String segment : relative.split("/")) {
                if (segment.equals("..")) throw new HttpException("Path leaves its folder: " + relative);
            }
        }
    }
}
