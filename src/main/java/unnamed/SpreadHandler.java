package unnamed;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SpreadHandler implements MessageHandler {
	private static SpreadHandler instance = null;
	private Hashtable settings = null;
	private int spreadCount;
	private int spreadCountDuringNotification;
	private int spreadCountToNotify;
	private static String MY_ID_KEY = "MYID";
	private static String HOST_ID_KEY = "HOSTID";
	private static String HOST_NUMBER_KEY = "HOSTNUMBER";
	private static String SPREAD_COUNT_KEY="SPREADCOUNT";
	private static String SPREAD_COUNT_TO_NOTIFY_KEY="SPREADCOUNTTONOTIFY";
	private static String SPREAD_COUNT_DURING_NOTIFICATION_KEY="SPREADCOUNTDURINGNOTIFICATION";
	private SERC_IM spreadIm;
	private Vector listeners = new Vector();
	private Object lock = new Object();
	private Random random = new Random();
	private static int RANDOM_LIMIT = 1000000;

	private SpreadHandler() {
		try {
			synchronized (this.lock) {
				Util.log("SpreadHandler::SpreadHandler");
				this.readSpreadData();
				if (settings.isEmpty()) {
					this.setDefaults();
				}
				spreadCount = Integer.parseInt(settings.get(SPREAD_COUNT_KEY).toString());
				this.spreadCountToNotify = Integer.parseInt(settings.get(SPREAD_COUNT_TO_NOTIFY_KEY).toString());
				this.spreadCountDuringNotification = Integer.parseInt(settings.get(SPREAD_COUNT_DURING_NOTIFICATION_KEY).toString());
				if(spreadCountDuringNotification != 0){
					this.spreadCountToNotify += spreadCountDuringNotification;
					this.spreadCountDuringNotification = 0;
				}
			}
		} catch (Exception ex) {
			Util.log("SpreadHandler::SpreadHandler - Error during initializng SpreadHandler");			
		}
	}

	private void setDefaults() {
		this.settings.put(HOST_NUMBER_KEY, "0");
		this.settings.put(HOST_ID_KEY, "0");
		this.settings.put(MY_ID_KEY, this.randomId(RANDOM_LIMIT));
		this.settings.put(SPREAD_COUNT_KEY, "0");
		this.settings.put(SPREAD_COUNT_TO_NOTIFY_KEY, "0");
		this.settings.put(SPREAD_COUNT_DURING_NOTIFICATION_KEY, "0");
		this.writeSpreadData();
	}
	
	private void readSpreadData() {
		settings = new Hashtable();
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Spread", true,
					RecordStore.AUTHMODE_PRIVATE, false);
			RecordEnumeration enumer = recordStore.enumerateRecords(null,
					null, false);
			while (enumer.hasNextElement()) {
				int recordId = enumer.nextRecordId();
				byte[] data = recordStore.getRecord(recordId);
				String dataStr = new String(data);
				Vector rows = Util.split(dataStr, '\u0003');
				for (int i = 0; i < rows.size(); i++) {
					Vector list = Util.split((String) rows.elementAt(i),
							'\u001e');
					settings.put(list.elementAt(0), list.elementAt(1));
				}
			}
		} catch (Exception e) {
			Util.log("SpreadHandler.readSpreadData: ", e);
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
				Util.log("SpreadHandler.readSpreadData: ", e);
			}
		}
	}

	private void writeSpreadData() {
		this.settings.put(SPREAD_COUNT_KEY, Integer.toString(spreadCount));
		this.settings.put(SPREAD_COUNT_TO_NOTIFY_KEY, Integer.toString(spreadCountToNotify));
		this.settings.put(SPREAD_COUNT_DURING_NOTIFICATION_KEY, Integer.toString(spreadCountDuringNotification));
		StringBuffer b = new StringBuffer(settings.size() * 30);
		Enumeration enumer = settings.keys();
		while (enumer.hasMoreElements()) {
			String key = (String) enumer.nextElement();
			if (b.length() > 0) {
				b.append('\u0003');
			}
			b.append(key);
			b.append('\u001e');
			b.append((String) settings.get(key));
		}
		String data = b.toString();
		RecordStore recordStore = null;
		try {
			try {
				RecordStore.deleteRecordStore("Spread");
			} catch (RecordStoreNotFoundException rsne) {
				Util.log("SpreadHandler.writeSettings: ", rsne);
			}

			recordStore = RecordStore.openRecordStore("Spread", true,
					RecordStore.AUTHMODE_PRIVATE, true);
			byte[] buf = data.getBytes();
			recordStore.addRecord(buf, 0, buf.length);
		} catch (Exception e) {
			Util.log("SpreadHandler.writeSettings: ", e);
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
				Util.log("SpreadHandler.writeSettings: ", e);
			}
		}
	}

	public static SpreadHandler getInstance() {
		if (instance == null) {
			instance = new SpreadHandler();
		}
		return instance;
	}

	public final String getMyId(){
		return this.settings.get(SpreadHandler.MY_ID_KEY).toString();
	}
	
	private String getHostId() {
		return this.settings.get(SpreadHandler.HOST_ID_KEY).toString();
	}

	public final void setHostNumber(String sourceNumber) {
		if (sourceNumber != null) {
			this.settings.put(HOST_NUMBER_KEY, sourceNumber);
			synchronized (this.lock) {
				this.spreadCountToNotify += 1;
				this.writeSpreadData();
			}
		}
	}

	public final void setHostId(String hostId) {
		 if(hostId != null){
			 synchronized (this.lock){
				 this.settings.put(HOST_ID_KEY, hostId);
				 if(this.spreadCountToNotify != 0 && !"0".equals(this.getHostNumber())
						 && !"0".equals(this.getHostId())){
					 this.spreadCountDuringNotification = spreadCountToNotify;
					 this.spreadCountToNotify = 0;						
					 this.spreadIm.sendMessage(this.buildNotifyMessage());
				 }
				 this.writeSpreadData();
			 }
		 }
	}
	
	public final void mergePendingCount(){
		 synchronized (this.lock){
			 this.spreadCountToNotify += this.spreadCountDuringNotification;
			 this.spreadCountDuringNotification = 0;
			 this.writeSpreadData();
		 }
	}
	
	public final void onConfirmed(int id, String name) {		
		synchronized (this.lock) {
			this.spreadCountDuringNotification = 0;
			if(this.spreadCountToNotify != 0){
				this.spreadCountDuringNotification = spreadCountToNotify;
				this.spreadCountToNotify = 0;
				this.spreadIm.sendMessage(this.buildNotifyMessage());
			}
			this.writeSpreadData();
		}
	}
	
	public final void onTimedOut(int id) {
		synchronized (this.lock) {
			spreadCountToNotify += spreadCountDuringNotification;
			spreadCountDuringNotification = spreadCountToNotify;
			this.spreadCountToNotify = 0;
			this.writeSpreadData();
			spreadIm.sendMessage(this.buildNotifyMessage());
		}
	}
	
	private String buildNotifyMessage() {
		StringBuffer msg = new StringBuffer();
		msg.append(this.settings.get(SpreadHandler.HOST_NUMBER_KEY).toString());
		msg.append("\t");
		msg.append(this.randomId(0));
		msg.append("\t");
		msg.append(this.spreadCountDuringNotification);
		msg.append("\t");
		msg.append(this.settings.get(SpreadHandler.HOST_ID_KEY).toString());
		return msg.toString();
	}
	
	public final String getHostNumber() {
		return this.settings.get(HOST_NUMBER_KEY).toString();
	}

	private String randomId(int randomLimit) {
		if (randomLimit != 0) {
			return Integer.toString(this.random.nextInt(randomLimit));
		} else {
			return Integer.toString(this.random.nextInt());
		}
	}

	public final int getSpreadCount() {
		synchronized (this.lock) {
			return this.spreadCount;
		}
	}

	public final void addSpreadCount(int addCount) {
		synchronized (this.lock) {
			Enumeration enumer = listeners.elements();
			while (enumer.hasMoreElements()) {
				SpreadCountListener listener = (SpreadCountListener) enumer
						.nextElement();
				listener.onSpreadCountChanged(spreadCount + addCount);
			}
			if(this.spreadCountDuringNotification == 0){
				this.spreadCount += addCount;
				if (!"0".equals(this.getHostNumber()) && !"0".equals(this.getHostId())) {
					this.spreadCountToNotify += addCount;
					this.spreadCountDuringNotification = this.spreadCountToNotify;
					this.spreadCountToNotify = 0;
					if(spreadIm!=null){
						this.spreadIm.sendMessage(this.buildNotifyMessage());
					}					
				}
			}else {
				this.spreadCount += addCount;
				this.spreadCountToNotify += addCount;
			}
			this.writeSpreadData();
		}
	}

	public final void setIm(SERC_IM im) {
		this.spreadIm = im;
		if(this.spreadCountToNotify != 0 && !"0".equals(this.getHostNumber())
				&& !"0".equals(this.getHostId())){
			synchronized (this.lock) {
				this.spreadCountDuringNotification = spreadCountToNotify;
				this.spreadCountToNotify = 0;
				this.writeSpreadData();
				this.spreadIm.sendMessage(this.buildNotifyMessage());
			}
		}
	}
	
	public final void addSpreadCountListener(SpreadCountListener listener) {
		if (listener != null) {
			if (!listeners.contains(listener)) {
				listeners.addElement(listener);
				listener.onSpreadCountChanged(this.spreadCount);
			}
		} else {
			Util.log("SpreadHandler::addSpreadCountListener - Listener is empty");
		}
	}
}
