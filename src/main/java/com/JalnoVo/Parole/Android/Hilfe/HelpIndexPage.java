/*
 * Template page that lists the available help. For each quick info activity it shows the statuses
 * and help URLs, and marks activities with no matching manifest class. It then adds manifest
 * classes that have no quick info entry. Quick infos live in the static quickInfos and are loaded
 * at most once per process from the "/res" resource handler, starting with quickinfo.xml and
 * continuing through every URL that quickInfos.nextUrl yields. buildPage also copies the A and S
 * query parameters into the template.
 */
package com.JalnoVo.Parole.Android.Hilfe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import util.core.StringUtils;

import com.JalnoVo.MiniWeb.QueryParameters;
import com.JalnoVo.MiniWeb.ResourceHandler;
import com.JalnoVo.MiniWeb.Template;
import com.JalnoVo.MiniWeb.TemplatePageResources;
import com.JalnoVo.MiniWeb.WebNode;
import com.JalnoVo.MiniWeb.WebServer;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Stellt dar, welche Hilfe verfügbar ist
 */
public class HelpIndexPage extends TemplatePageResources
{
	/**
	 * Context of the "/res" resource folder, or null when that node is not a ResourceHandler.
	 */
	private Context getResourceContext()
	{
		WebNode res = pageContext.server.getConfig().getRoot().findByPath("/res");
		if (!(res instanceof ResourceHandler))
			return null;
		return ((ResourceHandler) res).context;
	}

	/**
	 * isOwnClass is true when the class itself is declared in the manifest, not only reached as a
	 * superclass. inManifest is set by buildPage when a quick info activity carries this simple
	 * name.
	 */
	private class ActivityEntry
	{
		public final Class<?>	activityClass;
		public boolean			isOwnClass;
		public boolean			inManifest;

		public ActivityEntry(Class<?> activityClass,boolean isOwnClass)
		{
			super();
			this.activityClass = activityClass;
			this.isOwnClass = isOwnClass;
		}
	}

	/**
	 * Keyed by simple name, so two classes with the same simple name replace each other's entry.
	 */
	private HashMap<String,ActivityEntry>	activityMap	= new HashMap<String,ActivityEntry>();

	/**
	 * Returns without registering when there is no resource context or the own package cannot be
	 * found.
	 */
	private void registerActivities()
	{
		Context context = getResourceContext();
		if (context == null)
			return;

		PackageManager pm = context.getPackageManager();
		PackageInfo pa;
		try
		{
			pa = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
			return;
		}
		for (int i = 0; i < pa.activities.length; i++)
		{
			try
			{
				boolean primary = true;
				Class aClass = Class.forName(pa.activities[i].name);
				// register the declared activity and all its superclasses
				while (aClass != null && aClass != Object.class)
				{
					ActivityEntry existing = activityMap.get(aClass.getSimpleName());
					// A class reached again keeps its entry and only ORs in the flag, so a
					// declared class stays marked as own even when it was first registered as
					// another activity's superclass.
					if (existing != null && existing.activityClass == aClass)
						existing.isOwnClass |= primary;
					else
						activityMap.put(aClass.getSimpleName(),new ActivityEntry(aClass,primary));
					primary = false;
					aClass = aClass.getSuperclass();
				}
			}
			catch (ClassNotFoundException ignored2)
			{

			}
		}
	}

	@Override
	protected void buildPage()
	{
		initTemplate(template);
		QueryParameters p = pageContext.request.getQuery();
		// A and S are the values that the ActivityHelp index menu item appends to the URL.
		template.setVar("BezugA",p.get("A"));
		template.setVar("BezugS",p.get("S"));

		registerActivities();

		loadQuickInfos(pageContext.server);
		for (QuickInfoLoader.ActivityStatuses activity : quickInfos.getActivities())
		{
			Template activityNode = addItem(template,"Activity");
			activityNode.setVar("ActivityName",activity.name);
			// An activity with no registered class of that simple name gets an ActivityMissing
			// item.
			ActivityEntry entry = activityMap.get(activity.name);
			if (entry == null)
				addItem(activityNode,"ActivityMissing");
			else
				entry.inManifest = true;

			for (QuickInfoLoader.Status status : activity.getStatuses())
			{
				Template statusNode = addItem(activityNode,"Status");
				String displayStatusName = status.name;
				// An empty status name is shown as "<Default>".
				if (StringUtils.isEmpty(displayStatusName))
					displayStatusName = "<Default>";
				statusNode.setVar("StatusName",displayStatusName);
				// Statuses without help get no HelpPage item.
				if (StringUtils.isEmpty(status.help))
					continue;
				addItem(statusNode,"HelpPage").setVar("HelpUrl",status.help);
			}
		}

		// Adds only declared classes that no quick info activity matched, each with an
		// ActivityNoHelp item.
		for (ActivityEntry entry : activityMap.values())
		{
			if (!entry.isOwnClass || entry.inManifest)
				continue;
			Template activityNode = addItem(template,"Activity");
			activityNode.setVar("ActivityName",entry.activityClass.getSimpleName());
			addItem(activityNode,"ActivityNoHelp");
		}
	}

	/**
	 * Shared by every page instance; loadQuickInfos guards it with its own monitor.
	 */
	static QuickInfoLoader	quickInfos	= new QuickInfoLoader();
	/**
	 * Becomes true only after the whole URL loop in loadQuickInfo finishes.
	 */
	static boolean			loaded		= false;

	private static void loadQuickInfo(ResourceHandler res) throws IOException, SAXException
	{
		quickInfos.clear();
		quickInfos.addUrl("quickinfo.xml");
		// Reads URLs from nextUrl until it returns null. Missing content and parser configuration
		// errors are logged and skipped, while IOException and SAXException end the load and leave
		// loaded false.
		while (true)
		{
			String url = quickInfos.nextUrl();
			if (url == null)
				break;
			String content = readResource(res, "raw/" + url);
			if (content == null)
			{
				Log.w("HelpIndexPage","no url " + url);
				continue;
			}
			try
			{
				quickInfos.parse(content);
			}
			catch (ParserConfigurationException ex)
			{
				Log.e("HelpIndexPage","load",ex);
			}
		}
		loaded = true;
	}

	/**
	 * Lädt alle bekannten Quickinfos
	 */
	public static void loadQuickInfos(WebServer webServer)
	{
		if (webServer == null)
			return;
		// Checking loaded inside the lock lets only one caller load. A null server, a missing
		// "/res" handler or a failed load leaves loaded false, so a later call tries again.
		synchronized (quickInfos)
		{
			if (loaded)
				return;
			WebNode res = webServer.getConfig().getRoot().findByPath("/res");
			if (!(res instanceof ResourceHandler))
				return;

			try
			{
				loadQuickInfo((ResourceHandler) res);
			}
			catch (IOException ex)
			{
				Log.e("HelpIndexPage","load",ex);
			}
			catch (SAXException ex)
			{
				Log.e("HelpIndexPage","load",ex);
			}
		}
	}
}
