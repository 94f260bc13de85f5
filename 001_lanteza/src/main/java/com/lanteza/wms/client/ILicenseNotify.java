/*
 * Listener for license accepts, rejects and disconnects, with the same arguments as the connection
 * listener but taking a LicenseCounter and a LicenseHolder.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date finalizeStartTime, long finalizeElapsedTimeMillis);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int status, Date finalizeStartTime, long finalizeElapsedTimeMillis);
	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean released, Date finalizeStartTime, long finalizeElapsedTimeMillis);
}
