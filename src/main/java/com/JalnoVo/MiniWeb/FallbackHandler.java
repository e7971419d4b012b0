package com.JalnoVo.MiniWeb;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Serves the file that the resolved node opens, with the block's MIME type or the one its
 * extension maps to; a folder named without its '/' is redirected to it.
 */
public class FallbackHandler implements RequestTarget {
    @Override
    public void serve(ClientRequest request, LayoutState state) throws IOException, URISyntaxException {
        Block block = state.root.open(state.path, request);
        if (block == null) {
            if (!state.path.endsWith("/") && state.root.isFile(state.path + "/")) {
                RedirectException re = new RedirectException();
                re.statusCode = 301;
                re.location = state.url.resolve(state.url.getRawPath() + "/");
                throw re;
            }
            throw new HttpException("Not found: " + state.url.getPath());
        }
        try {
            HttpResponse response = request.response;
            String mime = block.getMimeType();
            response.setContentType(mime != null ? mime : state.resolver.getMimeType(state.fileName));
            long length = block.getLength();
            // unknown length: buffer the body to count it
            if (length < 0) response.setChunked(true);
            else response.setContentLength(length);
            response.writeStream(block);
        } finally {
            block.close();
        }
    }
}
