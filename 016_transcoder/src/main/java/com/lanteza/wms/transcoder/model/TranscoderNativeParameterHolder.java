/*
 * Adds name, group, description and native type strings to the inherited parameter value.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The description of a native codec setting (its name, group, native type and data type); toParamValue
 * gives a template's value of this setting for the native library. Holders are also handed to the native
 * library to read the settings back.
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
		// Renders dataType with String.valueOf, giving its plain text form.
		return String.valueOf(dataType);
	}

	/**
	 * Builds a new value rather than changing this holder. It copies settingIndex, dataType and
	 * dataArrLength and uses valueStr as the value, so the holder stays unchanged for later calls.
	 */
	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;
		paramValue.value = valueStr;
		return paramValue;
	}

	public String valueToString()
	{
		// The inherited value is a String and is returned exactly as stored.
		return value;
	}
}
