/*
 * Holds a named set of switch parameters in a map sorted by parameter name, created lazily on
 * first add or read so callers never get a null map. Adding a parameter first builds its select
 * lists, and a later parameter with the same name replaces the earlier one.
 */
package jp.co.telbedor.smartapp.file.info;

import java.util.Iterator;
import java.util.TreeMap;

import jp.co.telbedor.smartapp.common.Logger;

/**
 * Group info for memory switches
 */
public class SwitchGroup
{
	private static String tag = SwitchGroup.class.getSimpleName();
	private TreeMap parameters;

	/**
	 * Name of this switch group
	 */
	private String name;

	public SwitchGroup()
	{
		this.parameters = null;
		this.name = null;
	}

	/**
	 * Get the name
	 *
	 * @return String
	 */
	public String getName()
	{
		return (this.name);
	}

	/**
	 * Set the name
	 *
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public void addParameter(SwitchParameter parameter)
	{
		// The name is the map key, so an unnamed parameter is logged and not stored.
		if (parameter.getName() == null)
		{
			Logger.info(tag, "key not found");
		}
		else
		{
			// The lists are built from the parameter's maps at this point, so fields applied
			// afterwards do not appear in them.
			parameter.buildLists();
			if (this.parameters == null)
			{
				this.parameters = new TreeMap();
			}
			this.parameters.put(parameter.getName(), parameter);
		}
	}

	public final TreeMap getParameters()
	{
		if (this.parameters == null)
		{
			this.parameters = new TreeMap();
		}
		return (this.parameters);
	}

	public final SwitchParameter getParameter(String key)
	{
		if (this.parameters == null)
		{
			this.parameters = new TreeMap();
		}
		return ((SwitchParameter) this.parameters.get(key));
	}

	public Iterator keyIterator()
	{
		if (this.parameters == null)
		{
			this.parameters = new TreeMap();
		}
		return (this.parameters.keySet().iterator());
	}
}
