package unnamed;

import java.util.Timer;
import java.util.Vector;

/**
 * Keeps pending entries that wait for a confirm by hash. Entries past their deadline are removed
 * and reported to their listener as failures.
 */
public final class TimerScheduler
{
	// entries
	private Vector entries = new Vector();

	// The timer to schedule the timer tasks on
	private Timer timer;

	// Singleton instance
	private static TimerScheduler _instance;

	// special codes
	private static final int[] specialCodes = new int[]
	{
	 ProtocolCommand.MESSAGE
	};

	/**
	 * Returns an instance to the {@link TimerScheduler} singleton.
	 * 
	 * @param timer
	 *            The timer to use. if this parameter is null, a new
	 *            {@link java.util.Timer} instance will be created.
	 * @return The instance to the {@link TimerScheduler} singleton.
	 */
	private static TimerScheduler getInstance(Timer timer)
	{
		// Not synchronized. The timer argument only counts on first creation and is ignored
		// afterwards.
		if (_instance == null)
		{
			_instance = new TimerScheduler();
			if (_instance.timer == null)
			{
				if (timer == null)
				{
					timer = new Timer();
				}
				_instance.timer = timer;
			}
		}
		return _instance;
	}

	/**
	 * Returns an instance to the {@link TimerScheduler} singleton.
	 * 
	 * @return The instance to the {@link TimerScheduler} singleton.
	 */
	public static TimerScheduler getInstance()
	{
		return getInstance(null);
	}

	/**
	 * Returns the hash code of an incoming request.
	 * 
	 * @param command
	 *            The client command whose data is to be hashed.
	 * @return The hash code of <code>command</code>.
	 * @see ProtocolCommand#getData()
	 */
	public static int hashOf(ProtocolCommand command)
	{
		return hashString(command.getData());
	}

	/**
	 * Returns the hash code of a string. The hash code will be a non-negative
	 * integer. The rate at which the string is traversed is dependent on the
	 * length of the string. Strings with 101 to 1000 characters will be
	 * traversed with a rate for every 10th character, and strings with more
	 * than 1000 characters will be traversed at a rate of every 1/10th the
	 * length of the string. For each character traversed, the function
	 * multiplies the current hash by 7 and adds the character code, then takes
	 * the value modulo 1,000,000.
	 * 
	 * @param s
	 *            The string whose hash code is to be returned.
	 * @return The hash code for <code>s</code>.
	 */
	public static int hashString(String s)
	{
		return computeHash(s);
	}

	/**
	 * Indicates if the incoming request is one of the "special codes".
	 * 
	 * @param command
	 *            The client request to check.
	 * @return One of the "special codes"?
	 */
	public static boolean isSpecialCode(ProtocolCommand command)
	{
		// specialCodes currently holds only ProtocolCommand.MESSAGE.
		boolean yep = false;
		int type = command.type;
		for (int i = 0; i < specialCodes.length; i++)
		{
			if (type == specialCodes[i])
			{
				yep = true;
				break;
			}
		}
		return yep;
	}

	/**
	 * Constructor. Constructs this object.
	 */
	private TimerScheduler()
	{
	}

	/**
	 * Schedule the specified MessageHandler to be notified this command was
	 * "seen".
	 * 
	 * @param l
	 *            the MessageHandler.
	 * @param command
	 *            the ProtocolCommand whose status is to be scheduled.
	 */
	public final void schedule(MessageHandler l, ProtocolCommand command)
	{
		// Expired entries are only purged when something is scheduled, unless an expiry task was
		// set.
		expireEntries();
		// 30-second deadline with no expiry task, so a timeout is reported only at a later purge.
		entries.addElement(new TimerEntry(this, hashOf(command), l, command.type, command.getData(), 30 * 1000));
	}

	/**
	 * Schedule the listener to be notified if the specified ID was "seen".
	 * Instead of a name, the ID is used for scheduling and cancelling. If this
	 * method has been called twice and the status is received, implementers can
	 * not expect to differentiate between this and if status was received once.
	 * 
	 * @param l
	 *            the MessageHandler.
	 * @param name
	 *            the ID whose status is to be scheduled.
	 */
	public final void scheduleNamed(MessageHandler l, String name)
	{
		expireEntries();
		entries.addElement(new TimerEntry(this, hashString(name), l, Integer.MIN_VALUE, name, 30000));
	}

	/**
	 * Schedule the listener to be notified if the specified ID was "seen". If
	 * the id was not seen by delay milliseconds from now the listener will be
	 * notified of a failure. Instead of a name, the ID is used for scheduling
	 * and cancelling. If this method has been called twice and the status is
	 * received, implementers can not expect to differentiate between this and
	 * if status was received once.
	 * 
	 * @param l
	 *            the MessageHandler.
	 * @param name
	 *            the ID whose status is to be scheduled.
	 * @param delay
	 *            the # of milliseconds before failure should be notified.
	 * @param expires
	 *            whether to schedule a task that expires the entry after delay
	 *            milliseconds.
	 */
	public final void scheduleWithDelay(MessageHandler l, String name, int delay, boolean expires)
	{
		expireEntries();
		// The same hash may be scheduled twice; confirm removes only the first matching entry.
		TimerEntry el = new TimerEntry(this, hashString(name), l, Integer.MIN_VALUE, name, delay);
		if (expires)
		{
			ExpiryTask task = new ExpiryTask(this, el);
			TimerEntry.setTask(el, task);
			timer.schedule(task, delay);
		}
		entries.addElement(el);
	}

	/**
	 * Schedule the listener to be notified if the specified ID was "seen". If
	 * the id was not seen by delay milliseconds from now the listener will be
	 * notified of a failure. Instead of a name, the ID is used for scheduling
	 * and cancelling. If this method has been called twice and the status is
	 * received, implementers can not expect to differentiate between this and
	 * if status was received once.
	 * 
	 * @param l
	 *            the MessageHandler.
	 * @param hash
	 *            instead of specifying a command, the caller specifies a hash.
	 *            this allows for multiplexing one listener to receive a status
	 *            for mulltiple IDs.
	 * @param name
	 *            the ID whose status is to be scheduled.
	 * @param delay
	 *            the # of milliseconds before failure should be notified.
	 * @param expires
	 *            whether to schedule a task that expires the entry after delay
	 *            milliseconds.
	 */
	public final void scheduleTimed(MessageHandler l, int hash, String name, int delay, boolean expires)
	{
		expireEntries();
		TimerEntry el = new TimerEntry(this, hash, l, Integer.MIN_VALUE, name, delay);
		if (expires)
		{
			ExpiryTask task = new ExpiryTask(this, el);
			TimerEntry.setTask(el, task);
			timer.schedule(task, delay);
		}
		entries.addElement(el);
	}

	/**
	 * Remove any expired listeners. These will be notified of errors as well.
	 */
	private void expireEntries()
	{
		TimerEntry el = null;
		long now = System.currentTimeMillis();
		// Listener callbacks run while the entries lock is held.
		synchronized (entries)
		{
			// the entries' delays differ: a later entry may expire before an earlier one
			for (int i = 0; i < entries.size();)
			{
				el = (TimerEntry) entries.elementAt(i);
				if (TimerEntry.getTime(el) < now)
				{
					// The entry is removed before firing, and i is not advanced, so the next
					// element is not skipped.
					entries.removeElementAt(i);
					fire(el, false);
				}
				else
				{
					i++;
				}
			}
		}
	}

	/**
	 * Returns the listener associated with <code>hash</code>.
	 * 
	 * @param hash
	 *            The hash of the listener.
	 * @return The listeners associated with this hash.
	 */
	private TimerEntry findEntry(int hash)
	{
		synchronized (entries)
		{
			TimerEntry r = null;
			// Only the first entry with a matching id is returned.
			for (int i = 0, max = entries.size(); i < max; i++)
			{
				TimerEntry el;
				if (TimerEntry.getId((el = (TimerEntry) entries.elementAt(i))) == hash)
				{
					r = el;
					break;
				}
			}
			return r;
		}
	}

	/**
	 * Notifies the listener scheduled for <code>hash</code> that it was seen
	 * and removes its entry.
	 * 
	 * @param hash
	 *            The hash of the entry.
	 * @return Always null.
	 */
	public final MessageHandler confirm(int hash)
	{
		// Cancelling the task stops a later failure report; even if it still runs, it finds no
		// entry to remove.
		TimerEntry el = findEntry(hash);
		if (el != null)
		{
			fire(el, true);
			entries.removeElement(el);
			if (TimerEntry.getTask(el) != null)
			{
				TimerEntry.getTask(el).cancel();
			}
		}
		return null;
	}

	/**
	 * Indicates whether an entry is scheduled for the given hash.
	 * 
	 * @param hash
	 *            The hash of the entry.
	 * @return true if an entry with this hash is scheduled.
	 */
	public final boolean isScheduled(int hash)
	{
		return(findEntry(hash) != null);
	}

	/**
	 * Computes the hash code of a string.
	 * 
	 * @param data
	 *            The string to hash.
	 * @return The hash code of <code>data</code>.
	 */
	private static int computeHash(String data)
	{
		int hash = 0;
		// Example: "ab" gives 97, then 97*7+98 = 777. An empty string gives 0.
		char[] chars = data.toCharArray();
		int rate = 1;
		// Length 500 samples every 10th character (50 in all); length 5000 samples every 500th (10
		// in all).
		if (chars.length > 1000)
		{
			rate = chars.length / 10;
		}
		else if (chars.length > 100)
		{
			rate = 10;
		}
		int depth = 1000000;
		for (int i = 0, max = chars.length; i < max; i += rate)
		{
			hash = (hash * 7) + chars[i];
			// Staying below 1,000,000 keeps hash*7 plus a char inside int range, so the result is
			// never negative.
			hash = hash % depth;
		}
		return hash;
	}

	/**
	 * Fires the entry. Its listener is told that the entry was seen, or else
	 * that it failed, in which case the entry's timer task is cancelled.
	 * 
	 * @param el
	 *            The entry to fire.
	 * @param seen
	 *            true if the entry was seen, false if it failed.
	 */
	private static void fire(TimerEntry el, boolean seen)
	{
		MessageHandler l = TimerEntry.getListener(el);
		// An entry without a listener is dropped silently.
		if (l != null)
		{
			if (seen)
			{
				l.onConfirmed(TimerEntry.getId(el), TimerEntry.getName(el));
			}
			else
			{
				// Only the failure path cancels the task here; on success confirm cancels it.
				if (TimerEntry.getTask(el) != null)
				{
					TimerEntry.getTask(el).cancel();
				}
				l.onTimedOut(TimerEntry.getId(el));
			}
		}
	}

	public static Vector getEntries(TimerScheduler scheduler)
	{
		// Returns the live Vector, not a copy; removals act on the scheduler.
		return scheduler.entries;
	}

	public static void fireEntry(TimerScheduler scheduler, TimerEntry el, boolean seen)
	{
		fire(el, seen);
	}
}
