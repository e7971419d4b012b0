package com.JalnoVo.Parole.Android.Hilfe;

import android.util.Log;

import com.JalnoVo.MiniWeb.ResourceFolder;
import com.JalnoVo.MiniWeb.Template;
import com.JalnoVo.MiniWeb.TemplatePageResources;
import com.JalnoVo.MiniWeb.UrlHelper;
import com.JalnoVo.MiniWeb.WebNode;
import com.JalnoVo.MiniWeb.WebRequest;
import com.JalnoVo.MiniWeb.WebServer;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class QuickInfoPage extends TemplatePageResources {

	static QuickInfoLoader cache = new QuickInfoLoader();
	static boolean loaded = false;

	/**
	 * Rebuilds the whole cache; callers hold the lock on cache, so loaded and the cache contents
	 * change together.
	 */
	private static void loadAll(ResourceFolder res) throws IOException, SAXException {
		cache.clear();
		cache.addUrl("quickinfo.xml");

		// Parsing may queue further resource names through the loader, so this drains a work list
		// that can grow while it runs.
		for (;;) {
			String resName = cache.nextUrl();
			if (resName == null)
				break;
			String url = UrlHelper.getUrl(res.getChild("raw/" + resName));
			if (url == null) {
				Log.w("QuickInfoPage", "no url " + resName);
				// A missing resource is logged and skipped so the other files still load.
				continue;
			}
			try {
				cache.parse2(url);
			} catch (ParserConfigurationException e) {
				Log.e("QuickInfoPage", "load", e);
			}
		}
		// Set even if some files were skipped or failed to parse, so loadFromApp never retries.
		loaded = true;
	}

	@Override
	protected void prepare() {
		addBlock(BLOCK_STATUS);
		WebRequest request = context.connection.getRequest();
		String blockKey = request.getParameter("b");
		QuickInfoLoader.Block block = null;
		if (blockKey != null) {
			addBlock(context.BLOCK_INFOTHEK);
			block = cache.findBlock(blockKey);
		}
		// A known block key renders its template; otherwise the raw i or b parameter is shown,
		// escaped, so request text never reaches the page as markup.
		if (block != null) {
			// found a matching info snippet
			Template quickInfo = new Template(block.text);
			addTemplate(quickInfo);
			BLOCK_STATUS.set("quickinfo", quickInfo.render());
		}
		else {
			String info = request.getParameter("i");
			if (info != null)
				BLOCK_STATUS.set("quickinfo", escapeHtml(info));
			else if (blockKey != null)
				BLOCK_STATUS.set("quickinfo", escapeHtml(blockKey));
		}
	}

	/**
	 * Escapes the five HTML-special characters; for example a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Tells whether quickinfo.xml has been loaded.
	 * 
	 * @return true once loaded
	 */
	public static boolean isLoaded() {
		synchronized (cache) {
			return loaded;
		}
	}

	/**
	 * Always reloads, even when already loaded; a null folder is ignored.
	 */
	public static void loadFromResources(ResourceFolder res) throws IOException, SAXException {
		if (res == null)
			return;
		synchronized (cache) {
			loadAll(res);
		}
	}

	public static void loadFromApp(WebServer server) {
		if (server == null)
			return;
		synchronized (cache) {
			// Loads at most once per process; later calls return without touching the cache.
			if (loaded)
				return;
			WebNode node = server.getConfig().getRootNode().findNode("/res");
			// Without a resource folder at /res nothing is loaded and loaded stays false.
			if (!(node instanceof ResourceFolder))
				return;
			ResourceFolder res = (ResourceFolder) node;
			try {
				loadAll(res);
			} catch (IOException e) {
				Log.e("QuickInfoPage", "load", e);
			} catch (SAXException e) {
				Log.e("QuickInfoPage", "load", e);
			}
		}
	}

}
