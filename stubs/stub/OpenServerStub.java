/*
 * Stand-in for the chat server's open API, for the tests and the example; not the real server.
 * It serves over HTTPS on the loopback address only the endpoints that CoCallMisClient calls,
 * keeping its domains, groups, users, messages and calendar entries in memory. Its OAuth2
 * endpoints are a plain stand-in of the sign-in service, with only what CoCallOAuth2Client calls.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zennotec.cocall.open.commons.OpenDomain;
import com.zennotec.cocall.open.commons.OpenGroup;
import com.zennotec.cocall.open.commons.OpenGroupDelta;
import com.zennotec.cocall.open.commons.OpenMisCalendar;
import com.zennotec.cocall.open.commons.OpenMisMessage;
import com.zennotec.cocall.open.commons.OpenTreeDelta;
import com.zennotec.cocall.open.commons.OpenTreeDomain;
import com.zennotec.cocall.open.commons.OpenTreeGroup;
import com.zennotec.cocall.open.commons.OpenUser;
import com.zennotec.cocall.open.commons.OpenUserInfo;
import com.zennotec.cocall.open.commons.OpenUserStatus;
import com.zennotec.cocall.open.commons.UserToken;
import com.zennotec.cocall.open.util.SSLConnsts;

public class OpenServerStub {

    private static class Group {
        OpenGroup data;
        String parent;
        int ordinal;
        long changed = System.currentTimeMillis();
        /** uid to ordinal, in the order the users joined */
        final Map<Integer, Integer> members = new LinkedHashMap<Integer, Integer>();
    }

    private static class Domain {
        OpenDomain data;
        final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    }

    private static class User {
        OpenUser data;
        OpenUserInfo info = new OpenUserInfo();
        String md5;
        boolean online;
        long changed = System.currentTimeMillis();
    }

    private final String misId;
    private final String misPwd;
    private final Gson gson = new Gson();
    private final Map<String, Function<Map<String, String>, String>> routes = new HashMap<String, Function<Map<String, String>, String>>();
    private final Map<Integer, Domain> domains = new LinkedHashMap<Integer, Domain>();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private int nextUid = 1;
    private final List<OpenMisMessage> messages = new ArrayList<OpenMisMessage>();
    private final List<OpenMisCalendar> calendars = new ArrayList<OpenMisCalendar>();
    private Map<String, Integer> subscriptions;
    private int allSubscripts;
    private HttpsServer server;
    private String clientId;
    private String clientSecret;
    /** code, access token or refresh token to the uid it stands for */
    private final Map<String, Integer> codes = new HashMap<String, Integer>();
    private final Map<String, Integer> accessTokens = new HashMap<String, Integer>();
    private final Map<String, Integer> refreshTokens = new HashMap<String, Integer>();

    public OpenServerStub(String misId, String misPwd) {
        this.misId = misId;
        this.misPwd = misPwd;
        routes.put("/open/tree/queryDomains.do", p -> queryDomains());
        routes.put("/open/tree/queryDomainTree.do", this::queryDomainTree);
        routes.put("/open/tree/getUser.do", p -> toJson(userByName(p.get("username")), u -> u.data));
        routes.put("/open/tree/getUserById.do", p -> toJson(userById(p), u -> u.data));
        routes.put("/open/tree/getUserStatus.do", p -> toJson(userByName(p.get("username")), this::status));
        routes.put("/open/tree/getUserStatusById.do", p -> toJson(userById(p), this::status));
        routes.put("/open/tree/validUser.do", this::validUser);
        routes.put("/open/tree/getUserInfo.do", p -> toJson(userByName(p.get("username")), u -> u.info));
        routes.put("/open/tree/getUserInfoById.do", p -> toJson(userById(p), u -> u.info));
        routes.put("/open/tree/addUser.do", this::addUser);
        routes.put("/open/tree/updateUser.do", this::updateUser);
        routes.put("/open/tree/updateUserInfo.do", this::updateUserInfo);
        routes.put("/open/tree/updateUserPwd.do", this::updateUserPwd);
        routes.put("/open/tree/deleteUser.do", p -> deleteUser(userByName(p.get("username"))));
        routes.put("/open/tree/deleteUserById.do", p -> deleteUser(userById(p)));
        routes.put("/open/tree/addGroup.do", this::addGroup);
        routes.put("/open/tree/updateGroup.do", this::updateGroup);
        routes.put("/open/tree/deleteGroup.do", this::deleteGroup);
        routes.put("/open/tree/attachGroupUser.do", this::attachGroupUser);
        routes.put("/open/tree/detachGroupUser.do", this::detachGroupUser);
        routes.put("/open/tree/shiftGroupUser.do", this::shiftGroupUser);
        routes.put("/open/tree/updatePriDGroup.do", this::updatePriDGroup);
        routes.put("/open/token/requestToken.do", this::requestToken);
        routes.put("/open/resource/imformUserSubscript.do", this::imformUserSubscript);
        routes.put("/open/resource/imformAllSubscripts.do", this::imformAllSubscripts);
        routes.put("/open/cocall/sendMisMessage.do", p -> {
            OpenMisMessage msg = gson.fromJson(p.get("msg"), OpenMisMessage.class);
            return deliver(msg, msg.getReceivers(), messages);
        });
        routes.put("/open/cocall/sendMisCalendar.do", p -> {
            OpenMisCalendar cal = gson.fromJson(p.get("cal"), OpenMisCalendar.class);
            return deliver(cal, cal.getReceivers(), calendars);
        });
        routes.put("/oauth2/accesstoken", p -> accessToken(p, "authorization_code", codes, "code"));
        routes.put("/oauth2/refreshtoken", p -> accessToken(p, "refresh_token", refreshTokens, "refresh_token"));
        routes.put("/resource/getUser", this::signedInUser);
    }

    /** Serves on a free loopback port with the key pair in stubs/server.jks; gives the port. */
    public int start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] password = SSLConnsts.COCALL_SSL_PASSWORD.toCharArray();
        try (InputStream in = new FileInputStream("stubs/server.jks")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The API can't make domains, so the tests and the example make them here. */
    public synchronized void addDomain(int did, String nick, String email) {
        Domain domain = new Domain();
        domain.data = new OpenDomain(did, nick, email);
        domains.put(did, domain);
    }

    public synchronized List<OpenMisMessage> getMessages() {
        return new ArrayList<OpenMisMessage>(messages);
    }

    public synchronized List<OpenMisCalendar> getCalendars() {
        return new ArrayList<OpenMisCalendar>(calendars);
    }

    public synchronized Map<String, Integer> getSubscriptions() {
        return subscriptions;
    }

    public synchronized int getAllSubscripts() {
        return allSubscripts;
    }

    /** The OAuth2 client that the sign-in endpoints accept. */
    public synchronized void setOAuthClient(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Stands in for the login page that sends the browser to redirect_uri with ?code=: a fresh
     * code, good once, for a known user; null for an unknown one.
     */
    public synchronized String issueCode(String username) {
        User user = userByName(username);
        if (user == null) {
            return null;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, user.data.getUid());
        return code;
    }

    /** Makes every access token given so far stale. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = readForm(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        Function<Map<String, String>, String> route = routes.get(path);
        int status = 200;
        String answer;
        synchronized (this) {
            if (route == null) {
                status = 404;
                answer = "no such path: " + path;
            } else if (path.startsWith("/open/")
                    && !(misId.equals(params.get("misId")) && misPwd.equals(params.get("misPwd")))) {
                status = 403;
                answer = null;
            } else {
                try {
                    answer = route.apply(params);
                } catch (SecurityException e) {
                    status = 403;
                    answer = null;
                }
            }
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private <T> String toJson(T found, Function<T, Object> view) {
        return found == null ? null : gson.toJson(view.apply(found));
    }

    /** Lays the form parameters over the object's fields; parameters that are no field are left out. */
    private <T> T merge(T current, Map<String, String> params, Class<T> type) {
        JsonObject json = gson.toJsonTree(current).getAsJsonObject();
        for (Map.Entry<String, String> param : params.entrySet()) {
            json.addProperty(param.getKey(), param.getValue());
        }
        return gson.fromJson(json, type);
    }

    private static Integer intParam(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hashed(Map<String, String> params) {
        String password = params.get("password");
        return "true".equals(params.get("md5")) ? password.toLowerCase() : md5(password);
    }

    private User userByName(String name) {
        for (User user : users.values()) {
            if (user.data.getName().equals(name)) {
                return user;
            }
        }
        return null;
    }

    private User userById(Map<String, String> params) {
        return users.get(intParam(params, "uid"));
    }

    private Domain domain(Map<String, String> params) {
        return domains.get(intParam(params, "did"));
    }

    private Group group(Map<String, String> params) {
        Domain domain = domain(params);
        return domain == null ? null : domain.groups.get(params.get("gid"));
    }

    private static void touch(Group group) {
        if (group != null) {
            group.changed = System.currentTimeMillis();
        }
    }

    private static <K> List<K> byOrdinal(Map<K, Integer> ordinals) {
        List<Map.Entry<K, Integer>> entries = new ArrayList<Map.Entry<K, Integer>>(ordinals.entrySet());
        entries.sort(Map.Entry.comparingByValue());
        List<K> keys = new ArrayList<K>();
        for (Map.Entry<K, Integer> entry : entries) {
            keys.add(entry.getKey());
        }
        return keys;
    }

    private static List<Group> children(Domain domain, String parent) {
        Map<Group, Integer> children = new LinkedHashMap<Group, Integer>();
        for (Group group : domain.groups.values()) {
            if (parent == null ? group.parent == null : parent.equals(group.parent)) {
                children.put(group, group.ordinal);
            }
        }
        return byOrdinal(children);
    }

    private OpenUserStatus status(User user) {
        OpenUserStatus status = new OpenUserStatus();
        status.setUid(user.data.getUid());
        status.setName(user.data.getName());
        status.setOnline(user.online);
        return status;
    }

    private String queryDomains() {
        List<OpenDomain> list = new ArrayList<OpenDomain>();
        for (Domain domain : domains.values()) {
            list.add(domain.data);
        }
        return gson.toJson(list);
    }

    private String queryDomainTree(Map<String, String> params) {
        Domain domain = domain(params);
        if (domain == null) {
            return null;
        }
        if (params.containsKey("ts")) {
            return gson.toJson(delta(domain, Long.parseLong(params.get("ts"))));
        }
        OpenDomain data = domain.data;
        OpenTreeDomain tree = new OpenTreeDomain(data.getDid(), data.getNick(), data.getEmail());
        for (Group group : children(domain, null)) {
            tree.getG().add(treeGroup(domain, group));
        }
        return gson.toJson(tree);
    }

    private OpenTreeGroup treeGroup(Domain domain, Group group) {
        OpenGroup data = group.data;
        OpenTreeGroup tree = new OpenTreeGroup(data.getGid(), data.getNick(), data.getEmail());
        for (Group child : children(domain, data.getGid())) {
            tree.getG().add(treeGroup(domain, child));
        }
        for (Integer uid : byOrdinal(group.members)) {
            tree.getU().add(users.get(uid).data);
        }
        return tree;
    }

    private OpenTreeDelta delta(Domain domain, long ts) {
        OpenTreeDelta delta = new OpenTreeDelta();
        Set<Integer> domainUids = new HashSet<Integer>();
        for (Group group : domain.groups.values()) {
            domainUids.addAll(group.members.keySet());
            if (group.changed > ts) {
                delta.addOpenGroup(group.data);
                OpenGroupDelta groupDelta = new OpenGroupDelta();
                groupDelta.setGid(group.data.getGid());
                for (Group child : children(domain, group.data.getGid())) {
                    groupDelta.getG().add(child.data.getGid());
                }
                groupDelta.getU().addAll(byOrdinal(group.members));
                delta.getGroups().add(groupDelta);
            }
        }
        for (User user : users.values()) {
            boolean inDomain = domainUids.contains(user.data.getUid())
                    || domain.data.getDid().equals(user.data.getPrimaryDid());
            if (inDomain && user.changed > ts) {
                delta.addOpenUser(user.data);
            }
        }
        return delta;
    }

    private String validUser(Map<String, String> params) {
        User user = userByName(params.get("username"));
        String password = params.get("password");
        return String.valueOf(user != null && password != null && user.md5.equals(md5(password)));
    }

    private String addUser(Map<String, String> params) {
        OpenUser data = merge(new OpenUser(), params, OpenUser.class);
        if (data.getName() == null || params.get("password") == null) {
            return "name and password are needed";
        }
        if (userByName(data.getName()) != null) {
            return "name taken: " + data.getName();
        }
        Domain domain = domains.get(data.getPrimaryDid());
        Group group = domain == null ? null : domain.groups.get(data.getPrimaryGid());
        if (group == null) {
            return "unknown primary domain or group";
        }
        User user = new User();
        data.setUid(nextUid++);
        user.data = data;
        user.info.setUid(data.getUid());
        user.md5 = hashed(params);
        users.put(data.getUid(), user);
        place(group, data.getUid(), params);
        return String.valueOf(data.getUid());
    }

    private String updateUser(Map<String, String> params) {
        User user = userById(params);
        if (user == null) {
            return "false";
        }
        user.data = merge(user.data, params, OpenUser.class);
        user.changed = System.currentTimeMillis();
        return "true";
    }

    private String updateUserInfo(Map<String, String> params) {
        User user = userById(params);
        if (user == null) {
            return "false";
        }
        user.info = merge(user.info, params, OpenUserInfo.class);
        return "true";
    }

    private String updateUserPwd(Map<String, String> params) {
        User user = userById(params);
        if (user == null || params.get("password") == null) {
            return "false";
        }
        user.md5 = hashed(params);
        return "true";
    }

    private String deleteUser(User user) {
        if (user == null) {
            return "false";
        }
        users.remove(user.data.getUid());
        for (Domain domain : domains.values()) {
            for (Group group : domain.groups.values()) {
                if (group.members.remove(user.data.getUid()) != null) {
                    touch(group);
                }
            }
        }
        return "true";
    }

    private String addGroup(Map<String, String> params) {
        Domain domain = domain(params);
        String pgid = params.get("pgid");
        String gid = params.get("gid");
        if (domain == null || gid == null || domain.groups.containsKey(gid)
                || (pgid != null && !domain.groups.containsKey(pgid))) {
            return "false";
        }
        Group group = new Group();
        group.data = merge(new OpenGroup(gid, null, null), params, OpenGroup.class);
        group.parent = pgid;
        group.ordinal = children(domain, pgid).size();
        domain.groups.put(gid, group);
        touch(domain.groups.get(pgid));
        return "true";
    }

    private String updateGroup(Map<String, String> params) {
        Domain domain = domain(params);
        Group group = group(params);
        String pgid = params.get("pgid");
        if (group == null) {
            return "false";
        }
        if (pgid != null) {
            Group parent = domain.groups.get(pgid);
            // a group can't move below itself
            for (Group above = parent; above != null; above = domain.groups.get(above.parent)) {
                if (above == group) {
                    return "false";
                }
            }
            if (parent == null) {
                return "false";
            }
            touch(domain.groups.get(group.parent));
            touch(parent);
            group.parent = pgid;
        }
        group.data = merge(group.data, params, OpenGroup.class);
        Integer ordinal = intParam(params, "ordinal");
        if (ordinal != null) {
            group.ordinal = ordinal;
            touch(domain.groups.get(group.parent));
        }
        touch(group);
        return "true";
    }

    private String deleteGroup(Map<String, String> params) {
        Domain domain = domain(params);
        Group group = group(params);
        if (group == null) {
            return "false";
        }
        removeGroup(domain, group);
        touch(domain.groups.get(group.parent));
        return "true";
    }

    private static void removeGroup(Domain domain, Group group) {
        for (Group child : children(domain, group.data.getGid())) {
            removeGroup(domain, child);
        }
        domain.groups.remove(group.data.getGid());
    }

    private String attachGroupUser(Map<String, String> params) {
        Group group = group(params);
        User user = userById(params);
        if (group == null || user == null || group.members.containsKey(user.data.getUid())) {
            return "false";
        }
        place(group, user.data.getUid(), params);
        return "true";
    }

    /** Puts the user at the given ordinal in the group, or after the others when none is given. */
    private static void place(Group group, Integer uid, Map<String, String> params) {
        Integer ordinal = intParam(params, "ordinal");
        group.members.put(uid, ordinal != null ? ordinal : group.members.size());
        touch(group);
    }

    private String detachGroupUser(Map<String, String> params) {
        Group group = group(params);
        Integer uid = intParam(params, "uid");
        if (group == null || group.members.remove(uid) == null) {
            return "false";
        }
        touch(group);
        return "true";
    }

    private String shiftGroupUser(Map<String, String> params) {
        Group group = group(params);
        Integer uid = intParam(params, "uid");
        if (group == null || !group.members.containsKey(uid)) {
            return "false";
        }
        place(group, uid, params);
        return "true";
    }

    private String updatePriDGroup(Map<String, String> params) {
        Group group = group(params);
        User user = userById(params);
        if (group == null || user == null) {
            return "false";
        }
        user.data.setPrimaryDid(intParam(params, "did"));
        user.data.setPrimaryGid(params.get("gid"));
        user.changed = System.currentTimeMillis();
        return "true";
    }

    private String requestToken(Map<String, String> params) {
        User user = userByName(params.get("username"));
        if (user == null) {
            return null;
        }
        user.online = true;
        UserToken token = new UserToken();
        token.setUid(user.data.getUid());
        token.setName(user.data.getName());
        token.setToken(UUID.randomUUID().toString());
        return gson.toJson(token);
    }

    private String imformUserSubscript(Map<String, String> params) {
        subscriptions = gson.fromJson(params.get("sMap"), new TypeToken<Map<String, Integer>>() {
        }.getType());
        return "true";
    }

    private String imformAllSubscripts(Map<String, String> params) {
        allSubscripts = intParam(params, "num");
        return "true";
    }

    /** Gives a new access token for a code or a refresh token, each good for the uid it stands for. */
    private String accessToken(Map<String, String> params, String grantType, Map<String, Integer> grants,
            String grantParam) {
        // redirect_uri is never checked here; OAuth2 requires it at the token request, identical
        // to the one in the authorization request, when that request had one.
        Integer uid = grants.get(params.get(grantParam));
        if (uid == null || clientId == null || !clientId.equals(params.get("client_id"))
                || !clientSecret.equals(params.get("client_secret")) || !grantType.equals(params.get("grant_type"))) {
            // A bad grant or client gives 403 with no body here; OAuth2 answers 400 (401 for a bad
            // client) with a JSON "error" field.
            throw new SecurityException();
        }
        // The answer has no token_type here, though OAuth2 requires one in every token response.
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("access_token", UUID.randomUUID().toString());
        accessTokens.put(answer.get("access_token"), uid);
        if (grants == codes) {
            codes.remove(params.get("code"));
            answer.put("refresh_token", UUID.randomUUID().toString());
            refreshTokens.put(answer.get("refresh_token"), uid);
        }
        return gson.toJson(answer);
    }

    private String signedInUser(Map<String, String> params) {
        Integer uid = accessTokens.get(params.get("access_token"));
        if (uid == null) {
            // An unknown token gives 403 here; bearer token use answers an invalid token with 401
            // and a WWW-Authenticate header.
            throw new SecurityException();
        }
        return toJson(users.get(uid), u -> u.data);
    }

    /** Keeps the item when it has receivers and each is a known user. */
    private <T> String deliver(T item, Set<String> receivers, List<T> delivered) {
        for (String name : receivers) {
            if (userByName(name) == null) {
                return "false";
            }
        }
        if (receivers.isEmpty()) {
            return "false";
        }
        delivered.add(item);
        return "true";
    }
}
