/*
 * Loads memory switch groups and their parameters from XML raw resources into static sorted maps
 * that every instance shares. getInstance creates those maps and must run before any other method,
 * since each of them dereferences the maps. load clears everything, parses the base group
 * resource, then rebuilds a flat name-to-parameter index. loadNamed loads the base first when
 * nothing is loaded, then overlays parameters from a type-specific resource onto existing entries.
 * Both parsers walk pull-parser events and track the current element name and its "no" attribute,
 * so element text is routed into the current parameter's fields.
 */
package jp.co.telbedor.smartapp.file.info;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Manages the memory switch information
 */
public class SwitchManager {
	private static final String tag = SwitchManager.class.getSimpleName();

	/**
	 * The constructor is public, but the maps below are static, so every instance reads and writes
	 * the same data.
	 */
	private static SwitchManager switchManager = null;

	private static TreeMap switchGroups = null;
	/**
	 * If two groups share a parameter name, this index keeps the one from the group that comes
	 * later in name order, because the rebuild overwrites entries.
	 */
	private static TreeMap switchParaMap = null;

	public SwitchManager() {
	}

	/**
	 * Joins lines with a line feed, since readLine drops line terminators. Returns "" when the
	 * resource is missing or a read fails.
	 */
	private final String readRawResource(Context context, int id) throws IOException {
		StringBuffer fileContents = new StringBuffer();
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(id);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			try {
				while ((line = br.readLine()) != null) {
					fileContents.append(line).append('\n');
				}
			} catch (IOException e) {
				// Rethrown so the outer catch logs it and returns "", discarding any lines already
				// read.
				throw e;
			} finally {
				if (br != null)
					try {
						br.close();
					} catch (IOException e) {
						Logger.logException(tag, e);
					}
			}
		} catch (Resources.NotFoundException e) {
			Logger.logException(tag, e);
			return "";
		} catch (IOException e) {
			Logger.logException(tag, e);
			return "";
		} finally {
			// An IOException from this close propagates to the caller, even though the reads above
			// are caught.
			if (is != null)
				is.close();
		}
		return new String(fileContents);
	}

	/**
	 * Matches attribute names ignoring case and returns the first match, or null when there is
	 * none.
	 */
	private String getAttribute(XmlPullParser parser, String field) {
		String value = null;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i)
					.compareToIgnoreCase(field) == 0) {
				value = parser.getAttributeValue(i);
				break;
			}
		}
		return (value);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance and one pair of maps.
	 */
	public static synchronized SwitchManager getInstance() {
		if (SwitchManager.switchManager == null) {
			SwitchManager.switchManager = new SwitchManager();
		}

		if (SwitchManager.switchGroups == null) {
			SwitchManager.switchGroups = new TreeMap();
		}

		if (SwitchManager.switchParaMap == null) {
			SwitchManager.switchParaMap = new TreeMap();
		}

		return (SwitchManager.switchManager);
	}

	private void parseGroups(String input) throws IOException,
			XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(input));

		int eventType;
		// This local shadows the static log tag and holds the name of the element whose text is
		// being read.
		String tag = null;
		String paramType = null;
		SwitchParameter currentParam = null;
		SwitchGroup currentGroup = null;
		eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("gpinfo".compareToIgnoreCase(tag) == 0) {
						currentGroup = new SwitchGroup();
						currentGroup.setName(getAttribute(parser, "name"));
					} else if ("parainfo".compareToIgnoreCase(tag) == 0) {
						currentParam = new SwitchParameter();
						currentParam.setName(getAttribute(parser, "name"));
					} else if ("SelectItemImage".compareToIgnoreCase(tag) == 0 ||
							"SelectItemString".compareToIgnoreCase(tag) == 0 ||
							"InitialValue".compareToIgnoreCase(tag) == 0) {
						// The "no" attribute keys the following text into the parameter's per-item
						// maps; with no key, InitialValue text becomes the single default value.
						paramType = getAttribute(parser, "no");
						if (TextUtils.isEmpty(paramType)) {
							paramType = null;
						}
					}
					break;

				case XmlPullParser.END_TAG:
					if (parser.getName().compareToIgnoreCase("gpinfo") == 0) {
						// A group without a name is dropped, and a later group with the same name
						// replaces an earlier one.
						if (currentGroup != null
								&& currentGroup.getName() != null) {
							switchGroups.put(currentGroup.getName(),
									currentGroup);
						}
						currentParam = null;
						currentGroup = null;
					} else if (parser.getName().compareToIgnoreCase("parainfo") == 0) {
						// Parameters outside a group or without a name are discarded. addParameter
						// builds the lists here, so all fields must be applied before this end
						// tag.
						if (currentGroup != null && currentParam != null
								&& currentParam.getName() != null) {
							currentGroup.addParameter(currentParam);
						}

						currentParam = null;
					}
					// Reset after every end tag so that text following a child's close is not
					// applied under the child's name.
					tag = null;
					paramType = null;
					break;

				case XmlPullParser.TEXT:
					// Whitespace-only text is skipped, but the value passed on is untrimmed.
					if (currentParam != null && !TextUtils.isEmpty(tag)
							&& !TextUtils.isEmpty(parser.getText().trim())) {
						currentParam.applyField(tag, parser.getText(), paramType);
					}
					break;
			}
			eventType = parser.next();
		}
	}

	private void parseParameters(String input) throws IOException,
			XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		// Every named parainfo is collected regardless of any enclosing gpinfo. InitialValue is
		// not keyed here, so its text always sets the default value.
		ArrayList paramList = new ArrayList();
		parser.setInput(new StringReader(input));

		int eventType;
		String tag = null;
		String paramType = null;
		SwitchParameter currentParam = null;
		eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("parainfo".compareToIgnoreCase(tag) == 0) {
						currentParam = new SwitchParameter();
						currentParam.setName(getAttribute(parser, "name"));
					} else if ("SelectItemImage".compareToIgnoreCase(tag) == 0 ||
							"SelectItemString".compareToIgnoreCase(tag) == 0)
						paramType = getAttribute(parser, "no");
					break;

				case XmlPullParser.END_TAG:
					if (parser.getName().compareToIgnoreCase("parainfo") == 0) {
						if (currentParam != null && currentParam.getName() != null) {
							paramList.add(currentParam);
						}

						currentParam = null;
					}
					tag = null;
					paramType = null;
					break;

				case XmlPullParser.TEXT:
					if (currentParam != null && !TextUtils.isEmpty(tag)
							&& !TextUtils.isEmpty(parser.getText().trim())) {
						currentParam.applyField(tag, parser.getText(), paramType);
					}
					break;
			}
			eventType = parser.next();
		}

		// A resource with no named parameters leaves the groups and the index untouched.
		if (paramList.size() > 0) {
			SwitchGroup group = null;
			SwitchParameter param;
			SwitchParameter newParam;
			Iterator it;
			Iterator paramListIt;

			Set keySet = this.switchGroups.keySet();
			for (Object value : keySet) {
				group = (SwitchGroup) this.switchGroups.get(value);
				it = group.keyIterator();
				while (it.hasNext()) {
					param = group.getParameter((String) it.next());
					// Only parameters with a nonzero Ind are replaced, by the first name match
					// ignoring case; the replacement takes the entry's own name, so it goes in under
					// the same key. Parameters in the file that match no group entry are dropped.
					if (param.getIndex() != 0) {
						paramListIt = paramList.iterator();
						while (paramListIt.hasNext()) {
							newParam = (SwitchParameter) paramListIt.next();
							if (param.getName().compareToIgnoreCase(
									newParam.getName()) == 0) {
								newParam.setName(param.getName());
								// Replacing the value under an existing key is not a structural
								// change to the TreeMap, so the key iterator stays valid.
								group.addParameter(newParam);
								break;
							}
						}
					}
				}
			}
			// Needed so that the flat index points to the replacement objects rather than the
			// originals.
			this.rebuildParameterIndex();
		}
	}

	private void rebuildParameterIndex() {
		// Clears the index and refills it from every group in name order.
		SwitchManager.switchParaMap.clear();
		SwitchGroup group = null;
		String key = null;
		Iterator it = null;

		Set keySet = SwitchManager.switchGroups.keySet();
		for (Object value : keySet) {
			group = (SwitchGroup) SwitchManager.switchGroups.get(value);
			it = group.keyIterator();
			while (it.hasNext()) {
				key = (String) it.next();
				SwitchManager.switchParaMap.put(key, group.getParameter(key));
			}
		}

	}

	public final SwitchGroup getGroup(String key) {
		return ((SwitchGroup) SwitchManager.switchGroups.get(key));
	}

	/**
	 * If parsing throws, groups that were already closed stay in the map, but the index is not
	 * rebuilt and stays empty.
	 */
	public void load(Context context) {
		this.clear();
		try {
			this.parseGroups(this.readRawResource(context,
					R.raw.memory_switch_group));
			rebuildParameterIndex();
		} catch (IOException e) {
			Logger.logException(tag, e);
		} catch (XmlPullParserException e) {
			Logger.logException(tag, e);
		}
	}

	/**
	 * The resource is resolved by name at runtime; for example, type "abc" looks up raw
	 * "memory_switch_group_abc". A result of 0 means no such resource, so only the base is loaded.
	 * Repeat calls overlay onto entries that were already overlaid.
	 */
	public void loadNamed(Context context, String type) {
		if (this.isEmpty()) {
			this.load(context);
		}
		int resourceID = 0;
		final String identifier = "memory_switch_group_" + type;
		resourceID = context.getResources()
				.getIdentifier(identifier, "raw", context.getPackageName());
		if (resourceID != 0) {
			try {
				this.parseParameters(this.readRawResource(context, resourceID));
			} catch (IOException e) {
				Logger.logException(tag, e);
			} catch (XmlPullParserException e) {
				Logger.logException(tag, e);
			}
		}
	}

	/**
	 * Searches groups in name order and returns the first match, or null. Unlike the flat index,
	 * the earliest group wins for duplicate names.
	 */
	public final SwitchParameter findParameter(String key) {
		SwitchParameter param = null;

		Set keySet = SwitchManager.switchGroups.keySet();
		for (Object value : keySet) {
			param = ((SwitchGroup) SwitchManager.switchGroups.get(value))
					.getParameter(key);
			if (param != null) {
				break;
			}
		}
		return (param);
	}

	/**
	 * True before any load, after clear, or when no named group was parsed.
	 */
	public boolean isEmpty() {
		return (SwitchManager.switchGroups.isEmpty());
	}

	public void clear() {
		SwitchManager.switchGroups.clear();
		SwitchManager.switchParaMap.clear();
	}

	/**
	 * These are the live shared maps, so changes made by a caller are seen by every user.
	 */
	public final TreeMap getGroups() {
		return (SwitchManager.switchGroups);
	}

	public final TreeMap getParameterIndex() {
		return (SwitchManager.switchParaMap);
	}
}
