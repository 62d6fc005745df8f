package unnamed;

import java.util.TimerTask;

public final class TimerEntry
{
	private int id;

	private long time;

	private String name;

	private MessageHandler listener;

	private TimerTask task;

	private TimerEntry(TimerScheduler parent, int id, MessageHandler listener, int timeout)
	{
		this.id = id;
		this.listener = listener;
		// Stores an absolute deadline in milliseconds, not the timeout itself.
		this.time = System.currentTimeMillis() + timeout;
	}

	/**
	 * Constructs this object.
	 * 
	 * @param id
	 *            The ID.
	 * @param listener
	 *            The MessageHandler.
	 * @param type
	 *            The command type.
	 * @param name
	 *            The command data of the scheduled command.
	 * @param timeout
	 *            Timeout period
	 */
	public TimerEntry(TimerScheduler parent, int id, MessageHandler listener, int type, String name, int timeout)
	{
		// name is set after delegation; the private constructor leaves it null.
		this(parent, id, listener, timeout);
		this.name = name;
	}

	public static long getTime(TimerEntry e)
	{
		return e.time;
	}

	public static int getId(TimerEntry e)
	{
		return e.id;
	}

	/**
	 * Sets the timer task.
	 * 
	 * @param t
	 *            The task.
	 * @return The task.
	 * @see #getTask(TimerEntry)
	 */
	public static TimerTask setTask(TimerEntry e, TimerTask t)
	{
		// Returns t so the call can be chained with scheduling.
		e.task = t;
		return t;
	}

	/**
	 * Retrieves the timer task.
	 * 
	 * @return The task.
	 * @see #setTask(TimerEntry, TimerTask)
	 */
	public static TimerTask getTask(TimerEntry e)
	{
		return e.task;
	}

	public static MessageHandler getListener(TimerEntry e)
	{
		return e.listener;
	}

	public static String getName(TimerEntry e)
	{
		return e.name;
	}
}
