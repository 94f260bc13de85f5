package com.lanteza.wms.transcoder.model;

/**
 * The value of one native codec setting, set into or read back from the native library. settingIndex names
 * the setting; dataType tells which value field holds it (0: no value): DATATYPE_INTEGER and DATATYPE_BOOLEAN
 * in longValues, DATATYPE_DOUBLE in doubleValues, DATATYPE_STRING in stringValue. dataArrLength is the
 * length of an array setting (0: a single value).
 */
public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_NONE = 0;
	public static final int DATATYPE_INTEGER = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_BOOLEAN = 3;
	public static final int DATATYPE_STRING = 4;

	public int settingIndex = 0;
	public int dataType = DATATYPE_NONE;
	public int dataArrLength = 0;

	public long[] longValues = null;
	public double[] doubleValues = null;
	public String stringValue = null;
}
