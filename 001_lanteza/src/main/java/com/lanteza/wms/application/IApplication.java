package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean immediate);
	public void shutdownAppInstance(String appName);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String appInstanceName);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public String getName();
	public void setName(String name);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int category);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter performanceCounter);
	public IOPerformanceCounter addIOPerformance(int category, IOPerformanceCounter performanceCounter);
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int idx);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public String getDateStarted();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int idx);
	public LicenseCounter getLicenseCounter(int idx);
}
