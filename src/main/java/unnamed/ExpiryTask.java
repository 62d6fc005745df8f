package unnamed;

import java.util.TimerTask;

public final class ExpiryTask extends TimerTask
{
	private TimerScheduler parent;

	private TimerEntry el;

	public ExpiryTask(TimerScheduler parent, TimerEntry el)
	{
		this.parent = parent;
		if (el == null)
		{
			throw new IllegalArgumentException("el cannot be null");
		}
		this.el = el;
	}

	/**
	 * Run the task. If the entry is still scheduled, it is removed and fired
	 * as failed.
	 * 
	 * @see TimerTask#run()
	 * @see TimerScheduler#fire(TimerEntry, boolean)
	 */
	public final void run()
	{
		// Exceptions are swallowed because an uncaught one would stop the shared java.util.Timer.
		try
		{
			// removeElement fails if confirm or an expiry sweep already took the entry, so it is
			// never fired twice.
			if (TimerScheduler.getEntries(parent).removeElement(el))
			{
				TimerScheduler.fireEntry(parent, el, false);
			}
		}
		catch (Exception ex)
		{
		}
	}
}
