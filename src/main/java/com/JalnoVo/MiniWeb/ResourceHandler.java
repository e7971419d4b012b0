package com.JalnoVo.MiniWeb;

import android.content.Context;

/**
 * Serves the app's raw resources: "raw/help.html" below the node's path is the resource
 * R.raw.help.
 */
public class ResourceHandler extends WebNode {
    public final Context context;

    public ResourceHandler(String path, Context context) {
        super(path);
        this.context = context;
    }

    private int rawId(String relative) {
        if (relative == null || !relative.startsWith("raw/")) return 0;
        String name = relative.substring(4);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) name = name.substring(0, dot);
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    @Override
    protected boolean isFile(String relativePath) {
        return rawId(relativePath) != 0;
    }

    /** A ".asp" file is sent as the HTML of its template page (see TemplatePageResources). */
    @Override
    protected Block open(String relativeUrlPath, ClientRequest request) {
        int id = rawId(relativeUrlPath);
        if (id == 0) return null;
        Block block = new Block.StreamBlock(context.getResources().openRawResource(id), -1);
        if (request == null || !relativeUrlPath.endsWith(".asp")) return block;
        try {
            return TemplatePageResources.open(this, block, relativeUrlPath, request);
        } catch (java.io.IOException ex) {
            return null;
        }
    }
}
