/*
 * Walks a business system through one session: start an OpenServerStub, add a domain, a group
 * sales and two users, print the domain tree, message both users, then sign alice in over OAuth2
 * and print the name found for her token. Results are printed, not checked, so a failed call shows
 * up as false or null in the output.
 */
package example;

import com.zennotec.cocall.open.client.CoCallMisClient;
import com.zennotec.cocall.open.client.CoCallOAuth2Client;
import com.zennotec.cocall.open.commons.OpenGroup;
import com.zennotec.cocall.open.commons.OpenMisMessage;
import com.zennotec.cocall.open.commons.OpenTreeGroup;
import com.zennotec.cocall.open.commons.OpenUser;

import stub.OpenServerStub;

/**
 * Runs CoCallMisClient and CoCallOAuth2Client against the stand-in server in stubs/, as a business system would.
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        OpenServerStub server = new OpenServerStub("mis", "misPwd");
        String port = String.valueOf(server.start());
        // The domain is made on the server object directly, before the client uses it.
        server.addDomain(1, "Head office", "office@example.com");

        CoCallMisClient client = new CoCallMisClient("mis", "misPwd", "localhost", port);
        // A null parent makes sales a top group, so the tree loop below reaches it.
        System.out.println("add group: " + client.modifyDeptMethod().addGroup(new OpenGroup("sales", "Sales", null), 1, null));
        for (String name : new String[] { "alice", "bob" }) {
            OpenUser user = new OpenUser();
            user.setName(name);
            user.setNick(name);
            user.setPrimaryDid(1);
            user.setPrimaryGid("sales");
            System.out.println("add user " + name + ": uid " + client.modifyDeptMethod().addUser(user, "secret1", false));
        }

        // Only top groups and their direct members are printed; nested groups are skipped.
        for (OpenTreeGroup group : client.readDeptMethod().queryDomainTree(1).getG()) {
            System.out.println(group);
            for (OpenUser user : group.getU()) {
                System.out.println("  " + user.getUid() + " " + user.getName());
            }
        }

        OpenMisMessage msg = new OpenMisMessage();
        msg.setTitle("Welcome");
        msg.setText("Hello from the business system");
        msg.addReceiver("alice");
        msg.addReceiver("bob");
        System.out.println("send message: " + client.misDealMethod().sendMisMessage(msg));

        // The OAuth2 client works only once the server knows these credentials.
        server.setOAuthClient("app", "appSecret");
        CoCallOAuth2Client oauth = new CoCallOAuth2Client("app", "appSecret", "localhost", port, "https://mis.example.com/callback");
        String clientToken = oauth.generateToken(server.issueCode("alice"));
        System.out.println("signed in: " + oauth.resource().getUserName(clientToken));
        server.stop();
    }
}
