package unnamed;

import static org.junit.Assert.*;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** SMS, the spread count, session parameters, pop-ups and notices, through SERC_IM and the stand-ins. */
public class ServerNoticesTest {
    static SERC_IM im;

    @BeforeClass
    public static void start() throws Exception {
        im = Support.start();
    }

    @Test
    public void invitationSmsIsShownAndCountedForTheInviter() throws Exception {
        MessageConnection sms = (MessageConnection) Connector.open("sms://" + Support.ME + ":4688");
        TextMessage msg = (TextMessage) sms.newMessage(MessageConnection.TEXT_MESSAGE);
        msg.setPayloadText("Hi there\nGet SERC IM #777");
        sms.send(msg);
        sms.close();
        final int before = SpreadHandler.getInstance().getSpreadCount();
        ChatTab tab = JobsTest.awaitTab(Support.ME);
        assertEquals("Hi there\nGet SERC IM #777", ChatJobsTest.last(tab, '}').join("\n"));
        assertEquals(Support.ME, SpreadHandler.getInstance().getHostNumber());
        Support.await(new Support.Condition() {
            public boolean holds() {
                return SpreadHandler.getInstance().getSpreadCount() > before;
            }
        });
        Support.await(new Support.Condition() {
            public boolean holds() {
                return Support.view().tabs.getTab(0).getName().startsWith("SERC IM");
            }
        });
    }

    @Test
    public void sessionParametersAreSetAndReadBack() throws Exception {
        SessionParameterHandler set = SessionParameterHandler.create(im, "1", Support.ME, "SET");
        set.addParam("IntroText", "Join me on SERC IM");
        set.setCallback(im);
        final int id = set.commit();
        Support.await(new Support.Condition() {
            public boolean holds() {
                return !TimerScheduler.getInstance().isScheduled(id);
            }
        });
        SessionParameterHandler get = SessionParameterHandler.create(im, "1", Support.ME, "GET");
        get.addKey("IntroText");
        get.setCallback(im);
        get.commit();
        Support.await(new Support.Condition() {
            public boolean holds() {
                return "Join me on SERC IM".equals(Settings.getIntroText());
            }
        });
    }

    @Test
    public void sessionParameterRepliesAndTimeout() throws Exception {
        SERC_IM recorder = im;
        SessionParameterHandler get = SessionParameterHandler.create(im, "1", Support.ME, "GET");
        get.addKey("NoSuchKey");
        int id = get.commit();
        assertFalse(TimerScheduler.getInstance().isScheduled(id));
        try {
            get.addKey("Late");
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            SessionParameterHandler.create(im, null, Support.ME, "GET");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(SessionParameterHandler.handleServerCommand(new ProtocolCommand(ProtocolCommand.SESSION_PARAMETER, "12,OK,a=b")));

        Settings.setIntroText("kept");
        SessionParameterHandler timedOut = SessionParameterHandler.create(im, "1", Support.ME, "GET");
        timedOut.addKey("IntroText");
        timedOut.setCallback(recorder);
        timedOut.onCode(0);
        assertEquals("kept", Settings.getIntroText());
        SessionParameterHandler reply = SessionParameterHandler.create(im, "1", Support.ME, "GET");
        reply.setCallback(recorder);
        int rid = reply.commit();
        assertTrue(SessionParameterHandler.handleServerCommand(new ProtocolCommand(ProtocolCommand.SESSION_PARAMETER, rid + ",OK,IntroText=new")));
        assertEquals("new", Settings.getIntroText());
    }

    @Test
    public void popUpsWebJoinedAndNewVersionFromTheServer() throws Exception {
        im.onStatus("<PO>Welcome\tto SERC IM</PO>");
        final PopUp popUp = (PopUp) JobsTest.field(Support.view().tabs, "scrollBar");
        assertEquals(2, ((Vector) JobsTest.field(popUp, "sourceLines")).size());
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

    @Test
    public void spreadCountIsReportedToTheInviterAndRepeatedOnTimeout() throws Exception {
        Peer host = new Peer("+4670000030");
        SpreadHandler spread = SpreadHandler.getInstance();
        spread.mergePendingCount();
        spread.setHostNumber("+4670000030");
        spread.setHostId("42");
        assertTrue(Integer.parseInt(host.expect(ProtocolCommand.SPREAD)) >= 1);
        spread.addSpreadCount(2);
        while (Integer.parseInt(host.expect(ProtocolCommand.SPREAD)) < 2) {
        }
        spread.onCode(0);
        assertTrue(Integer.parseInt(host.expect(ProtocolCommand.SPREAD)) >= 0);
        host.close();
    }
}
