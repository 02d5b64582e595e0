/*
 * Exercises each call of CoCallMisClient's read, modify, login, mobile and message managers over
 * HTTPS against the OpenServerStub that StubTestBase starts once per class. Server state is shared
 * by all tests in the class, so each test works on its own gids and user names and need not run in
 * any order. Most tests change data through the modify manager, then read it back through the read
 * manager to confirm it.
 */
package com.zennotec.cocall.open.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.zennotec.cocall.open.commons.OpenDomain;
import com.zennotec.cocall.open.commons.OpenGroup;
import com.zennotec.cocall.open.commons.OpenMisCalendar;
import com.zennotec.cocall.open.commons.OpenMisMessage;
import com.zennotec.cocall.open.commons.OpenTreeDelta;
import com.zennotec.cocall.open.commons.OpenTreeDomain;
import com.zennotec.cocall.open.commons.OpenTreeGroup;
import com.zennotec.cocall.open.commons.OpenUser;
import com.zennotec.cocall.open.commons.OpenUserInfo;
import com.zennotec.cocall.open.commons.UserToken;

/**
 * Each job of CoCallMisClient, over HTTPS against the stand-in server.
 */
public class CoCallMisClientTest extends StubTestBase {

    /**
     * client is already set here, as JUnit runs StubTestBase.startStub before it builds any test
     * instance.
     */
    private final CoCallMisClient.DeptReadManager read = client.readDeptMethod();
    private final CoCallMisClient.DeptModifyManager modify = client.modifyDeptMethod();

    @Test
    public void queryDomains() {
        List<OpenDomain> domains = read.queryDomains();
        assertEquals(1, domains.size());
        assertEquals(Integer.valueOf(DID), domains.get(0).getDid());
        assertEquals("Domain", domains.get(0).getNick());
    }

    @Test
    public void domainTree() {
        // A null parent makes tree-top a top group; tree-child then nests under it, which needs
        // tree-top to exist first.
        assertTrue(modify.addGroup(new OpenGroup("tree-top", "Top", null), DID, null));
        assertTrue(modify.addGroup(new OpenGroup("tree-child", "Child", null), DID, "tree-top"));
        OpenUser user = addUser("treeuser");
        // With no ordinal given, the user goes after the existing members.
        assertTrue(modify.attachGroupUser(DID, "tree-child", user.getUid(), null));

        OpenTreeDomain tree = read.queryDomainTree(DID);
        assertEquals("Domain", tree.getNick());
        OpenTreeGroup top = findGroup(tree.getG(), "tree-top");
        assertEquals("Top", top.getNick());
        // get(0) is exact because tree-child is tree-top's only child and treeuser is its only
        // member.
        assertEquals("tree-child", top.getG().get(0).getGid());
        assertEquals("treeuser", top.getG().get(0).getU().get(0).getName());
        // A domain id that doesn't exist is expected to give null, not an empty tree.
        assertNull(read.queryDomainTree(99));
    }

    @Test
    public void domainTreeDeltaAfterTime() throws Exception {
        assertTrue(modify.addGroup(new OpenGroup("delta-old", "Old", null), DID, null));
        assertTrue(modify.addGroup(new OpenGroup("delta-new", "New", null), DID, null));
        OpenUser user = addUser("deltauser");
        long ts = System.currentTimeMillis();
        // The pause puts the following changes strictly after ts, as only changes with a time
        // greater than ts count.
        Thread.sleep(5);
        // Only delta-new is touched after ts; delta-old, and staff, where deltauser was placed,
        // both changed before it.
        assertTrue(modify.attachGroupUser(DID, "delta-new", user.getUid(), null));
        user.setNick("Changed");
        assertTrue(modify.updateUser(user));

        OpenTreeDelta delta = read.queryDomainTree(DID, ts);
        // Each per-group entry holds a gid plus member uids; the full group and user records sit
        // in getInfo.
        assertEquals(1, delta.getGroups().size());
        assertEquals("delta-new", delta.getGroups().get(0).getGid());
        assertEquals(Collections.singletonList(user.getUid()), delta.getGroups().get(0).getU());
        assertEquals("delta-new", delta.getInfo().getG().get(0).getGid());
        // Only deltauser changed after ts, so the info holds one user even though the domain has
        // more.
        assertEquals(1, delta.getInfo().getU().size());
        assertEquals("Changed", delta.getInfo().getU().get(0).getNick());
    }

    @Test
    public void getUserByNameAndId() {
        OpenUser user = addUser("getuser");
        assertEquals(user.getUid(), read.getUser("getuser").getUid());
        assertEquals("getuser", read.getUser(user.getUid()).getName());
        // addUser gives back the server's copy, which carries the primary group set by newUser.
        assertEquals("staff", user.getPrimaryGid());
        assertNull(read.getUser("nobody"));
    }

    @Test
    public void userStatus() {
        OpenUser user = addUser("statususer");
        // A new user is offline; in OpenServerStub a token request is what marks it online.
        assertFalse(read.getUserStatus("statususer").isOnline());
        assertNotNull(client.loginMethod().requestToken("statususer"));
        assertTrue(read.getUserStatus(user.getUid()).isOnline());
    }

    @Test
    public void validUserChecksPassword() {
        addUser("validuser");
        // secret1 is the password that StubTestBase.addUser sets for every user.
        assertTrue(read.validUser("validuser", "secret1"));
        assertFalse(read.validUser("validuser", "wrong12"));
    }

    @Test
    public void readAndChangeUserDetails() {
        OpenUser user = addUser("infouser");
        // The details already exist for a new user, with position still null.
        assertNull(read.getUserInfo("infouser").getPosition());
        OpenUserInfo info = new OpenUserInfo();
        info.setUid(user.getUid());
        info.setPosition("Engineer");
        assertTrue(modify.updateUserInfo(info));
        assertEquals("Engineer", read.getUserInfo(user.getUid()).getPosition());
    }

    @Test
    public void addUserRefusesTakenName() {
        OpenUser user = addUser("adduser");
        // A new user appears as a member of its primary group, staff.
        assertTrue(findGroup(read.queryDomainTree(DID).getG(), "staff").getU().stream()
                .anyMatch(u -> u.getUid().equals(user.getUid())));
        // A taken name gives null instead of a uid.
        assertNull(modify.addUser(newUser("adduser"), "secret1", false));
    }

    @Test
    public void updateUser() {
        OpenUser user = addUser("updateuser");
        user.setNick("New nick");
        user.setMobile("13800000000");
        assertTrue(modify.updateUser(user));
        OpenUser changed = read.getUser(user.getUid());
        assertEquals("New nick", changed.getNick());
        assertEquals("13800000000", changed.getMobile());
    }

    @Test
    public void updateUserPwd() throws Exception {
        OpenUser user = addUser("pwduser");
        // false marks newpass1 as plain text; afterwards the old secret1 no longer matches.
        assertTrue(modify.updateUserPwd(user.getUid(), "newpass1", false));
        assertTrue(read.validUser("pwduser", "newpass1"));
        assertFalse(read.validUser("pwduser", "secret1"));
        // Builds the lowercase 32-digit hex MD5 of hashed1: %032x keeps leading zeros, and signum
        // 1 keeps the number positive.
        byte[] digest = MessageDigest.getInstance("MD5").digest("hashed1".getBytes("UTF-8"));
        // true marks the value as an MD5 already, so the plain hashed1 must then validate.
        assertTrue(modify.updateUserPwd(user.getUid(), String.format("%032x", new BigInteger(1, digest)), true));
        assertTrue(read.validUser("pwduser", "hashed1"));
    }

    @Test
    public void deleteUser() {
        addUser("deluser");
        OpenUser byId = addUser("deluserbyid");
        assertTrue(modify.delUser("deluser"));
        assertTrue(modify.delUser(byId.getUid()));
        assertNull(read.getUser("deluser"));
        assertNull(read.getUser(byId.getUid()));
        // Deleting also removes the uid from every group it belonged to.
        assertFalse(findGroup(read.queryDomainTree(DID).getG(), "staff").getU().stream()
                .anyMatch(u -> u.getUid().equals(byId.getUid())));
    }

    @Test
    public void addChangeAndDeleteGroup() {
        assertTrue(modify.addGroup(new OpenGroup("grp", "Group", null), DID, null));
        // One call moves grp under staff and changes its nick and email; the search below looks
        // for it only beneath staff.
        assertTrue(modify.updateGroup(new OpenGroup("grp", "Renamed", "g@example.com"), DID, "staff", 0));
        OpenTreeGroup moved = findGroup(findGroup(read.queryDomainTree(DID).getG(), "staff").getG(), "grp");
        assertEquals("Renamed", moved.getNick());
        assertEquals("g@example.com", moved.getEmail());
        // Deleting grp also removes any groups below it.
        assertTrue(modify.delGroup(DID, "grp"));
        assertNull(findGroup(read.queryDomainTree(DID).getG(), "grp"));
    }

    @Test
    public void attachShiftAndDetachUser() {
        assertTrue(modify.addGroup(new OpenGroup("order", "Order", null), DID, null));
        OpenUser first = addUser("first");
        OpenUser second = addUser("second");
        assertTrue(modify.attachGroupUser(DID, "order", first.getUid(), null));
        assertTrue(modify.attachGroupUser(DID, "order", second.getUid(), null));
        // The ordinals were 0 for first and 1 for second; shifting second to -1 sorts it ahead,
        // giving second, first.
        assertTrue(modify.shiftGroupUser(DID, "order", second.getUid(), -1));
        assertEquals(Arrays.asList("second", "first"), names("order"));
        assertTrue(modify.dettachGroupUser(DID, "order", second.getUid()));
        assertEquals(Collections.singletonList("first"), names("order"));
    }

    /**
     * Gives the member names of group gid in the order the tree lists them, read fresh on every
     * call.
     */
    private List<String> names(String gid) {
        List<String> names = new java.util.ArrayList<String>();
        for (OpenUser user : findGroup(read.queryDomainTree(DID).getG(), gid).getU()) {
            names.add(user.getName());
        }
        return names;
    }

    @Test
    public void updatePrimaryGroup() {
        assertTrue(modify.addGroup(new OpenGroup("primary", "Primary", null), DID, null));
        OpenUser user = addUser("primaryuser");
        // The test checks only primaryGid, not membership of the group.
        assertTrue(modify.updatePriDGroup(DID, "primary", user.getUid()));
        assertEquals("primary", read.getUser(user.getUid()).getPrimaryGid());
    }

    @Test
    public void requestToken() {
        OpenUser user = addUser("tokenuser");
        UserToken token = client.loginMethod().requestToken("tokenuser");
        assertEquals(user.getUid(), token.getUid());
        assertTrue(token.getToken().length() > 0);
    }

    @Test
    public void statusSubscriptions() {
        // OpenServerStub keeps the last map it receives, so the same map must come back.
        Map<String, Integer> sMap = Collections.singletonMap("1", 3);
        assertTrue(client.misMobileMethod().imformUserStatus(sMap));
        assertEquals(sMap, stub.getSubscriptions());
        assertTrue(client.misMobileMethod().imformAllStatus(5));
        assertEquals(5, stub.getAllSubscripts());
    }

    @Test
    public void sendMisMessage() {
        addUser("msguser");
        OpenMisMessage msg = new OpenMisMessage();
        msg.setTitle("Approval");
        msg.setText("Please approve");
        // Type 1 needs the url set next; RequestChecksTest shows such a message refused without
        // one.
        msg.setType(1);
        msg.setUrl("https://mis.example.com/approve");
        msg.addReceiver("msguser");
        assertTrue(client.misDealMethod().sendMisMessage(msg));
        // The stub keeps each accepted message in arrival order, so index 0 is this one.
        assertEquals("https://mis.example.com/approve", stub.getMessages().get(0).getUrl());
        assertEquals(Collections.singleton("msguser"), stub.getMessages().get(0).getReceivers());
    }

    @Test
    public void sendMisCalendar() {
        addUser("caluser");
        OpenMisCalendar cal = new OpenMisCalendar();
        cal.setCreator("caluser");
        cal.setTitle("Meeting");
        cal.setContent("Weekly meeting");
        cal.setHint(OpenMisCalendar.CalHint.HINT_10_MIN);
        cal.addReceiver("caluser");
        assertTrue(client.misDealMethod().sendMisCalendar(cal));
        OpenMisCalendar delivered = stub.getCalendars().get(0);
        assertEquals("Meeting", delivered.getTitle());
        // startTime is never set here; whatever value cal holds only has to arrive unchanged.
        assertEquals(cal.getStartTime(), delivered.getStartTime());
        assertEquals(OpenMisCalendar.CalHint.HINT_10_MIN, delivered.getHint());
    }

    @Test
    public void wrongMisPasswordIsRefused() {
        // Same id with a wrong password: reads are expected to give null and changes false, not to
        // throw.
        CoCallMisClient wrong = new CoCallMisClient(MIS_ID, "wrong", "localhost", port);
        assertNull(wrong.readDeptMethod().queryDomains());
        assertFalse(wrong.modifyDeptMethod().addGroup(new OpenGroup("refused", "Refused", null), DID, null));
    }

    @Test
    public void serverCertificateForAnotherNameIsRefused() {
        // Reaches the same server by its numeric loopback address instead of localhost; the
        // certificate's name is expected not to match, so the query gives null.
        String address = InetAddress.getLoopbackAddress().getHostAddress();
        CoCallMisClient byAddress = new CoCallMisClient(MIS_ID, MIS_PWD, address, port);
        assertNull(byAddress.readDeptMethod().queryDomains());
    }
}
