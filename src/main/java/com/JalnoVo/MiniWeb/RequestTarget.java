package com.JalnoVo.MiniWeb;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Answers a request once its node has resolved it (LayoutState).
 */
public interface RequestTarget {
    void serve(ClientRequest request, LayoutState state) throws IOException, URISyntaxException;
}
