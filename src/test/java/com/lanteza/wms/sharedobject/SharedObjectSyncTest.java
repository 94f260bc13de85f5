package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RtmpTestServer;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SharedObjectSyncTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static IVHost vhost = null;

	@BeforeClass
	public static void start() throws Exception
	{
		vhost = RtmpTestServer.start(tmp.getRoot());
	}

	@AfterClass
	public static void stop()
	{
		RtmpTestServer.stop();
	}

	// the shared object message of one response: its name and version, then each event's type and data
	private static List<Object> sync(byte[] response, String name, int version) throws Exception
	{
		List<Object[]> messages = RtmpTestServer.messages(response);
		assertEquals(1, messages.size());
		assertEquals(0x13, messages.get(0)[0]);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])messages.get(0)[1]));
		assertEquals(name, in.readUTF());
		assertEquals(version, in.readInt());
		in.readInt();
		in.readInt();
		List<Object> events = new ArrayList<Object>();
		while (in.available() > 0)
		{
			events.add(Integer.valueOf(in.readByte()));
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			events.add(data);
		}
		return events;
	}

	private static void assertChange(Object data, String slot, double value) throws Exception
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])data));
		assertEquals(slot, in.readUTF());
		byte[] rest = new byte[in.available()];
		in.readFully(rest);
		assertEquals(value, new AMFDataList(rest).getDouble(0), 0);
	}

	// A client's use and set of a shared object go nowhere: its connect stops (RTMPRequestAdapterTest), so it has
	// no application instance. A set made on the server side goes out to a client of the shared object with the
	// next response: all of it the first time, then what changed.
	@Test
	public void setAndSync() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication(RtmpTestServer.APP).getAppInstance("i1");
		RtmpTestServer.RtmpDriver driver = new RtmpTestServer.RtmpDriver(vhost);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("so1");
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(1);
		out.writeInt(0);
		out.writeByte(3);
		out.writeInt(3 + 9);
		out.writeUTF("x");
		out.writeByte(0);
		out.writeDouble(7);
		assertEquals(0, driver.handshake(driver.message(0x13, bytes.toByteArray())).length);
		assertNull(appInstance.getSharedObjects(false).get("so1"));

		SharedObject so = (SharedObject)appInstance.getSharedObjects(false).get("so1", true);
		so.addClient(driver.client);
		so.setProperty("x", 5);
		List<Object> events = sync(driver.service(3, null), "so1", 1);
		assertEquals(6, events.size());
		assertEquals(11, events.get(0));
		assertEquals(8, events.get(2));
		assertEquals(4, events.get(4));
		assertChange(events.get(5), "x", 5);

		so.setProperty("x", 6);
		so.setProperty("y", "z");
		so.deleteSlot(null, "y");
		events = sync(driver.service(3, null), "so1", 4);
		assertEquals(4, events.size());
		assertEquals(4, events.get(0));
		assertChange(events.get(1), "x", 6);
		assertEquals(9, events.get(2));

		assertEquals(0, driver.service(3, null).length);
	}

	// a set or a delete that the client may not make is answered with the slot (its name, and on a delete its value)
	// and an error event (7): each event's length is that of the slot's name it holds, not of the shared object's name
	@Test
	public void refusedSetAndDelete() throws Exception
	{
		RtmpTestServer.RtmpDriver driver = new RtmpTestServer.RtmpDriver(vhost);
		assertEquals(0, driver.handshake(driver.message(0x13, new byte[0])).length);
		SharedObject so = new SharedObject("so3", false, null);
		so.setProperty("slot", 5);
		so.writeSetValueError(driver.client, "so3", false, "slot", "");
		List<Object> events = sync(driver.service(3, null), "so3", 1);
		assertEquals(4, events.size());
		assertEquals(9, events.get(0));
		assertEquals("slot", new DataInputStream(new ByteArrayInputStream((byte[])events.get(1))).readUTF());
		assertEquals(7, events.get(2));

		so.writeDeleteError(driver.client, "so3", false, "slot", "");
		events = sync(driver.service(3, null), "so3", 1);
		assertEquals(4, events.size());
		assertEquals(4, events.get(0));
		assertChange(events.get(1), "slot", 5);
		assertEquals(7, events.get(2));
	}

	// a shared object made by the constructor that the shared objects list uses takes a client before it has a parent
	@Test
	public void clientBeforeParent() throws Exception
	{
		RtmpTestServer.RtmpDriver driver = new RtmpTestServer.RtmpDriver(vhost);
		SharedObject so = new SharedObject("so2", false, null);
		so.addClient(driver.client);
		assertEquals(1, so.getClients().size());
	}
}
