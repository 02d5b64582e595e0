/*
 * Signs a user in through CoCallOAuth2Client: a code from the stub is traded for a client token,
 * which then names the user, even after the stub drops every access token. A wrong code, an
 * unknown token or a connection by numeric address gives null.
 */
package com.zennotec.cocall.open.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OAuth2 sign-in through CoCallOAuth2Client against the stand-in server.
 */
public class CoCallOAuth2ClientTest extends StubTestBase {

    private final CoCallOAuth2Client oauth = new CoCallOAuth2Client("app", "appSecret", "localhost", port,
            "https://mis.example.com/callback");

    @BeforeClass
    public static void allowClient() {
        stub.setOAuthClient("app", "appSecret");
    }

    @Test
    public void signInAndRefreshExpiredAccessToken() {
        addUser("oauthuser");
        String clientToken = oauth.generateToken(stub.issueCode("oauthuser"));
        assertEquals("oauthuser", oauth.resource().getUserName(clientToken));
        // Every access token goes stale here, yet both later lookups are expected to still give
        // the user.
        stub.expireAccessTokens();
        assertEquals("oauthuser", oauth.resource().getUserName(clientToken));
        assertEquals("oauthuser", oauth.resource().getUserName(clientToken));
    }

    @Test
    public void wrongCodeOrClientTokenGivesNull() {
        assertNull(oauth.generateToken("wrong-code"));
        assertNull(oauth.resource().getUserName("unknown-client-token"));
    }

    @Test
    public void serverCertificateForAnotherNameIsRefused() {
        addUser("byaddress");
        String address = InetAddress.getLoopbackAddress().getHostAddress();
        CoCallOAuth2Client byAddress = new CoCallOAuth2Client("app", "appSecret", address, port,
                "https://mis.example.com/callback");
        assertNull(byAddress.generateToken(stub.issueCode("byaddress")));
    }
}
