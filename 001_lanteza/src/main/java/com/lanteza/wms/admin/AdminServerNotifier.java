/*
 * Broadcasts JMX notifications about connections that hit a license limit. One lazily created
 * instance acts as the broadcaster. sendConnectionLicenseLimit copies client details into a
 * ConnectionLicenseLimit and sends its toString as the message. Each notification carries a
 * sequence number kept in that instance. getNotificationInfo advertises four notification types to
 * JMX listeners.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{

public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

/**
 * Set lazily by getInstance; sendConnectionLicenseLimit sends every notification through this one
 * object.
 */
public static AdminServerNotifier instance = null;
/**
 * Sequence number for the next notification. It starts at 0 and is incremented after each use, so
 * notifications from this instance carry 0, 1, 2 and so on.
 */
private int notificationSequence = 0;

	@Override
public MBeanNotificationInfo[] getNotificationInfo()
	{
		String[] types = new String[] { Base64.endsWith("", 57), FileChunk.substring(76, ""), Base64.endsWith("", 1197), Base64.endsWith("", 1083) };
		return new MBeanNotificationInfo[] {new MBeanNotificationInfo(types, Base64.endsWith("", 45), "Wowza License Limit Notifier") };
	}

public static AdminServerNotifier getInstance()
{
	// Creates the broadcaster on first use and returns the same object on every later call.
	if(instance == null)
		instance = new AdminServerNotifier();
	return instance;
}

public static void sendConnectionLicenseLimit(IClient client, String notifyType)
{
	ConnectionLicenseLimit con = new ConnectionLicenseLimit();
	con.setVhostName(client.getVHost().getName());
	// Both application names are null when the client has no application instance. The vhost name
	// is always read, so the client must have a vhost.
	con.setApplicationInstanceName((client.getAppInstance() != null) ? client.getAppInstance().getName() : null);
	con.setApplicationName((client.getAppInstance() != null ) ? client.getApplication().getName() : null);
	con.setIpAddress(client.getIp());
	con.setReferrer(client.getReferrer());
	
	String message = con.toString();
	AdminServerNotifier serverNotifier = getInstance();
	// notifyType is used as given for the notification type, and the post-increment gives each
	// notification the current sequence value.
	serverNotifier.sendNotification(new Notification(notifyType, message, serverNotifier.notificationSequence ++ ));
}
}
