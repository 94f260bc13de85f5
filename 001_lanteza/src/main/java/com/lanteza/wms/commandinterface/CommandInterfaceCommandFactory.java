/*
 * Registers seven command objects with a CommandInterfaceCommandHandler, each under a name
 * returned by the Base64 or FileChunk helpers. The seven are server stop; virtual host start,
 * status and stop; and application start, status and stop.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		// A failure at any registration is logged and ends the sequence. Commands already added
		// stay registered, and the rest are never added.
		try
		{
			commandHandler.addCommand(Base64.endsWith("", 3249), new CommandInterfaceCommandServerStop());	
			commandHandler.addCommand(FileChunk.substring(102, ""), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(FileChunk.substring(137, ""), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(FileChunk.substring(20, ""), new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(FileChunk.substring(-24, ""), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(Base64.endsWith("", 1045), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(Base64.endsWith("", 2109), new CommandInterfaceCommandApplicationStop());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.substring(69, "") + ex.toString());
		}
	}
}
