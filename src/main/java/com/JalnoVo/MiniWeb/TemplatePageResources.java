package com.JalnoVo.MiniWeb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A page made from a template resource (a ".asp" file of the resources): the page fills the
 * template's variables and sections in buildPage, then the template is sent as HTML. The page
 * for a file comes from the factory that the server names (WebServer.setResourceClass); a file
 * without a page is sent as its template with the request's parameters filled in.
 */
public abstract class TemplatePageResources {

    /** Makes the page for a template file (its name without folder and ".asp"), null for none. */
    public interface Factory {
        TemplatePageResources createPage(String name);
    }

    /** What a page is built for. */
    public static class PageContext {
        public final WebServer server;
        public final ClientRequest request;

        public PageContext(WebServer server, ClientRequest request) {
            this.server = server;
            this.request = request;
        }
    }

    protected PageContext pageContext;
    protected Template template;

    /** Fills the template of this page. */
    protected abstract void buildPage();

    /** Puts the values every page offers into a template: its query parameters by name. */
    protected void initTemplate(Template target) {
        QueryParameters query = pageContext.request.getQuery();
        for (String name : target.varNames()) {
            String value = query.get(name);
            if (value != null && !target.getVar(name).isLoop()) target.setVar(name, value);
        }
    }

    /** One more item of a template's section (a loop "<%[name%> ... <%]name%>"). */
    protected static Template addItem(Template parent, String section) {
        Template.Value value = parent.getVar(section);
        return value == null ? null : value.getTemplate();
    }

    /** The text of a file of a resource node, null when there is none. */
    protected static String readResource(WebNode node, String relativePath) throws IOException {
        Block block = node == null ? null : node.open(relativePath, null);
        return block == null ? null : readText(block);
    }

    /** The text of a block read to its end (UTF-8); the block is closed. */
    private static String readText(Block block) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = block.read(buffer, 0, buffer.length)) > 0) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            block.close();
        }
    }

    /** Renders this page from the template source for a request. */
    public String render(ClientRequest request, String source) {
        pageContext = new PageContext(request == null ? null : request.server, request);
        template = new Template(source);
        buildPage();
        return template.render();
    }

    /** The page that the server's factory makes for a template file, null when there is none. */
    static TemplatePageResources forFile(WebServer server, String relativePath) {
        String className = server == null ? null : server.getResourceClass();
        if (className == null) return null;
        String name = relativePath.substring(relativePath.lastIndexOf('/') + 1);
        if (name.endsWith(".asp")) name = name.substring(0, name.length() - 4);
        try {
            Object factory = Class.forName(className).getDeclaredConstructor().newInstance();
            return (factory instanceof Factory) ? ((Factory) factory).createPage(name) : null;
        } catch (ReflectiveOperationException | LinkageError ex) {
            return null;
        }
    }

    /** A ".asp" file of node as the HTML of its page, null when the file is missing. */
    static Block open(WebNode node, Block source, String relativePath, ClientRequest request) throws IOException {
        if (source == null) return null;
        String text = readText(source);
        TemplatePageResources page = forFile(request == null ? null : request.server, relativePath);
        if (page == null) page = new PlainPage();
        byte[] html = page.render(request, text).getBytes(StandardCharsets.UTF_8);
        return new Block.StreamBlock(new ByteArrayInputStream(html), html.length) {
            @Override
            public String getMimeType() {
                return "text/html; charset=utf-8";
            }
        };
    }

    /** A template file without a page of its own. */
    private static class PlainPage extends TemplatePageResources {
        @Override
        protected void buildPage() {
            if (pageContext.request != null) initTemplate(template);
        }
    }
}
