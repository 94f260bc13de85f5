// Stands in for a reentrant read/write lock that the code's build of backport-util-concurrent held and the served
// backport-util-concurrent 3.1 jar lacks: the jar's ReentrantReadWriteLock as a WMSReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
