/*
 * Runs Bootstrap.main in a child JVM on the test's own classpath with an empty home folder and
 * writes a licence key to its standard input. It collects all output and checks that the start
 * fails with exit code 1, logs the key error and leaves the home untouched. The log4j file passed
 * with -D limits output to WARN and above, in "level message" form, which is what the contains
 * checks match.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.Assert.*;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.ApplicationUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the README's start (Bootstrap.main) from a clean home, with a key it can't validate on its input
	@Test
	public void startRefusesWithoutLicence() throws Exception
	{
		File home = tmp.newFolder();
		File logConfig = tmp.newFile();
		FileWriter writer = new FileWriter(logConfig);
		writer.write("log4j.rootLogger=WARN, A\nlog4j.appender.A=org.apache.log4j.ConsoleAppender\nlog4j.appender.A.layout=org.apache.log4j.PatternLayout\nlog4j.appender.A.layout.ConversionPattern=%p %m%n\n");
		writer.close();

		// Surefire's property is preferred because under Maven java.class.path may name only the
		// booter jar; outside Maven the plain class path is used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dlog4j.configuration=" + logConfig.toURI(), "-cp", classPath, Bootstrap.class.getName(), home.getPath());
		// With stderr merged into stdout only one pipe has to be drained, so the child cannot
		// block on a full, unread error stream.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		String key = "0123456789ABCDEFGHIJ-KLMNOPQRST-UVWXYZ01234";
		OutputStream in = process.getOutputStream();
		in.write((key + "\n").getBytes());
		// Closing stdin gives the child end of file after the key line, so any further prompt
		// reads nothing instead of waiting.
		in.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = process.getInputStream();
		byte[] buf = new byte[4096];
		int len;
		// Reading stops at end of stream, which comes when the child closes its output at exit.
		while ((len = is.read(buf)) > 0)
			out.write(buf, 0, len);
		// The 20-second bound makes a hung child fail the test instead of stalling it.
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		String printed = out.toString();

		// settings and vhost list are not found (their file names are hidden), the licence check runs: the
		// key entry stops where it builds the key file's name from a hidden name, and the start exits with 1
		assertTrue(printed, printed.contains("WARN " + home.getPath()));
		assertTrue(printed, printed.contains("ERROR java.lang.NumberFormatException: Zero length BigInteger"));
		assertEquals(printed, 1, process.exitValue());
		// Not even a key file is left behind in the home.
		assertEquals(0, home.list().length);

		// the key itself is refused by the key check, and nothing holds a licence
		assertFalse(Server.decodeSS(key));
		assertFalse(ApplicationUtils.isGood());
	}
}
