package com.JalnoVo.Parole.Android.Hilfe;

import util.core.StringUtils;

public class InfoLookup {

	public final String key;
	public final String fallbackName;

	public final Class<?> type;
	public final QuickInfoLoader index;

	/**
	 * Looks up by class hierarchy only; fallbackName stays null.
	 */
	public InfoLookup(QuickInfoLoader cache, Class<?> startClazz, String statusKey) {
		index = cache;
		type = startClazz;
		key = statusKey;
		fallbackName = null;
	}

	/**
	 * Looks up only by the fallback activity name, since type is null.
	 */
	public InfoLookup(QuickInfoLoader cache, String activityFallback, String statusKey) {
		index = cache;
		type = null;
		key = statusKey;
		fallbackName = activityFallback;
	}

	/**
	 * Looks for class hierarchy (e.g. TagAktionDialog extends Dialog) then
	 * fallback to activity level.
	 * 
	 * @return text as defined in quickinfo.xml, or null
	 */
	public String lookup() {
		if (index == null)
			return null;
		String block = lookupInHierarchy();
		// The fallback is only tried when the hierarchy search found nothing.
		if (block == null && fallbackName != null) { // still not found: try
			// fallback name
			block = findText(fallbackName, key);
		}
		return block;
	}

	public String lookupInHierarchy() {
		if (index == null || type == null)
			return null;
		Class<?> clazz = type;
		// Walks up to Object, so the most specific class with text wins.
		while (clazz != null) {
			String block = findTextForClass(clazz);
			if (block != null)
				return block;
			clazz = clazz.getSuperclass();
		}
		return null;
	}

	/**
	 * Looks up the text for the simple name of the class and the status key.
	 * 
	 * @param clazz
	 * @return text or null, if nothing is found
	 */
	public String findTextForClass(Class<?> clazz) {
		if (clazz == null)
			return null;
		String className = clazz.getSimpleName();
		return findText(className, key);
	}

	public String findText(String className, String statusKey) {
		QuickInfoLoader.ActivityStatuses act = index.getActivity(className);
		if (act == null)
			return null;
		QuickInfoLoader.Status status = act.findStatus(statusKey);
		// An empty help text counts as missing; the default status is tried only for a non-empty
		// key, which keeps it from looking up the same default twice.
		if (status == null || StringUtils.isEmpty(status.help)) {
			if (StringUtils.isEmpty(statusKey))
				return null;
			status = act.findStatus(null); // try default text
			if (status == null || StringUtils.isEmpty(status.help))
				return null;
		}
		return status.help;
	}
}
