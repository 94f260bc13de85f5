/*
 * An empty interface: it declares no methods for implementers to provide.
 */
package com.lanteza.wms.stream.file;

public interface PlaylistParser
{
}
