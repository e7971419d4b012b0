package com.JalnoVo.MiniWeb;

import android.content.Context;

/**
 * Serves the files of a folder on disk in place of the app's own resources.
 */
public class ResourceSource extends ResourceHandler {
    public final String rootPath;

    public ResourceSource(String path, String rootPath, Context context) {
        super(path, context);
        this.rootPath = rootPath;
    }

    @Override
    protected boolean isFile(String relativePath) {
        return isFileIn(relativePath, rootPath);
    }

    @Override
    protected Block open(String relativeUrlPath, ClientRequest request) {
        return openFile(relativeUrlPath, rootPath);
    }
}
