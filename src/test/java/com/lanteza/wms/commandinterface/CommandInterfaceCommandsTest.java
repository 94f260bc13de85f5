package com.lanteza.wms.commandinterface;

import static org.junit.Assert.*;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.CommandInterface;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandInterfaceCommandsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop()
	{
		Server.getInstance().stopServer();
	}

	private static int invoke(ICommandInterfaceCommand command, CommandInterfaceRequestMessage request)
	{
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		command.invoke(request, response);
		return response.getResponseCode();
	}

	// the seven commands as the start loads them into the server's handler, and what each does with a request;
	// their names are hidden, so all stand under one name and the first (server stop) answers every action
	@Test
	public void commandsThroughHandler() throws Exception
	{
		Bootstrap.setHomes(tmp.getRoot().getPath(), tmp.getRoot().getPath(), null);
		Server server = Server.getInstance();
		server.startServerAfterLicenseCheck();
		CommandInterfaceCommandHandler handler = server.getCommandInterfaceCommandHandler();

		assertEquals(Collections.singleton(CommandInterfaceCommandServerStop.COMMAND), handler.getCommandNames());
		List<ICommandInterfaceCommand> commands = handler.getCommands(CommandInterfaceCommandServerStop.COMMAND);
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (ICommandInterfaceCommand command : commands)
			classes.add(command.getClass());
		assertEquals(Arrays.<Class<?>>asList(CommandInterfaceCommandServerStop.class, CommandInterfaceCommandVHostStart.class,
				CommandInterfaceCommandVHostStatus.class, CommandInterfaceCommandVHostStop.class, CommandInterfaceCommandApplicationStart.class,
				CommandInterfaceCommandApplicationStatus.class, CommandInterfaceCommandApplicationStop.class), classes);

		// a request as CommandInterface gets it: its query parameters (names hidden) all come out as one, ""
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		request.setPath("/x");
		request.decodeMessage();
		String action = request.getQueryParam(CommandInterface.QUERY_ACTION);
		assertEquals("", action);
		ICommandInterfaceCommand command = handler.getCommand(action.toLowerCase(), request);
		assertSame(commands.get(0), command);

		// the others, each with the vhost named "": vhost start and status reload the vhost list, which has no
		// such vhost (404); vhost stop has nothing running to stop (200); application start/stop find no vhost
		// entry (404); application status lists the vhost as not running (200)
		int[] codes = new int[6];
		for (int i = 0; i < codes.length; i++)
			codes[i] = invoke(commands.get(i + 1), request);
		assertArrayEquals(new int[] {404, 404, 200, 404, 200, 404}, codes);

		// with the vhost "" on the list and running, application start finds no application "" there: it fails, 500
		server.getVHostList().update(Collections.singletonList(new VHostItem("", tmp.getRoot().getPath(), 0)));
		server.startVHost("");
		assertEquals(500, invoke(commands.get(4), request));

		// server stop answers 200 and stops the server
		assertEquals(200, invoke(command, request));
		for (int i = 0; i < 250 && server.isRunning(); i++)
			Thread.sleep(20);
		assertFalse(server.isRunning());
	}
}
