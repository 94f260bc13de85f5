// Stands in for a read/write lock interface that the code's build of backport-util-concurrent held and the served
// backport-util-concurrent 3.1 jar lacks: the jar's ReadWriteLock under the name the code uses.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
