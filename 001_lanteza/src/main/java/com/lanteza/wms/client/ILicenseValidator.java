/*
 * Decides whether a license holder may be counted, given the counter and the key bytes.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] keyBytes);
}
