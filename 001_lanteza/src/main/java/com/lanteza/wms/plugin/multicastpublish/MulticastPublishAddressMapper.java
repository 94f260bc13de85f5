package com.lanteza.wms.plugin.multicastpublish;

/**
 * Maps published streams to multicast destinations. The code names it only as a logging
 * category.
 */
public class MulticastPublishAddressMapper
{
}
