/*
 * Queues phone-book requests and answers them one at a time on a background worker thread.
 * Requests live in a static queue shared under one lock. The constructor adds a request and starts
 * a worker only if the queue was empty. run then handles each head request after a delay and
 * passes the text result to the host's handleCommand with code 105. Number requests resolve a name
 * from a native seven-character suffix search plus tail matching; whole-book requests list every
 * phone number.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Queues phone book searches (a name for a phone number, or the whole phone
 * book) and runs them on a background thread.
 */
public final class PhoneBookSearcher implements Runnable
{
	/**
	 * Guards both vectors; the worker and constructors check and change the queue size under it.
	 */
	private static Object lock = new Object();
	/**
	 * Entries are Object[3] of host, number and kind; the head stays queued until its result is
	 * delivered.
	 */
	public static Vector pendingSearches = new Vector(4);
	/**
	 * Numbers already requested, capped at 127 by dropping the oldest; a whole-book request
	 * records null here.
	 */
	public static Vector recentNumbers = new Vector();
	/**
	 * Pause taken before each request, changed through setDelayMillis.
	 */
	private static long delayMillis = 2000L;

	/**
	 * Enqueues a request. A null number is accepted only for kind 'P'; other null requests return
	 * without queueing. A number already in recentNumbers throws IllegalArgumentException.
	 */
	public PhoneBookSearcher(ScreenHost host, String number, char kind)
	{
		Util.log("searchNumber with " + number);
		synchronized (lock)
		{
			if (number != null)
			{
				if (recentNumbers.contains(number))
					throw new IllegalArgumentException("Already searched");
			}
			else if (kind != 'P')
				return;
			Object[] search = new Object[3];
			search[0] = host;
			search[1] = number;
			search[2] = new Character(kind);
			pendingSearches.addElement(search);
			// Size 1 means no worker was running. Otherwise the running worker sees the new entry
			// when it checks the size after removing its own.
			if (pendingSearches.size() == 1)
			{
				new Thread(this).start();
			}
			recentNumbers.addElement(number);
			if (recentNumbers.size() > 127)
				recentNumbers.removeElementAt(0);
			return;
		}
	}

	public PhoneBookSearcher()
	{
	}

	public void run()
	{
		do
		{
			Object[] search;
			ScreenHost host;
			String number;
			char kind;
			synchronized (lock)
			{
				// The head is read but not removed, so the queue stays non-empty and constructors
				// start no second worker.
				search = (Object[]) pendingSearches.firstElement();
				host = (ScreenHost) search[0];
				number = (String) search[1];
				kind = ((Character) search[2]).charValue();
			}
			try
			{
				// Sleeps outside the lock so new requests can be queued meanwhile; an interrupt
				// only shortens the wait.
				Thread.sleep(delayMillis);
			}
			catch (InterruptedException e)
			{
			}
			// The reply is kind, number, tab, name, with the name left empty when none is found.
			// For example, kind 'S', number "5551234" and name "Ann" give "S5551234\tAnn".
			if (number != null)
			{
				String name = lookupName(number);
				if (name != null)
					host.handleCommand(105, "" + kind + number + '\t' + name, null);
				else
					host.handleCommand(105, "" + kind + number + '\t', null);
			}
			else
			{
				// If readAllContacts returns null, the concatenation inserts "null".
				host.handleCommand(105, "" + kind + "\t" + readAllContacts(), null);
			}
			synchronized (lock)
			{
				// Removal and the empty check share one lock with enqueueing, so each request is
				// either seen by this worker or starts a new one.
				pendingSearches.removeElement(search);
				if (pendingSearches.size() != 0)
					continue;
			}
			break;
		} while (true);
	}

	/**
	 * An exact string match returns at once; otherwise the contact whose number shares the longest
	 * tail is kept. Returns null when nothing matched.
	 */
	private static String lookupName(String find)
	{
		ContactList contactlist = null;
		String found = null;
		boolean matched = false;
		int fieldIndex;
		try
		{
			PIM pim = PIM.getInstance();
			contactlist = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			Contact search = contactlist.createContact();
			// the native search is given at most the last seven characters
			String suffix;
			// For example, "+441234567890" gives the suffix "4567890".
			if (find.length() < 7)
				suffix = find;
			else
				suffix = find.substring(find.length() - 7);
			search.addString(Contact.TEL, PIMItem.ATTR_NONE, suffix);
			Util.log("Searching phonebook for " + suffix);
			Util.log("PHONEBOOKSEARCH start Searching phonebook for " + suffix);
			Enumeration enumeration = contactlist.items(search);
			Util.log("PHONEBOOKSEARCH end native");
			// length of the longest matching tail found so far
			int longest = 0;
			int contact_count = 0;
			while (!matched && enumeration.hasMoreElements())
			{
				contact_count++;
				Contact contact = (Contact) enumeration.nextElement();
				int numberCount = contact.countValues(Contact.TEL);
				fieldIndex = 0;
				while (fieldIndex < numberCount)
				{
					String current = contact.getString(Contact.TEL, fieldIndex);
					// Tail matching applies only when both numbers exceed seven characters and not
					// both start with "+"; otherwise the strings must be equal.
					if (find.length() > 7 && current.length() > 7 && (!find.startsWith("+") || !current.startsWith("+")))
					{
						if (!current.endsWith(suffix))
						{
							fieldIndex++;
							continue;
						}
						// Starts at 7 because the suffix already matched, then compares one more
						// trailing character per step. For example, "0201234567" against
						// "+31201234567" matches up to position 9 from the end and fails at 10,
						// leaving 9.
						int equal = 7;
						do
						{
							if (find.length() <= equal || current.length() <= equal)
								break;
							if (find.charAt(find.length() - ++equal) != current.charAt(current.length() - equal))
							{
								equal--;
								break;
							}
						}
						while (true);
						// Only a strictly longer tail replaces the kept name, so ties keep the
						// earlier contact.
						if (longest < equal)
						{
							longest = equal;
							found = null;
							// Name choice: formatted name, else given and family names joined by a
							// space, else the number itself.
							if (contactlist.isSupportedField(Contact.FORMATTED_NAME))
								found = contact.getString(Contact.FORMATTED_NAME, 0);
							else if (contactlist.isSupportedField(Contact.NAME))
							{
								String names[] = contact.getStringArray(Contact.NAME, 0);
								if (names != null)
								{
									if (contactlist.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN) && names[Contact.NAME_GIVEN] != null && names[Contact.NAME_GIVEN].length() > 0)
										found = names[Contact.NAME_GIVEN];
									if (contactlist.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY) && names[Contact.NAME_FAMILY] != null && names[Contact.NAME_FAMILY].length() > 0)
									{
										if (found == null)
											found = "";
										else
											found = found + " ";
										found = found + names[Contact.NAME_FAMILY];
									}
								}
							}
							if (found == null)
								found = current;
							Util.log("Found one possible name");
						}
						fieldIndex++;
						continue;
					}
					else
					{
						if (find.compareTo(current) != 0)
						{
							fieldIndex++;
							continue;
						}
						found = null;
						if (contactlist.isSupportedField(Contact.FORMATTED_NAME))
							found = contact.getString(Contact.FORMATTED_NAME, 0);
						else if (contactlist.isSupportedField(Contact.NAME))
						{
							String names[] = contact.getStringArray(Contact.NAME, 0);
							if (names != null)
							{
								if (contactlist.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN) && names[Contact.NAME_GIVEN] != null && names[Contact.NAME_GIVEN].length() > 0)
									found = names[Contact.NAME_GIVEN];
								if (contactlist.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY) && names[Contact.NAME_FAMILY] != null && names[Contact.NAME_FAMILY].length() > 0)
								{
									if (found == null)
										found = "";
									else
										found = found + " ";
									found = found + names[Contact.NAME_FAMILY];
								}
							}
						}
						if (found == null)
							found = current;
						matched = true;
						Util.log("Found perfect match");
					}
					// Reached only after an exact match; leaves the field loop, and matched ends
					// the contact loop.
					break;
				}
				if (enumeration.hasMoreElements())
					Thread.yield();
			}
			Util.log("PHONEBOOKSEARCH end search:found:" + contact_count);
		}
		catch (Exception e)
		{
			Util.log("Error in PhoneBook.doSearchNumber", e);
		}
		finally
		{
			// Any failure while closing, including a list that never opened, is ignored.
			try
			{
				contactlist.close();
			}
			catch (Exception e)
			{
			}
		}
		if (found != null)
			Util.log("doSearchNumber: Found " + found);
		else
			Util.log("No match!");
		return found;
	}

	/**
	 * Builds one record per phone value: name, char 23, number, char 23, attribute bits, char 3. A
	 * contact that fails is logged and skipped, but records already added from it stay.
	 */
	private static String readAllContacts()
	{
		Util.log("doGetPhonebook start");

		ContactList contactlist = null;
		String result = "";
		String name;
		try
		{
			PIM pim = PIM.getInstance();
			contactlist = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			Util.log("Searching phonebook for all items");
			Enumeration enumeration = contactlist.items();
			while (enumeration.hasMoreElements())
			{
				try
				{
					PIMItem contact = (PIMItem) enumeration.nextElement();
					for (int index = 0; index < contact.countValues(Contact.TEL); index++)
					{
						String number = contact.getString(Contact.TEL, index);
						name = null;
						if (contactlist.isSupportedField(Contact.FORMATTED_NAME))
							name = contact.getString(Contact.FORMATTED_NAME, 0);
						else if (contactlist.isSupportedField(Contact.NAME))
						{
							String names[] = contact.getStringArray(Contact.NAME, 0);
							if (names != null)
							{
								if (contactlist.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN) && names[Contact.NAME_GIVEN] != null && names[Contact.NAME_GIVEN].length() > 0)
									name = names[Contact.NAME_GIVEN];
								if (contactlist.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY) && names[Contact.NAME_FAMILY] != null && names[Contact.NAME_FAMILY].length() > 0)
								{
									if (name == null)
										name = "";
									else
										name = name + " ";
									name = name + names[Contact.NAME_FAMILY];
								}
							}
						}
						if (name == null)
							name = number;
						int fieldAttr = contact.getAttributes(Contact.TEL, index);
						// For example, "Ann" with "5551234" and attributes 0 adds Ann, char 23,
						// 5551234, char 23, 0, char 3.
						result = result + name + '\027' + number + '\027' + fieldAttr + '\003';
					}
				}
				catch (Exception e)
				{
					Util.log("Error reading a contact in PhoneBook.doSearchNumber", e);
				}
			}
		}
		catch (Exception e)
		{
			Util.log("Error in PhoneBook.doSearchNumber", e);
			// Failures opening or iterating the list discard the partial result and return null.
			result = null;
		}
		finally
		{
			try
			{
				contactlist.close();
			}
			catch (Exception e)
			{
			}
		}
		Util.log("doGetPhonebook end");
		return result;
	}

	/**
	 * True while a request is queued or still being handled, because the head is removed only
	 * after delivery.
	 */
	public static boolean hasPending()
	{
		boolean flag = false;
		synchronized (lock)
		{
			flag = pendingSearches.size() > 0;
		}
		return flag;
	}

	public static boolean wasSearched(String number)
	{
		synchronized (lock)
		{
			return recentNumbers.contains(number);
		}
	}

	public static void setDelayMillis(long num)
	{
		delayMillis = num;
	}
}
