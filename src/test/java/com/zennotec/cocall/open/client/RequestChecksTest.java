/*
 * Checks that bad input is refused: a short password, a user missing its name, primary group or
 * domain, an over-long nick, a type 1 message without a url, and a calendar that ends before it
 * starts. Each refusal shows as false or null.
 */
package com.zennotec.cocall.open.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import com.zennotec.cocall.open.commons.OpenMisCalendar;
import com.zennotec.cocall.open.commons.OpenMisMessage;
import com.zennotec.cocall.open.commons.OpenUser;

/**
 * The checks that CoCallMisClient makes before it sends a request, with the stand-in server
 * running, so that a request which gets past a check meets a server that would take most of them.
 */
public class RequestChecksTest extends StubTestBase {

    @Test
    public void userChecks() {
        OpenUser user = addUser("checked");
        // The five-character password is refused, while the seven-character secret1 used elsewhere
        // is accepted.
        assertFalse(client.modifyDeptMethod().updateUserPwd(user.getUid(), "12345", false));

        OpenUser noName = newUser(null);
        OpenUser noGroup = newUser("nogroup");
        noGroup.setPrimaryGid(null);
        OpenUser noDomain = newUser("nodomain");
        noDomain.setPrimaryDid(null);
        assertNull(client.modifyDeptMethod().addUser(noName, "secret1", false));
        assertNull(client.modifyDeptMethod().addUser(noGroup, "secret1", false));
        assertNull(client.modifyDeptMethod().addUser(noDomain, "secret1", false));

        // A nick of 256 characters is expected to be too long.
        user.setNick(StringUtils.repeat("n", 256));
        assertFalse(client.modifyDeptMethod().updateUser(user));
    }

    @Test
    public void messageAndCalendarChecks() {
        addUser("receiver");
        OpenMisMessage msg = new OpenMisMessage();
        msg.setTitle("title");
        msg.setText("text");
        msg.setType(1);
        msg.addReceiver("receiver");
        // Type 1 with no url set is refused.
        assertFalse(client.misDealMethod().sendMisMessage(msg));

        OpenMisCalendar cal = new OpenMisCalendar();
        cal.setTitle("title");
        cal.setContent("content");
        cal.setCreator("receiver");
        cal.addReceiver("receiver");
        // Ending one unit before the start makes the range invalid.
        cal.setEndTime(cal.getStartTime() - 1);
        assertFalse(client.misDealMethod().sendMisCalendar(cal));
    }
}
