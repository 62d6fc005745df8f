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
	private static Object lock = new Object();
	public static Vector pendingSearches = new Vector(4);
	public static Vector recentNumbers = new Vector();
	private static long delayMillis = 2000L;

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
				search = (Object[]) pendingSearches.firstElement();
				host = (ScreenHost) search[0];
				number = (String) search[1];
				kind = ((Character) search[2]).charValue();
			}
			try
			{
				Thread.sleep(delayMillis);
			}
			catch (InterruptedException interruptedexception)
			{
			}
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
				host.handleCommand(105, "" + kind + "\t" + readAllContacts(), null);
			}
			synchronized (lock)
			{
				pendingSearches.removeElement(search);
				if (pendingSearches.size() != 0)
					continue;
			}
			break;
		} while (true);
	}

	private static String lookupName(String find)
	{
		ContactList contactlist = null;
		String found = null;
		boolean matched = false;
		int fieldIndex;
		try
		{
			PIM pim = PIM.getInstance();
			contactlist = (ContactList) pim.openPIMList(1, 1);
			Contact search = contactlist.createContact();
			// the native search is given at most the last seven characters
			String suffix;
			if (find.length() < 7)
				suffix = find;
			else
				suffix = find.substring(find.length() - 7);
			search.addString(115, 0, suffix);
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
				int numberCount = contact.countValues(115);
				fieldIndex = 0;
				while (fieldIndex < numberCount)
				{
					String current = contact.getString(115, fieldIndex);
					if (find.length() > 7 && current.length() > 7 && (!find.startsWith("+") || !current.startsWith("+")))
					{
						if (!current.endsWith(suffix))
						{
							fieldIndex++;
							continue;
						}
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
						if (longest < equal)
						{
							longest = equal;
							found = null;
							if (contactlist.isSupportedField(105))
								found = contact.getString(105, 0);
							else if (contactlist.isSupportedField(106))
							{
								String names[] = contact.getStringArray(106, 0);
								if (names != null)
								{
									if (contactlist.isSupportedArrayElement(106, 1) && names[1] != null && names[1].length() > 0)
										found = names[1];
									if (contactlist.isSupportedArrayElement(106, 0) && names[0] != null && names[0].length() > 0)
									{
										if (found == null)
											found = "";
										else
											found = found + " ";
										found = found + names[0];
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
						if (contactlist.isSupportedField(105))
							found = contact.getString(105, 0);
						else if (contactlist.isSupportedField(106))
						{
							String names[] = contact.getStringArray(106, 0);
							if (names != null)
							{
								if (contactlist.isSupportedArrayElement(106, 1) && names[1] != null && names[1].length() > 0)
									found = names[1];
								if (contactlist.isSupportedArrayElement(106, 0) && names[0] != null && names[0].length() > 0)
								{
									if (found == null)
										found = "";
									else
										found = found + " ";
									found = found + names[0];
								}
							}
						}
						if (found == null)
							found = current;
						matched = true;
						Util.log("Found perfect match");
					}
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
			try
			{
				contactlist.close();
			}
			catch (Exception exception3)
			{
			}
		}
		if (found != null)
			Util.log("doSearchNumber: Found " + found);
		else
			Util.log("No match!");
		return found;
	}

	private static String readAllContacts()
	{
		Util.log("doGetPhonebook start");

		ContactList contactlist = null;
		String result = "";
		String name;
		try
		{
			PIM pim = PIM.getInstance();
			contactlist = (ContactList) pim.openPIMList(1, 1);
			Util.log("Searching phonebook for all items");
			Enumeration enumeration = contactlist.items();
			while (enumeration.hasMoreElements())
			{
				try
				{
					PIMItem contact = (PIMItem) enumeration.nextElement();
					for (int index = 0; index < contact.countValues(115); index++)
					{
						String number = contact.getString(115, index);
						name = null;
						if (contactlist.isSupportedField(105))
							name = contact.getString(105, 0);
						else if (contactlist.isSupportedField(106))
						{
							String names[] = contact.getStringArray(106, 0);
							if (names != null)
							{
								if (contactlist.isSupportedArrayElement(106, 1) && names[1] != null && names[1].length() > 0)
									name = names[1];
								if (contactlist.isSupportedArrayElement(106, 0) && names[0] != null && names[0].length() > 0)
								{
									if (name == null)
										name = "";
									else
										name = name + " ";
									name = name + names[0];
								}
							}
						}
						if (name == null)
							name = number;
						int fieldAttr = contact.getAttributes(115, index);
						result = result + name + '\027' + number + '\027' + fieldAttr + '\003';
					}
				}
				catch (Exception exception2)
				{
					Util.log("Error reading a contact in PhoneBook.doSearchNumber", exception2);
				}
			}
		}
		catch (Exception e)
		{
			Util.log("Error in PhoneBook.doSearchNumber", e);
			result = null;
		}
		finally
		{
			try
			{
				contactlist.close();
			}
			catch (Exception exception4)
			{
			}
		}
		Util.log("doGetPhonebook end");
		return result;
	}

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
