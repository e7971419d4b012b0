package com.JalnoVo.Parole.Android.Hilfe;

import android.util.Log;

import com.JalnoVo.MiniWeb.QueryParameters;
import com.JalnoVo.MiniWeb.ResourceHandler;
import com.JalnoVo.MiniWeb.Template;
import com.JalnoVo.MiniWeb.TemplatePageResources;
import com.JalnoVo.MiniWeb.WebNode;
import com.JalnoVo.MiniWeb.WebServer;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class QuickInfoPage extends TemplatePageResources {

	static QuickInfoLoader quickInfos = new QuickInfoLoader();
	static boolean loaded = false;

	/**
	 * Rebuilds the whole cache; callers hold the lock on quickInfos, so loaded and its contents
	 * change together.
	 */
	private static void loadAll(ResourceHandler res) throws IOException, SAXException {
		quickInfos.clear();
		quickInfos.addUrl("quickinfo.xml");

		// Parsing may queue further resource names through the loader, so this drains a work list
		// that can grow while it runs.
		for (;;) {
			String resName = quickInfos.nextUrl();
			if (resName == null)
				break;
			String content = readResource(res, "raw/" + resName);
			if (content == null) {
				Log.w("QuickInfoPage", "no url " + resName);
				// A missing resource is logged and skipped so the other files still load.
				continue;
			}
			try {
				quickInfos.parse(content);
			} catch (ParserConfigurationException e) {
				Log.e("QuickInfoPage", "load", e);
			} catch (SAXException e) {
				Log.e("QuickInfoPage", "load " + resName, e);
			}
		}
		// Set even if some files were skipped or failed to parse, so loadFromApp never retries.
		loaded = true;
	}

	/**
	 * Fills one item of the page's "Status" section with the quick info of block b (or the raw
	 * parameter i); the "Infothek" section is shown when a block was asked for.
	 */
	@Override
	protected void buildPage() {
		initTemplate(template);
		loadFromApp(pageContext.server);
		Template status = addItem(template, "Status");
		QueryParameters request = pageContext.request.getQuery();
		String blockKey = request.get("b");
		QuickInfoLoader.Block block = null;
		if (blockKey != null) {
			addItem(template, "Infothek");
			synchronized (quickInfos) {
				block = quickInfos.getBlock(blockKey);
			}
		}
		// A known block key renders its template; otherwise the raw i or b parameter is shown,
		// escaped, so request text never reaches the page as markup.
		if (block != null) {
			// found a matching info snippet
			Template quickInfo = new Template(block.text);
			initTemplate(quickInfo);
			status.setVar("quickinfo", quickInfo.render());
		}
		else {
			String info = request.get("i");
			if (info != null)
				status.setVar("quickinfo", escapeHtml(info));
			else if (blockKey != null)
				status.setVar("quickinfo", escapeHtml(blockKey));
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
		synchronized (quickInfos) {
			return loaded;
		}
	}

	/**
	 * Always reloads, even when already loaded; a null folder is ignored.
	 */
	public static void loadFromResources(ResourceHandler res) throws IOException, SAXException {
		if (res == null)
			return;
		synchronized (quickInfos) {
			loadAll(res);
		}
	}

	public static void loadFromApp(WebServer server) {
		if (server == null)
			return;
		synchronized (quickInfos) {
			// Loads at most once per process; later calls return without touching the cache.
			if (loaded)
				return;
			WebNode node = server.getConfig().getRoot().findByPath("/res");
			// Without a resource folder at /res nothing is loaded and loaded stays false.
			if (!(node instanceof ResourceHandler))
				return;
			ResourceHandler res = (ResourceHandler) node;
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
