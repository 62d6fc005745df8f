/*
 * Drives one running instance of the program, started once by Support.start together with the
 * local IM server, file service and SMS hub on loopback ports 5050, 5080 and 5060, and checks how
 * it reacts to an invitation SMS, to spread counts relayed through the IM server, to session
 * parameter requests and to pop-up, web-joined and new-version notices. Peer objects stand for
 * other phones registered with the same server, and the tests read the program's state through its
 * singletons, its TimerScheduler entries and reflection. All tests share the instance, the
 * server's stored parameters and the SpreadHandler singleton, so each spread test ends by waiting
 * until no SpreadHandler report is left waiting for its confirmation.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.net.Socket;
import java.net.URLEncoder;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** SMS, the spread count, session parameters, pop-ups and notices, through SERC_IM and the stand-ins. */
public class ServerNoticesTest {
    /**
     * Set once and shared by every test; Support.start returns its cached midlet on later calls,
     * so the servers are not started twice.
     */
    static SERC_IM im;

    @BeforeClass
    public static void start() throws Exception {
        im = Support.start();
    }

    @Test
    public void invitationSmsIsShownAndItsCountReachesTheInviterOnceOnline() throws Exception {
        Socket inviter = new Socket("127.0.0.1", 5060);
        // The text is URL-encoded so that its own line break cannot end the written line early;
        // the line goes to Support.ME on port 4688.
        inviter.getOutputStream().write(("+4670000031\n" + Support.ME + "\t4688\t"
                + URLEncoder.encode("Hi there\nGet SERC IM #777", "UTF-8") + "\n").getBytes("UTF-8"));
        ChatTab tab = JobsTest.awaitTab("+4670000031");
        assertEquals("Hi there\nGet SERC IM #777", ChatJobsTest.last(tab, '}').join("\n"));
        Support.await(new Support.Condition() {
            public boolean holds() {
                return "+4670000031".equals(SpreadHandler.getInstance().getHostNumber());
            }
        });
        inviter.close();
        Peer online = new Peer("+4670000031");
        // The inviter never registered before this point, so ImServer kept the program's spread
        // count for this number and sends it out only when a phone registers with that number.
        assertEquals("1", online.expect(ProtocolCommand.SPREAD));
        online.close();
        awaitConfirmed(SpreadHandler.class);
    }

    @Test
    public void smsReceiverEndsWhenItsConnectionIsClosed() throws Exception {
        SmsReceiver receiver = new SmsReceiver(im);
        receiver.connection.close();
        // The flag is set before the thread starts, so the thread can end only by noticing that
        // its connection is already closed.
        receiver.running = true;
        final Thread thread = new Thread(receiver);
        thread.start();
        Support.await(new Support.Condition() {
            public boolean holds() {
                return !thread.isAlive();
            }
        });
    }

    @Test
    public void sessionParametersAreSetAndReadBack() throws Exception {
        SessionParameterHandler set = SessionParameterHandler.create(im, "1", Support.ME, "SET");
        set.addParam("IntroText", "Join me on SERC IM");
        set.setCallback(im);
        // The id names the TimerScheduler entry that stays scheduled until the server's reply
        // arrives, which is what the wait below checks.
        final int id = set.commit();
        Support.await(new Support.Condition() {
            public boolean holds() {
                return !TimerScheduler.getInstance().isScheduled(id);
            }
        });
        SessionParameterHandler get = SessionParameterHandler.create(im, "1", Support.ME, "GET");
        get.addKey("IntroText");
        get.setCallback(im);
        // ImServer keeps the values stored by SET for each phone number, so this GET gets back the
        // value just set.
        get.commit();
        Support.await(new Support.Condition() {
            public boolean holds() {
                return "Join me on SERC IM".equals(Settings.getIntroText());
            }
        });
    }

    @Test
    public void sessionParameterRepliesAndTimeout() throws Exception {
        SessionParameterHandler get = SessionParameterHandler.create(im, "1", Support.ME, "GET");
        get.addKey("NoSuchKey");
        int id = get.commit();
        assertFalse(TimerScheduler.getInstance().isScheduled(id));
        try {
            // Keys cannot be added once a request has been committed.
            get.addKey("Late");
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            SessionParameterHandler.create(im, null, Support.ME, "GET");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The reply's id, 12, was not returned by any commit shown here, so the reply is expected
        // to go unhandled.
        assertFalse(SessionParameterHandler.handleServerCommand(new ProtocolCommand(ProtocolCommand.SESSION_PARAMETER, "12,OK,a=b")));

        Settings.setIntroText("kept");
        SessionParameterHandler timedOut = SessionParameterHandler.create(im, "1", Support.ME, "GET");
        timedOut.addKey("IntroText");
        timedOut.setCallback(im);
        // A timed-out GET must leave the stored intro text as it was.
        timedOut.onTimedOut(0);
        assertEquals("kept", Settings.getIntroText());
    }

    @Test
    public void popUpsWebJoinedAndNewVersionFromTheServer() throws Exception {
        // The tab in the notice is expected to split its text into two source lines.
        im.onStatus("<PO>Welcome\tto SERC IM</PO>");
        final PopUp popUp = (PopUp) JobsTest.field(Support.view().tabs, "popUp");
        assertEquals(2, ((Vector) JobsTest.field(popUp, "sourceLines")).size());
        // The state leaving -1 marks that the pop-up has begun to show.
        Support.await(new Support.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) JobsTest.field(popUp, "state")).intValue() != -1;
            }
        });
        im.onStatus("<WW>1</WW>");
        assertTrue(SERC_IM.webJoined);
        im.onStatus("<VR>2.0</VR>");
        Vector commands = (Vector) JobsTest.field(Support.view(), "commands");
        assertTrue(commands.contains(JobsTest.field(Support.view(), "cmdUpdateApp")));
    }

    /** Waits until no report of the kind waits for its confirmation. */
    static void awaitConfirmed(final Class kind) throws Exception {
        Support.await(new Support.Condition() {
            public boolean holds() {
                // The id -1 is passed so that the entry is found by its listener's kind.
                return Support.scheduled(-1, kind) == null;
            }
        });
    }

    @Test
    public void spreadCountIsCountedShownAndPassedToTheInviter() throws Exception {
        Support.view().setCurrentTab(0);
        Peer host = new Peer("+4670000030");
        SpreadHandler.getInstance().setHostNumber("+4670000030");
        SpreadHandler.getInstance().setHostId("42");
        // Consumes the count sent once the host is set, so that the next expect reads the count
        // that the invited phone passes on.
        host.expect(ProtocolCommand.SPREAD);
        awaitConfirmed(SpreadHandler.class);
        // The program is expected to add the 2 that the invited phone reports below to its own
        // count.
        final int count = SpreadHandler.getInstance().getSpreadCount() + 2;
        Peer invited = new Peer("+4670000032");
        // ImServer routes by the first field, which is the program's number, and relays only the
        // third field, "2", to the program.
        invited.send(ProtocolCommand.SPREAD, Support.ME + "\t5\t2\t" + SpreadHandler.getInstance().getMyId());
        assertEquals("2", host.expect(ProtocolCommand.SPREAD));
        assertEquals(count, SpreadHandler.getInstance().getSpreadCount());
        Support.await(new Support.Condition() {
            public boolean holds() {
                return Support.view().tabs.getTab(0).getName().equals("SERC IM " + count);
            }
        });
        invited.close();
        host.close();
        awaitConfirmed(SpreadHandler.class);
    }

    @Test
    public void spreadCountLostOfflineIsRepeatedOnTimeoutAndOnTheNextStart() throws Exception {
        Peer host = new Peer("+4670000033");
        // The connection is dropped before the host is set, so the spread count cannot reach the
        // server.
        Support.call("closeConnection");
        SpreadHandler.getInstance().setHostNumber("+4670000033");
        SpreadHandler.getInstance().setHostId("42");
        Support.reconnect();
        // Running the entry's task by hand stands in for the confirmation timer firing, and the
        // count is expected to be sent again on the restored connection.
        Support.timeOut(Support.scheduled(-1, SpreadHandler.class));
        assertEquals("1", host.expect(ProtocolCommand.SPREAD));
        awaitConfirmed(SpreadHandler.class);

        Support.call("closeConnection");
        SpreadHandler.getInstance().setHostNumber("+4670000033");
        SpreadHandler.getInstance().setHostId("42");
        // the program ends with this count unconfirmed; its next start has a new SpreadHandler, read from the store
        TimerEntry inFlight = Support.scheduled(-1, SpreadHandler.class);
        // The entry is cancelled and removed so that the old handler cannot resend the count and
        // only the new handler's send reaches the host.
        TimerEntry.getTask(inFlight).cancel();
        TimerScheduler.getEntries(TimerScheduler.getInstance()).removeElement(inFlight);
        java.lang.reflect.Field instance = SpreadHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton makes the next getInstance build a new handler, as a fresh start
        // of the program would.
        instance.set(null, null);
        Support.reconnect();
        SpreadHandler.getInstance().setIm(im);
        // The new handler does not have the old one's program and listener, so both are given to
        // it again.
        SpreadHandler.getInstance().addSpreadCountListener(JobsTest.contacts());
        assertEquals("1", host.expect(ProtocolCommand.SPREAD));
        host.close();
        awaitConfirmed(SpreadHandler.class);
    }
}
