package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioPerfRA);
	public void setStreamIOTracker(IOPerformanceCounter ioPerfRA);
}
