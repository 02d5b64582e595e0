package com.zennotec.cocall.open.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import com.zennotec.cocall.open.commons.OpenMisCalendar;
import com.zennotec.cocall.open.commons.OpenMisMessage;
import com.zennotec.cocall.open.commons.OpenUser;

/**
 * The checks that CoCallMisClient makes before it sends a request: no server is needed, since
 * none of these calls may reach one.
 */
public class RequestChecksTest {

    private final CoCallMisClient client = new CoCallMisClient("mis", "misPwd", "localhost", "1");

    private static OpenUser user(String name, String nick, String primaryGid, Integer primaryDid) {
        OpenUser user = new OpenUser();
        user.setName(name);
        user.setNick(nick);
        user.setPrimaryGid(primaryGid);
        user.setPrimaryDid(primaryDid);
        return user;
    }

    @Test
    public void userChecks() {
        assertFalse(client.modifyDeptMethod().updateUserPwd(1, "12345", false));
        assertNull(client.modifyDeptMethod().addUser(user(null, "Nick", "g1", 1), "secret1", false));
        assertNull(client.modifyDeptMethod().addUser(user("u1", "Nick", null, 1), "secret1", false));
        assertNull(client.modifyDeptMethod().addUser(user("u1", "Nick", "g1", null), "secret1", false));
        OpenUser longNick = user("u1", StringUtils.repeat("n", 256), "g1", 1);
        longNick.setUid(1);
        assertFalse(client.modifyDeptMethod().updateUser(longNick));
    }

    @Test
    public void messageAndCalendarChecks() {
        OpenMisMessage msg = new OpenMisMessage();
        msg.setTitle("title");
        msg.setText("text");
        msg.setType(1);
        msg.addReceiver("u1");
        assertFalse(client.misDealMethod().sendMisMessage(msg));

        OpenMisCalendar cal = new OpenMisCalendar();
        cal.setTitle("title");
        cal.setContent("content");
        cal.setCreator("u1");
        cal.addReceiver("u1");
        cal.setEndTime(cal.getStartTime() - 1);
        assertFalse(client.misDealMethod().sendMisCalendar(cal));
    }
}
