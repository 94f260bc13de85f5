package com.lanteza.wms.transcoder.model;

/**
 * The description of a native codec setting (its name, group, native type and data type); toParamValue
 * parses a setting value of the template into a value for the native library. Holders are also handed to
 * the native library to read the settings back.
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public String dataTypeToString()
	{
		return dataType + (dataArrLength > 0 ? "[" + dataArrLength + "]" : "");
	}

	/**
	 * A value of this setting from its text (array elements split at commas); null when the text doesn't parse.
	 */
	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		if (valueStr == null)
			return null;

		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.settingIndex = settingIndex;
		value.dataType = dataType;
		value.dataArrLength = dataArrLength;

		String[] parts = dataArrLength > 0 ? valueStr.split(",") : new String[]{valueStr};
		int count = dataArrLength > 0 ? dataArrLength : 1;
		try
		{
			switch (dataType)
			{
				case DATATYPE_INTEGER:
				case DATATYPE_BOOLEAN:
					value.longValues = new long[count];
					for (int i = 0; i < count && i < parts.length; i++)
					{
						String part = parts[i].trim();
						if (dataType == DATATYPE_BOOLEAN && (part.equalsIgnoreCase(Boolean.TRUE.toString()) || part.equalsIgnoreCase(Boolean.FALSE.toString())))
							value.longValues[i] = Boolean.parseBoolean(part) ? 1 : 0;
						else
							value.longValues[i] = Long.parseLong(part);
					}
					break;
				case DATATYPE_DOUBLE:
					value.doubleValues = new double[count];
					for (int i = 0; i < count && i < parts.length; i++)
						value.doubleValues[i] = Double.parseDouble(parts[i].trim());
					break;
				case DATATYPE_STRING:
					value.stringValue = valueStr;
					break;
				default:
					return null;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return value;
	}

	public String valueToString()
	{
		StringBuffer sb = new StringBuffer();
		if (longValues != null)
		{
			for (int i = 0; i < longValues.length; i++)
				sb.append(i > 0 ? "," : "").append(longValues[i]);
		}
		else if (doubleValues != null)
		{
			for (int i = 0; i < doubleValues.length; i++)
				sb.append(i > 0 ? "," : "").append(doubleValues[i]);
		}
		else if (stringValue != null)
			sb.append(stringValue);
		return sb.toString();
	}
}
