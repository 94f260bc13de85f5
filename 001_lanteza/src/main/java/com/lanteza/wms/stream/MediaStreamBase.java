/*
 * Static holder of two strings and one map, shared by the whole process and empty until assigned.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * The licence data store. Only the server's own key decoding fills it.
 */
public class MediaStreamBase
{
	public static String productName = "";
	public static String p = "";
	/**
	 * A synchronized wrapper, so single calls from several threads are serialized on the map.
	 */
	public static Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());
}
