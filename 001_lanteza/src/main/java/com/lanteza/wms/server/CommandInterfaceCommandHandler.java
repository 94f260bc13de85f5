/*
 * Keeps a registry that maps command names to ordered lists of ICommandInterfaceCommand handlers,
 * all guarded by one lock object. Handlers are added either as instances or by class name,
 * optionally at a given position in the list. getCommand walks the list for a name and returns the
 * first handler whose canHandle accepts the request. getCommandNames and getCommands return
 * copies, so callers can iterate them without holding the lock.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String, List<ICommandInterfaceCommand>> commands = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	public void addCommand(String commandName, String commandHandlerClassName)
	{
		// An index of -1 always appends to the end of the list.
		addCommand(commandName, commandHandlerClassName, -1);
	}

	public void addCommand(String commandName, ICommandInterfaceCommand commandHandler)
	{
		addCommand(commandName, commandHandler, -1);
	}

	/**
	 * Loads the class by name and creates it through its no-argument constructor; on any failure
	 * the error is logged and nothing is registered.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public void addCommand(String commandName, String commandHandlerClass, int index)
	{
		ICommandInterfaceCommand command = null;
		
		try
		{
			Class cls = Class.forName(commandHandlerClass);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.endsWith("", -55 + 106)+commandHandlerClass);
			}
			else
			{
				command = (ICommandInterfaceCommand)cls.newInstance();
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.substring(-12 - 45, "")+commandHandlerClass);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(FileChunk.substring(3 * 41, "")+e.toString());
		}
		
		if (command != null)
			addCommand(commandName, command, index);
	}
	
	public void addCommand(String commandName, ICommandInterfaceCommand commandHandler, int index)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandList = commands.get(commandName);
			if (commandList == null)
			{
				commandList = new ArrayList<ICommandInterfaceCommand>();
				commands.put(commandName, commandList);
			}
			
			// An index that is negative, or equal to or beyond the list size, appends instead of
			// inserting; for a list of two, index 1 inserts in the middle and index 5 appends.
			if (index >= 0 && index < commandList.size())
				commandList.add(index, commandHandler);
			else
				commandList.add(commandHandler);
		}
	}
	
	public Set<String> getCommandNames()
	{
		Set<String> commandNames = new HashSet<String>();
		
		synchronized(lock)
		{
			commandNames.addAll(commands.keySet());
		}
		
		return commandNames;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String commandName)
	{
		List<ICommandInterfaceCommand> commandList = new ArrayList<ICommandInterfaceCommand>();
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> origCommandList = commands.get(commandName);
			if (origCommandList != null)
				commandList.addAll(origCommandList);
		}
		
		return commandList;
	}
	
	/**
	 * The lock is held while each canHandle runs, so registrations wait until the lookup ends. A
	 * canHandle that throws is treated as declining the request.
	 */
	public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage message)
	{
		ICommandInterfaceCommand command = null;
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandList = commands.get(commandName);
			if (commandList != null)
			{
				for(ICommandInterfaceCommand tmpCommand : commandList)
				{
					boolean canHandle = false;
					try
					{
						canHandle = tmpCommand.canHandle(message);
					}
					catch (Exception e){}
					
					if (canHandle)
					{
						command = tmpCommand;
						break;
					}
				}
			}
		}
		
		return command;
	}
}
