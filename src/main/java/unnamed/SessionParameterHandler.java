/*
 * Builds and sends one request to get or set session parameters and routes the server's reply to a
 * callback. A handler is created for "SET" or "GET", filled with addParam or addKey, given an
 * optional callback and committed once. commit sends a comma-separated request tagged with a
 * random id; when a callback is set it also registers a 30-second timer and a pending entry.
 * handleServerCommand stores a matching reply on its handler and confirms the id with the timer
 * scheduler. The MessageHandler callbacks onConfirmed and onTimedOut then report a parsed table or
 * null.
 */
package unnamed;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class SessionParameterHandler implements MessageHandler {

    /**
     * Once true, every mutator and commit throws IllegalStateException.
     */
    private boolean committed = false;

    private Object requestType;

    /**
     * Maps keys to values for SET, or to NO_VALUE for GET; set to null after commit.
     */
    private Hashtable params = new Hashtable();

    private String sessionId;

    private String phone;

    private SendMedia media;

    private SERC_IM callback;

    private static final Object NO_VALUE = new Object(); // difference between null and not existing

    /**
     * Raw reply text, set by handleServerCommand before it confirms the timer, and read by
     * onConfirmed.
     */
    private String response;

    private static Random random = new Random();

    /**
     * Shared by all handlers: maps an Integer request id to the handler awaiting its reply; only
     * handlers with a callback are entered.
     */
    private static Hashtable pendingRequests = new Hashtable();

    /**
     * Reached only through create; an unknown type or a null argument throws
     * IllegalArgumentException, and a null requestType throws NullPointerException from equals.
     */
    private SessionParameterHandler(SendMedia media, String sessionId,
            String phone, Object requestType) {
        if (!(requestType.equals("SET") || requestType.equals("GET"))) {
            throw new IllegalArgumentException("unknown request type");
        }
        if (media == null) {
            throw new IllegalArgumentException("send media cannot be null");
        }
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionID cannot be null");
        }
        if (phone == null) {
            throw new IllegalArgumentException("phone cannot be null");
        }
        this.sessionId = sessionId;
        this.phone = phone;
        this.media = media;
        this.requestType = requestType;
    }

    public final void addKey(String key) throws IllegalStateException {
        if (committed) {
            throw new IllegalStateException("commited");
        }
        if (requestType == "SET") {
            throw new IllegalStateException("handler of type REQUEST_SET");
        }
        // Stored with the NO_VALUE marker, since a GET request sends key names only.
        params.put(key, NO_VALUE);
    }

    public final void addParam(String key, String value)
            throws IllegalStateException {
        if (committed) {
            throw new IllegalStateException("commited");
        }
        if (requestType == "GET") {
            throw new IllegalStateException("handler of type REQUEST_GET");
        }
        // Adding the same key twice keeps the last value.
        params.put(key, value);
    }

    public final void setCallback(SERC_IM callback)
            throws IllegalStateException {
        if (committed) {
            throw new IllegalStateException("commited");
        }
        this.callback = callback;
    }

    /**
     * Draws random ids, which may be negative, until one is not already scheduled, so the id can
     * key both the timer and pendingRequests.
     */
    public final synchronized int commit() throws IllegalStateException {
        if (committed) {
            throw new IllegalStateException("commited");
        }
        int requestId;
        do {
            requestId = random.nextInt();
        } while (TimerScheduler.getInstance().isScheduled(requestId));

        final String req = buildRequest(String.valueOf(requestId));

        // Without a callback there is no timer and no pending entry, so handleServerCommand finds
        // no handler for the reply.
        if (callback != null) {
            TimerScheduler.getInstance()
                    .scheduleTimed(this, requestId, req, 30000, false);
            pendingRequests.put(new Integer(requestId), this);
        }
        ProtocolCommand cmd = new ProtocolCommand(ProtocolCommand.SESSION_PARAMETER, req);
        media.send(cmd);
        // params and media are dropped after sending; the committed flag then blocks reuse.
        params = null;
        media = null;
        committed = true;
        return requestId;
    }

    /**
     * Parses a reply of the form "id,status,k=v,...". For GET with statusOk, each pair from the
     * third field on goes into the table, e.g. "42,<ok>,a=1,b=2" gives {a=1, b=2}. Pairs without
     * '=' are skipped; SET, any other status or a parse error gives null.
     */
    public final void onConfirmed(int requestId, String request) {

        Hashtable retVal = null;

        final String r = response;

        try {
            Vector v = Util.split(r, ',');

            System.out.println("confirmed:param=" + r);

            if (v.size() >= 2) {
                Object done = v.elementAt(1);
                if (StatusValues.statusOk.equals(done)) {
                    if ("GET".equals(requestType)) {
                        Hashtable values = new Hashtable(v.size() - 2);
                        for (int i = 2; i < v.size(); i++) {
                            Vector pair = Util.split((String) v.elementAt(i),
                                    '=');
                            if (pair.size() >= 2) {
                                values.put(pair.elementAt(0),
                                        pair.elementAt(1));
                            }
                        }
                        retVal = values;
                    }
                } else if (StatusValues.statusFo.equals(done)) {
                }
            }
        } catch (Exception e) {
            Util.log("SessionParameterHandler:confirmed:", e);
        } finally {
            // In finally, so the pending entry is removed and a set callback hears back even after
            // an error.
            pendingRequests.remove(new Integer(requestId));
            if (callback != null) {
                callback.onSessionParameters(requestType, retVal);
            }
        }

    }

    public final void onTimedOut(int requestId) {
        pendingRequests.remove(new Integer(requestId));
        if (callback != null) {
            // A null result tells the callback that no reply came in time.
            callback.onSessionParameters(requestType, null);
        }
    }

    /**
     * Layout is id,sessionId,phone,type, followed by key=value pairs for SET or key names for GET,
     * all comma-joined, e.g. "42,s1,555,GET,a,b". Hashtable enumeration sets the order of keys.
     */
    private String buildRequest(String requestId) {
        StringBuffer req = new StringBuffer(64);
        req.append(requestId);
        req.append(',');
        req.append(sessionId);
        req.append(',');
        req.append(phone);
        req.append(',');
        req.append(requestType);
        req.append(',');
        if (requestType.equals("SET")) {
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                req.append(key);
                req.append('=');
                req.append(params.get(key));
                if (e.hasMoreElements()) {
                    req.append(',');
                }
            }
        } else if (requestType.equals("GET")) {
            // If this key was added, it alone is sent in place of every other key.
            if (params.containsKey("ALL_PARAMS_800824")) {
                req.append("ALL_PARAMS_800824");
            } else {
                for (Enumeration e = params.keys(); e.hasMoreElements();) {
                    req.append(e.nextElement());
                    if (e.hasMoreElements()) {
                        req.append(',');
                    }
                }
            }
        }
        return req.toString();
    }

    public static SessionParameterHandler create(SendMedia media,
            String sessionId, String phone, Object requestType) throws
            IllegalArgumentException {
        return new SessionParameterHandler(media,
                sessionId,
                phone,
                requestType);
    }

    /**
     * Returns true only when the reply's id, the text before the first comma, matches a pending
     * handler. A missing comma or a non-numeric id is logged and gives false, and any other
     * command type gives false. The timer is confirmed even when no handler matches.
     */
    public static boolean handleServerCommand(ProtocolCommand cmd) {
        boolean ret = false;
        if (cmd.type == ProtocolCommand.SESSION_PARAMETER) {
            String reply = cmd.getData();
            int index = reply.indexOf(',');
            try {
                int requestId = Integer.parseInt(reply.substring(0, reply.indexOf(
                        ',')));
                SessionParameterHandler currentHandler =
                        (SessionParameterHandler) pendingRequests.get(new Integer(
                        requestId));
                if (currentHandler != null) {
                    // Stored before confirm, so the reply is there when onConfirmed reads it.
                    currentHandler.response = cmd.getData();
                    ret = true;
                }
                TimerScheduler.getInstance().confirm(requestId);
            } catch (Exception e) {
                Util.log("SessionParameterHandler:handleServerCommand:", e);
            }
        }
        return ret;
    }

}
