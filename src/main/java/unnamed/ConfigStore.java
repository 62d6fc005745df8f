package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

public final class ConfigStore
{
	/*
	 * Key/value pairs read from a config file in the jar. Each line holds a
	 * key and a value separated by a tab.
	 */
	private static Hashtable config;

	public static void loadConfig(Object context)
	{
		InputStream in = null;
		try
		{
			// config.txt takes precedence over config_test.txt. If neither exists, config stays
			// null and getValue returns null.
			if ((in = context.getClass().getResourceAsStream("/config.txt")) == null)
			{
				in = context.getClass().getResourceAsStream("/config_test.txt");
			}
			if (in == null)
			{
				return;
			}
			String key = "", value = "";
			boolean gotValue = false;
			// Each load replaces the whole table; a duplicate key keeps its last value.
			config = new Hashtable();
			for (;;)
			{
				int i;
				// Each byte becomes one char, so multibyte characters turn into several chars.
				i = in.read();
				if (i < 0)
				{
					break;
				}
				switch (i)
				{
				case '\n':
					config.put(key, value);
					Util.log("*** " + key + "=" + value);
					key = value = "";
					gotValue = false;
					break;
				case '\r':
					// ignore
					break;
				// Every tab is dropped. After the first tab, all further text goes to the value.
				case '\t':
					gotValue = true;
					break;
				default:
					if (!gotValue)
					{
						key += ((char) i);
					}
					else
					{
						value += ((char) i);
					}
					break;
				}
			}
			// the last line may end without a newline
			if (key.length() > 0)
			{
				config.put(key, value);
			}
		}
		catch (Exception ex)
		{
			Util.log("Error reading config file", ex);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception ex) {}
		}
	}

	public static String getValue(String key)
	{
		if (config == null)
		{
			return null;
		}
		return (String) config.get(key);
	}
}
