package com.JalnoVo.Parole.Android.Hilfe;

import com.JalnoVo.MiniWeb.TemplatePageResources;

/**
 * Makes the help's template pages for the local web server: "helpindex.asp" is the index of the
 * help (HelpIndexPage), "quickinfo*.asp" the body of a quick info (QuickInfoPage).
 */
public class HelpPage implements TemplatePageResources.Factory
{
	@Override
	public TemplatePageResources createPage(String name)
	{
		if (name == null)
			return null;
		if (name.equals("helpindex"))
			return new HelpIndexPage();
		if (name.startsWith("quickinfo"))
			return new QuickInfoPage();
		return null;
	}
}
