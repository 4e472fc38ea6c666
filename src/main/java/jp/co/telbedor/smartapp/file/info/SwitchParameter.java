package jp.co.telbedor.smartapp.file.info;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.TreeMap;

import jp.co.telbedor.smartapp.common.Logger;

/**
 * Parameter info for memory switches
 */
public class SwitchParameter
{
	private static final String tag = SwitchParameter.class.getSimpleName();
	/**
	 * Keyed by the "no" attribute as text, so keys sort as strings: "1", "2", "10" are ordered
	 * "1", "10", "2".
	 */
	private final TreeMap initialValueMap;
	private final TreeMap selectImageMap;
	private final TreeMap selectStringMap;

	/**
	 * Name of the parameter
	 */
	public String name;
	/**
	 * Null until buildLists runs, which the getSelect lookups need first. They are snapshots and
	 * miss entries added afterwards.
	 */
	private ArrayList initialValues;
	private ArrayList selectImages;
	private ArrayList selectStrings;

	// XML fields
	private String level;
	private String number;
	private String description;
	private int dataType;
	private String rangeLow;
	private String rangeHigh;
	private String cut;
	private String step;
	private String common;
	private String commonStr;
	private String checkBoxStr;
	private String initialValue;
	private int index;
	private int select;
	private String sortOrder;

	/**
	 * Create a new switch parameter
	 *
	 */
	public SwitchParameter()
	{
		this.name = null;
		this.initialValueMap = new TreeMap();
		this.selectImageMap = new TreeMap();
		this.selectStringMap = new TreeMap();
	}

	/**
	 * Returns the corresponding select image
	 *
	 * @param index
	 * @return String
	 */
	public String getSelectImage(int index)
	{
		// An out-of-range index gives "" rather than throwing.
		return ((index >= 0 && index < this.selectImages.size()) ? (String) this.selectImages
				.get(index) : "");
	}

	/**
	 * Builds the select lists
	 */
	public void buildLists()
	{
		this.selectImages = new ArrayList(this.selectImageMap.values());
		this.selectStrings = new ArrayList(this.selectStringMap.values());
		this.initialValues = new ArrayList(this.initialValueMap.values());
	}

	/**
	 * Set the name of the parameter
	 *
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Apply a serialized field to the parameter
	 *
	 * @param name
	 * @param value
	 * @param select
	 */
	public void applyField(String name, String value, String select)
	{
		// Field names match ignoring case. Unknown names and a null name or value are ignored, and
		// a repeated field overwrites the earlier value.
		if (name != null && value != null)
		{
			try
			{
				if ("level".compareToIgnoreCase(name) == 0)
				{
					this.level = value;
				}
				else if ("no".compareToIgnoreCase(name) == 0)
				{
					this.number = value;
				}
				else if ("FunctionDescription".compareToIgnoreCase(name) == 0)
				{
					this.description = value;
				}
				else if ("DataType".compareToIgnoreCase(name) == 0)
				{
					// Values arrive untrimmed, so surrounding whitespace makes parseInt fail. The
					// exception is logged and the int field keeps its previous value, 0 by
					// default.
					this.dataType = Integer.parseInt(value);
				}
				else if ("DataRangeL".compareToIgnoreCase(name) == 0)
				{
					this.rangeLow = value;
				}
				else if ("DataRangeH".compareToIgnoreCase(name) == 0)
				{
					this.rangeHigh = value;
				}
				else if ("Cut".compareToIgnoreCase(name) == 0)
				{
					this.cut = value;
				}
				else if ("Step".compareToIgnoreCase(name) == 0)
				{
					this.step = value;
				}
				else if ("Common".compareToIgnoreCase(name) == 0)
				{
					this.common = value;
				}
				else if ("CommonStr".compareToIgnoreCase(name) == 0)
				{
					this.commonStr = value;
				}
				else if ("CheckBoxStr".compareToIgnoreCase(name) == 0)
				{
					this.checkBoxStr = value;
				}
				else if ("InitialValue".compareToIgnoreCase(name) == 0)
				{
					// Without a "no" key the text becomes the default value; with one it is stored
					// under that key.
					if (TextUtils.isEmpty(select)) { this.initialValue = value; }
					else { this.initialValueMap.put(select, value); }
				}
				else if ("Ind".compareToIgnoreCase(name) == 0)
				{
					this.index = Integer.parseInt(value);
				}
				else if ("Select".compareToIgnoreCase(name) == 0)
				{
					this.select = Integer.parseInt(value);
				}
				else if ("SelectItemImage".compareToIgnoreCase(name) == 0)
				{
					this.selectImageMap.put(select, value);
				}
				else if ("SelectItemString".compareToIgnoreCase(name) == 0)
				{
					this.selectStringMap.put(select, value);
				}
				else if ("SortOrder".compareToIgnoreCase(name) == 0)
				{
					// Only SortOrder is trimmed.
					this.sortOrder = value.trim();
				}
			}
			catch (NumberFormatException ex)
			{
				Logger.logException(tag, ex);
			}
		}
	}

	/**
	 * Get the name of the parameter
	 *
	 * @return String
	 */
	public String getName()
	{
		return (this.name);
	}

	/**
	 * Returns the initial value stored under the given key
	 *
	 * @param select
	 * @return String
	 */
	public String getInitialValue(String select)
	{
		return (String) this.initialValueMap.get(select);
	}

	/**
	 * Returns the corresponding select string
	 *
	 * @param index
	 * @return String
	 */
	public String getSelectString(int index)
	{
		return ((index >= 0 && index < this.selectStrings.size()) ? (String) this.selectStrings
				.get(index) : "");
	}

	/**
	 * Returns the parameter number
	 *
	 * @return String
	 */
	public String getNo()
	{
		return (this.number);
	}

	/**
	 * Returns the level and number combined
	 *
	 * @return String
	 */
	public String getKey()
	{
		// Concatenates as text: level "A" and number "12" give "A12", and an unset part appears as
		// "null".
		return (this.level + this.number);
	}

	/**
	 * Returns the parameter description
	 *
	 * @return String
	 */
	public String getDescription()
	{
		return (this.description);
	}

	/**
	 * Returns the parameter data type
	 *
	 * @return int
	 */
	public int getDataType()
	{
		return (this.dataType);
	}

	/**
	 * Returns the lower data range bound
	 *
	 * @return String
	 */
	public String getRangeLow()
	{
		return (this.rangeLow);
	}

	/**
	 * Returns the upper data range bound
	 *
	 * @return String
	 */
	public String getRangeHigh()
	{
		return (this.rangeHigh);
	}

	/**
	 * Returns the cut
	 *
	 * @return String
	 */
	public String getCut()
	{
		return (this.cut);
	}

	/**
	 * Returns the step
	 *
	 * @return String
	 */
	public String getStep()
	{
		return (this.step);
	}

	/**
	 * Returns the common
	 *
	 * @return String
	 */
	public String getCommon()
	{
		return (this.common);
	}

	/**
	 * Returns the common string
	 *
	 * @return String
	 */
	public String getCommonStr()
	{
		return (this.commonStr);
	}

	/**
	 * Returns the string value used for a checkbox
	 *
	 * @return String
	 */
	public String getCheckBoxStr()
	{
		return (this.checkBoxStr);
	}

	/**
	 * Returns the default value
	 *
	 * @return String
	 */
	public String getDefaultValue()
	{
		return (this.initialValue);
	}

	/**
	 * Returns the parameter index
	 *
	 * @return int
	 */
	public int getIndex()
	{
		return (this.index);
	}

	public int getSelect()
	{
		return (this.select);
	}

	public int getSelectStringCount()
	{
		// Counts the map, so it can differ from the list used by getSelectString if entries were
		// added after buildLists.
		return (this.selectStringMap.size());
	}

	/**
	 * Returns the sort order
	 *
	 * @return String
	 */
	public String getSortOrder()
	{
		return (this.sortOrder);
	}
}
