/*
 * Plain carrier with public fields and no behavior; a fresh instance names setting 0, type 0,
 * length 0 and a null value.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The value of one native codec setting, set into or read back from the native library: the setting
 * (settingIndex), its data type number and array length as the setting list gives them (dataType 0: no
 * value), and the value as text.
 */
public class TranscoderNativeParameterValue
{
	public int settingIndex = 0;
	public int dataType = 0;
	public int dataArrLength = 0;
	public String value = null;
}
