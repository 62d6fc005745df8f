/*
 * Keeps connection state as three public flags that setStatus derives from an integer code; each
 * code sets some flags and leaves the rest as they were.
 */
package unnamed;

public final class ConnectionStatus
{
	// Initialization
	public ConnectionStatus()
	{
		// Code 1 starts the server side idle with nothing connected; status is still 0 here, so
		// this first call always logs.
		setStatus(1);
	}

	private int status;

	public boolean connectedServer;

	public boolean idleServer;

	public boolean connectedClient;

	public final void setStatus(int status)
	{
		switch (status)
		{
		case 1:
			connectedServer = false;
			idleServer = true;
			connectedClient = false;
			break;

		case 3:
		case 4:
			break;

		case 15:
			connectedServer = false;
			idleServer = false;
			break;

		case 16:
			connectedServer = true;
			idleServer = false;
			break;

		case 17:
			connectedClient = false;
			break;

		case 18:
			connectedClient = false;
			break;

		case 19:
			connectedClient = true;
			break;

		case 20:
			connectedServer = true;
			idleServer = false;
			connectedClient = true;
			break;

		case 21:
			connectedClient = false;
			break;

		case 22:
			connectedServer = false;
			idleServer = false;
			break;

		// Returns before status is stored, so code 99 is neither recorded nor logged.
		case 99:
			// Ignore
			return;

		default:
			throw new IllegalArgumentException("Parameter error to Status.setStatus");
		}
		if (this.status != status)
		{
			Util.log("Status::setStatus " + status + " isConnectedServer:" + connectedServer + " isIdleServer:"
					+ idleServer + " isConnectedClient:" + connectedClient);
		}
		this.status = status;
	}
}
