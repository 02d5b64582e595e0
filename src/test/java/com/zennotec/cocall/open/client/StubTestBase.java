/*
 * Gives each test class a new OpenServerStub on a free port with domain DID, a top group staff,
 * and a CoCallMisClient using MIS_ID and MIS_PWD. All of these are static and shared by every test
 * in the class, and the server stops after the class. The helpers build and add users and search
 * the group tree.
 */
package com.zennotec.cocall.open.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.zennotec.cocall.open.commons.OpenGroup;
import com.zennotec.cocall.open.commons.OpenTreeGroup;
import com.zennotec.cocall.open.commons.OpenUser;

import stub.OpenServerStub;

/**
 * Starts the stand-in server with domain 1 and its top group "staff", and a client for it.
 */
public abstract class StubTestBase {
    protected static final String MIS_ID = "mis";
    protected static final String MIS_PWD = "misPwd";
    protected static final int DID = 1;

    protected static OpenServerStub stub;
    protected static String port;
    protected static CoCallMisClient client;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new OpenServerStub(MIS_ID, MIS_PWD);
        // start returns the port the server bound; the client takes it as a string.
        port = String.valueOf(stub.start());
        // The domain is put on the server object directly, before the client adds staff to it.
        stub.addDomain(DID, "Domain", "domain@example.com");
        client = new CoCallMisClient(MIS_ID, MIS_PWD, "localhost", port);
        assertTrue(client.modifyDeptMethod().addGroup(new OpenGroup("staff", "Staff", null), DID, null));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    protected static OpenUser newUser(String name) {
        OpenUser user = new OpenUser();
        user.setName(name);
        user.setNick("Nick " + name);
        user.setPrimaryDid(DID);
        user.setPrimaryGid("staff");
        return user;
    }

    /** Adds a user to "staff" with the password "secret1" and gives it as the server has it. */
    protected static OpenUser addUser(String name) {
        // false marks secret1 as plain text; a null uid fails the test here rather than later.
        Integer uid = client.modifyDeptMethod().addUser(newUser(name), "secret1", false);
        assertNotNull(uid);
        return client.readDeptMethod().getUser(uid);
    }

    protected static OpenTreeGroup findGroup(List<OpenTreeGroup> groups, String gid) {
        for (OpenTreeGroup group : groups) {
            // Depth-first: a group matches by its gid, otherwise its subtree is searched; null
            // when nothing matches.
            OpenTreeGroup found = gid.equals(group.getGid()) ? group : findGroup(group.getG(), gid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
