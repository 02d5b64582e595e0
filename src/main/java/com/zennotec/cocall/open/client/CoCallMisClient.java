/*
 * Wraps the CoCall open interface in a client that posts URL-encoded forms over a pooled HTTP(S)
 * connection and turns the replies into objects or flags. Each public call on the five inner
 * managers first checks its arguments locally. It then builds a parameter list that starts with
 * the business-system account and password from initParams, adds its own fields, and hands the
 * list to doPost with a path joined onto the server URL. doPost returns the reply body only for
 * 2xx statuses and null otherwise, so callers turn null or blank into null, false or a failed
 * result. The pooled client and request settings are static: all instances share them and each
 * construction replaces them.
 */
package com.zennotec.cocall.open.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennotec.cocall.open.commons.OpenDomain;
import com.zennotec.cocall.open.commons.OpenGroup;
import com.zennotec.cocall.open.commons.OpenMisCalendar;
import com.zennotec.cocall.open.commons.OpenMisMessage;
import com.zennotec.cocall.open.commons.OpenTreeDelta;
import com.zennotec.cocall.open.commons.OpenTreeDomain;
import com.zennotec.cocall.open.commons.OpenUser;
import com.zennotec.cocall.open.commons.OpenUserInfo;
import com.zennotec.cocall.open.commons.OpenUserStatus;
import com.zennotec.cocall.open.commons.UserToken;
import com.zennotec.cocall.open.util.OpenConsts;
import com.zennotec.cocall.open.util.OpenUtils;
import com.zennotec.cocall.open.util.SSLConnsts;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CoCall开放接口服务客户端类
 *
 */
@SuppressWarnings("deprecation")
public class CoCallMisClient {

    /**
     * doPost and both init methods log their failures here instead of throwing, and callers then
     * see null or false.
     */
    static final Logger logger = LoggerFactory.getLogger(CoCallMisClient.class);

    /**
     * http连接池最大支持的连接数
     */
    private static final int MAX_POOL_SIZE = 20;

    /**
     * One Gson instance both parses replies and encodes the JSON-valued form parameters sMap, msg
     * and cal.
     */
    private Gson          gson        = new Gson();

    /**
     * Static, so one pooled client is shared by every CoCallMisClient, and each successful init
     * replaces it. While it is null, the execute call in doPost fails inside its try, is logged,
     * and the request returns null.
     */
    private static CloseableHttpClient client      = null;
    /**
     * Static like client, and rebuilt by each constructor with 30-second socket and connect
     * timeouts. doPost applies it to every HttpPost.
     */
    private static RequestConfig       requestConfig    = null;

    /**
     * Sent as misId and misPwd on every request by initParams, so the business-system account
     * needs no separate login step.
     */
    private String misId                = null;
    private String password             = null;
    /**
     * Built once from IP and port; every path constant is joined onto it with OpenUtils.urlConcat.
     */
    private String ccServerUrl          = null;

    /**
     * Each manager is created with the instance and handed out by the accessor methods below. None
     * holds state of its own; they read misId, password, ccServerUrl and gson from the enclosing
     * instance.
     */
    private DeptReadManager deptReadManager = new DeptReadManager();
    private DeptModifyManager deptModifyManager = new DeptModifyManager();
    private LoginManager loginManager = new LoginManager();
    private MisMobileManager misMobileManager = new MisMobileManager();
    private MisDealManager misDealManager = new MisDealManager();

    /**
     * 构造函数
     *
     * @param misId    业务系统账号
     * @param password 业务系统账号密码
     * @param ccServerIP CoCall服务器地址
     * @param ccServerPort  CoCall服务器端口，比如9100
     */
    public CoCallMisClient(String misId, String password, String ccServerIP, String ccServerPort) {
        // No key stream, so the truststore is loaded from the class path, and no pool size, so the
        // default of 20 applies.
        this(misId, password, ccServerIP, ccServerPort, null, null);
    }

    /**
     * 构造函数
     *
     * @param misId    业务系统账号
     * @param password 业务系统账号密码
     * @param ccServerIP CoCall服务器地址
     * @param ccServerPort  CoCall服务器端口，比如9100
     * @param poolSize 服务器对客户端支持的最大连接数
     */
    public CoCallMisClient(String misId, String password, String ccServerIP, String ccServerPort, Integer poolSize) {
        // Uses the same class-path truststore as above, with a pool size chosen by the caller.
        this(misId, password, ccServerIP, ccServerPort, null, poolSize);
    }

    /**
     * 构造函数
     *
     * @param misId    业务系统账号
     * @param password 业务系统账号密码
     * @param ccServerIP CoCall服务器地址
     * @param ccServerPort  CoCall服务器端口，比如9100
     * @param keyInputStream ssl证书input stream
     */
    public CoCallMisClient(String misId, String password, String ccServerIP, String ccServerPort, InputStream keyInputStream) {
        // Uses the caller's truststore stream with the default pool size; init does not close this
        // stream, so it stays open for the caller.
        this(misId, password, ccServerIP, ccServerPort, keyInputStream, null);
    }

    /**
     * 构造函数
     *
     * @param misId    业务系统账号
     * @param password 业务系统账号密码
     * @param ccServerIP CoCall服务器地址
     * @param ccServerPort  CoCall服务器端口，比如9100
     * @param keyInputStream ssl证书input stream
     * @param poolSize 服务器对客户端支持的最大连接数
     */
    @SuppressWarnings("resource")
    public CoCallMisClient(String misId, String password, String ccServerIP, String ccServerPort, InputStream keyInputStream,
            Integer poolSize) {
        this.misId = misId;
        this.password = password;
        this.ccServerUrl = OpenUtils.generateServerUrl(ccServerIP, ccServerPort);
        // Null or values below 2 fall back to MAX_POOL_SIZE: null or 1 gives 20, while 5 stays 5.
        // The chosen number caps both the whole pool and each route.
        poolSize = (poolSize != null && poolSize >= 2) ? poolSize : MAX_POOL_SIZE;
        // Without a stream, the keystore is looked up by file name on the class path.
        if (keyInputStream == null) {
            init(poolSize);    // 初始化restclient
        }else {
            init(keyInputStream, poolSize);
        }
        // Set after init, so it is defined even when init failed and built no client; init also
        // sets the same 30-second values itself.
        requestConfig = RequestConfig.custom().setSocketTimeout(30 * 1000).setConnectTimeout(30 * 1000).build();
    }

    /**
     * Builds the pool from a truststore stream. It loads the store with the fixed password from
     * SSLConnsts and makes an SSL context that trusts the store's certificates. It registers plain
     * sockets for http and that SSL factory for https, then caps the pool at poolSize. Any failure
     * is only logged, and client keeps whatever value it had before, possibly null.
     */
    @SuppressWarnings("resource")
	private void init(InputStream keyInputStream, int poolSize){
        try {
            // Uses the JVM's default keystore type, so the stream has to be in that format for
            // load to succeed.
            KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
            // Unreadable data or a wrong store password raises IOException here, which the first
            // catch logs as a certificate read error.
            trustStore.load(keyInputStream, SSLConnsts.COCALL_SSL_PASSWORD.toCharArray());
            //再添加ssl认证
            SSLContext    sslContext = SSLContexts.custom().useSSL().loadTrustMaterial(trustStore).build();
            // The default host-name verifier stays in place, so the server certificate is checked
            // against the host in ccServerUrl.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            // Both schemes are registered, so the pool serves whichever scheme ccServerUrl
            // carries.
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslsf)
                    .build();
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
            cm.setMaxTotal(poolSize);
            // Every request goes to ccServerUrl, so setting the per-route limit equal to the total
            // makes all poolSize connections usable for it.
            cm.setDefaultMaxPerRoute(poolSize);
            // Assigns the static field, which replaces any client that an earlier instance built.
            client = HttpClients.custom().setConnectionManager(cm).build();
            requestConfig = RequestConfig.custom().setSocketTimeout(30 * 1000).setConnectTimeout(30 * 1000).build();
        } catch (IOException e) {
            // Reached when KeyStore.load cannot read the stream or the store password does not
            // match.
            logger.error("读取客户端信任证书发生错误", e);
        } catch (Exception e) {
            // Catches the remaining setup errors, such as keystore or SSL context failures; like
            // the branch above, it only logs.
            logger.error("初始化https连接池时发生错误", e);
        }
    }

    /**
     * Finds the truststore named by SSLConnsts.COCALL_SSL_FILENAME on the class path, builds the
     * pool from it, then closes the stream. If the resource is absent, an error is logged and no
     * client is built.
     */
    private void init(int poolSize){
        // 注意，此处证书需要开发人员在应用中引入才可以
        InputStream keyInputStream = ClassLoader.getSystemResourceAsStream(SSLConnsts.COCALL_SSL_FILENAME);
        if (keyInputStream == null){
            // Falls back to the loader of this class, which can see resources the system loader
            // cannot, such as those on an application's own class path inside a container.
            keyInputStream = getClass().getClassLoader().getResourceAsStream(SSLConnsts.COCALL_SSL_FILENAME);
            if (keyInputStream == null){
                logger.error("找不到CoCall SSL客户端证书库");
                return;
            }
        }
        // init has read the whole store by the time it returns, so closing the stream afterwards
        // only releases the resource.
        init(keyInputStream, poolSize);
        try {
            keyInputStream.close();
        } catch (IOException e) {
            // 证书库已读取完毕，关闭失败不影响使用
        }
    }


    /**
     * 创建请求需要的基本参数（业务系统账号及密码）
     *
     * @return 初始化完毕的请求基本参数
     */
    private final List<NameValuePair> initParams() {
        // A new list on every call, so each request can add its own fields without affecting any
        // other request; misId and misPwd always come first.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("misId", misId));
        params.add(new BasicNameValuePair("misPwd", password));
        return params;
    }

    /**
     * Sends parameters as a UTF-8 form POST and returns the UTF-8 body of a 2xx reply. Null comes
     * back for any other status, for a 2xx reply with no entity, and for any exception, each after
     * logging. A 403 is logged as a wrong account password or missing modify permission. Nested
     * finally blocks close the entity stream and the response and release the connection on every
     * path.
     */
    @SuppressWarnings("deprecation")
    private String doPost(String url, List<NameValuePair> parameters) {
        String result = null;
        // A fresh HttpPost per call; only client and requestConfig are shared between calls and
        // threads.
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(requestConfig);
        try {
            // Encoding the form can throw UnsupportedEncodingException, which the general catch
            // below logs before null is returned.
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            CloseableHttpResponse response = null;
            try {
                response = client.execute(httpPost);
                int status = response.getStatusLine().getStatusCode();
                // Only statuses 200 to 299 produce a result; for example, a 204 with no entity
                // still leaves result null.
                if (status >= 200 && status < 300) {
                    HttpEntity httpEntity = response.getEntity();
                    try{
                        if (null != httpEntity)
                            result = EntityUtils.toString(httpEntity, "UTF-8");
                    }finally{
                        if (httpEntity != null) {
                            // Closing the content stream releases the entity before the response
                            // itself is closed in the outer finally.
                            httpEntity.getContent().close();
                        }
                    }
                }else if(status == 403){
                    // The body of a 403 reply is neither read nor logged; only the status goes to
                    // the log.
                    logger.error("请求失败: status={}, 业务系统账号密码错误或没有修改权限", status);
                }else{
                    // For every other status, the body is read only to put it in the log as the
                    // error message; the method still returns null.
                    HttpEntity httpEntity = response.getEntity();
                    String errorMsg = null;
                    try{
                        if (null != httpEntity)
                            errorMsg = EntityUtils.toString(httpEntity, "UTF-8");
                    }finally{
                        if (httpEntity != null) {
                            httpEntity.getContent().close();
                        }
                    }
                    logger.error("请求失败: status={}, message={}", status, errorMsg);
                }
            }finally{
                // Runs after the entity is handled and is skipped when execute threw before any
                // response existed.
                if(response!=null)
                    response.close();
            }
        } catch (ClientProtocolException e) {
            // Protocol errors are caught before the general catch; both only log, and result stays
            // null.
            logger.error("mis post protocol error：" + e);
        } catch (Exception e) {
            logger.error("post error：" + e);
        }finally{
            // Runs on every path, including when execute never ran, so the request holds no pooled
            // connection once this method returns.
            httpPost.releaseConnection();
        }
        return result;
    }

    /**
     * Copies each non-null field declared on the object's runtime class into parameters, named
     * after the field and valued with String.valueOf. Fields inherited from superclasses are not
     * included. For example, an OpenUser with uid 5, nick "Ann" and every other field null adds
     * uid=5 and nick=Ann. Reflection errors propagate, so each caller can log them and abort the
     * request.
     */
    private void setObjParams(List<NameValuePair> parameters,Object obj) throws Exception{
        Field[] fields = obj.getClass().getDeclaredFields();
        for(Field field : fields){
            String name = field.getName();
            // Needed so that get can read private fields.
            field.setAccessible(true);
            Object val = field.get(obj);
            if(val != null){
                parameters.add(new BasicNameValuePair(name, String.valueOf(val)));
            }
        }
    }

    /**
     * Each accessor returns the single manager created with this instance, so repeated calls share
     * it and its bindings to this client's account and URL.
     */
    public DeptReadManager readDeptMethod(){
        return deptReadManager;
    }

    public DeptModifyManager modifyDeptMethod(){
        return deptModifyManager;
    }

    public LoginManager loginMethod(){
        return loginManager;
    }

    public MisMobileManager misMobileMethod(){
        return misMobileManager;
    }

    public MisDealManager misDealMethod(){
        return misDealManager;
    }

    public String getMisId() {
        return misId;
    }

    public String getCcServerUrl() {
        return ccServerUrl;
    }

    /**
     * 获取组织机构，以及用户原始数据接口集合
     */
    public class DeptReadManager{

        /**
         * Private, so managers are obtained only through the accessors of the enclosing client.
         */
        private DeptReadManager(){}

        /**
         * 查询用户身份信息
         *
         * @return
         */
        public final List<OpenDomain> queryDomains(){
            // Sends only the account parameters. The reply is parsed as a JSON array through a
            // TypeToken, so the element type OpenDomain survives erasure. A blank or failed reply
            // gives null, not an empty list.
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_QUERYDOMAINS);
            List<NameValuePair> parameters = initParams();
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                return gson.fromJson(result, new TypeToken<List<OpenDomain>>(){}.getType());
            }
            return null;
        }

        /**
         * 查询一个身份信息树
         * @param did   身份id
         * @return
         */
        public final OpenTreeDomain queryDomainTree(int did) {
            // Uses the same path as the overload below; this one sends no ts and parses the reply
            // as a full OpenTreeDomain.
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_QUERYDOMAINTREE);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("did", String.valueOf(did)));
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                return gson.fromJson(result, OpenTreeDomain.class);
            }
            return null;
        }

        /**
         * 获取组织机构树增量数据
         *
         * @param did
         * @param ts    上一次增量更新的时间戳
         * @return
         */
        public final OpenTreeDelta queryDomainTree(int did, long ts){
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_QUERYDOMAINTREE);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("did", String.valueOf(did)));
            // The added ts is the only difference from the full-tree call; the reply is parsed as
            // OpenTreeDelta instead.
            parameters.add(new BasicNameValuePair("ts", String.valueOf(ts)));
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                return gson.fromJson(result, OpenTreeDelta.class);
            }
            return null;
        }

        /**
         * 获取用户基本信息
         *
         * @param username
         * @return
         */
        public final OpenUser getUser(String username){
            // A blank name returns null before any request is made; the uid overload below has no
            // such guard and sends any int.
            if(StringUtils.isBlank(username)){
                return null;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_GETUSER);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("username", username));
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                return gson.fromJson(result, OpenUser.class);
            }
            return null;
        }

        public final OpenUser getUser(int uid){
            // Uses a separate by-id path and sends uid as its decimal string.
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_GETUSERBYID);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("uid", String.valueOf(uid)));
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                return gson.fromJson(result, OpenUser.class);
            }
            return null;
        }

        /**
         * 获取用户状态(是否在线)
         *
         * @param username
         * @return
         */
        public final OpenUserStatus getUserStatus(String username) {
            // A blank name returns null without contacting the server.
            if(StringUtils.isBlank(username)){
                return null;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_GETUSERSTATUS);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("username", username));
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                return gson.fromJson(result, OpenUserStatus.class);
            }
            return null;
        }

        public final OpenUserStatus getUserStatus(int uid) {
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_GETUSERSTATUSBYID);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("uid", String.valueOf(uid)));
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                return gson.fromJson(result, OpenUserStatus.class);
            }
            return null;
        }

        /**
         * 验证用户帐户名及密码是否正确
         *
         * @param username
         * @param password
         * @return
         */
        public final boolean validUser(String username, String password) {
            // A blank name gives false without a request; password is not checked locally and is
            // passed on as given.
            if(StringUtils.isBlank(username)){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_VALIDUSER);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("username", username));
            parameters.add(new BasicNameValuePair("password", password));
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                // parseBoolean ignores case, so "TRUE" and "true" both give true, while any other
                // text, such as an error message, gives false.
                return Boolean.parseBoolean(result);
            }
            return false;
        }

        /**
         * 查询用户详细信息
         *
         * @param username
         * @return
         */
        public final OpenUserInfo getUserInfo(String username) {
            // Follows the same guard-and-parse pattern as getUser, but uses the detail endpoint
            // and parses the reply as OpenUserInfo.
            if(StringUtils.isBlank(username)){
                return null;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_GETUSERINFO);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("username", username));
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                return gson.fromJson(result, OpenUserInfo.class);
            }
            return null;
        }

        public final OpenUserInfo getUserInfo(int uid) {
            // The by-id form of the detail query, with no local check on uid.
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_GETUSERINFOBYID);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("uid", String.valueOf(uid)));
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                return gson.fromJson(result, OpenUserInfo.class);
            }
            return null;
        }
    }

    /**
     * 修改组织机构，以及用户数据
     */
    public class DeptModifyManager{

        /**
         * Like the read manager, it is built only by the enclosing client.
         */
        private DeptModifyManager(){}

        /**
         * 修改用户
         *
         * @param user
         * @return
         */
        public final boolean updateUser(OpenUser user){
            // uid must be present to identify the user; a null object or null uid is rejected
            // before any field limits are checked.
            if(user==null || user.getUid()==null){
                logger.error("参数错误！");
                return false;
            }
            // Field length limits are checked locally before any network call, as described in
            // validUser below.
            if(!validUser(user)){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_UPDATEUSER);
            List<NameValuePair> parameters = initParams();
            try {
                // Every non-null field of user, uid included, is sent; fields left null are
                // omitted from the request.
                setObjParams(parameters, user);
            } catch (Exception e) {
                logger.error("get Object parameters error:", e);
                return false;
            }
            String result = doPost(sendMisUrl, parameters);
            // A null result from doPost never equals "true", so any failed request gives false;
            // the reply matches regardless of letter case.
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * 修改用户详细信息
         *
         * @param userInfo
         * @return
         */
        public final boolean updateUserInfo(OpenUserInfo userInfo){
            // Only uid is required here; unlike updateUser, no field lengths are checked locally.
            if(userInfo==null || userInfo.getUid()==null){
                logger.error("userInfo params error!");
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_UPDATEUSERINFO);
            List<NameValuePair> parameters = initParams();
            try {
                setObjParams(parameters, userInfo);
            } catch (Exception e) {
                logger.error("get Object parameters error:", e);
                return false;
            }
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * 修改用户密码
         *
         * @param uid
         * @param password
         * @param md5
         * @return
         */
        public final boolean updateUserPwd(int uid, String password, boolean md5){
            // Passwords must be 6 to 255 characters inclusive: 5 characters is rejected, 6 is
            // accepted, and null or empty is rejected.
            if(StringUtils.isEmpty(password) || password.length()<6 || password.length()>255){
                logger.error("密码长度不符合要求,最少6位,最长255位");
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_UPDATEUSERPWD);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("uid", String.valueOf(uid)));
            parameters.add(new BasicNameValuePair("password", password));
            // The md5 parameter is sent only when true; leaving it out stands for false.
            if(md5){
                parameters.add(new BasicNameValuePair("md5", "true"));
            }
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * Requires a nick of at most 255 characters. Name (64), spell (255), tel (64), mobile (32)
         * and email (255) are checked only when not blank. The first rule that fails is logged and
         * false returned; for example, a 33-character mobile fails even when every other field is
         * valid.
         */
        private boolean validUser(OpenUser user){
            if(StringUtils.isBlank(user.getNick()) || user.getNick().length()>255){
                logger.error("nick无效或长度过长(255)");
                return false;
            }
            if(StringUtils.isNotBlank(user.getName()) && user.getName().length()>64){
                logger.error("name无效或长度过长(64)");
                return false;
            }
            if(StringUtils.isNotBlank(user.getSpell()) && user.getSpell().length()>255){
                logger.error("spell无效或长度过长(255)");
                return false;
            }
            if(StringUtils.isNotBlank(user.getTel()) && user.getTel().length()>64){
                logger.error("tel无效或长度过长(64)");
                return false;
            }
            if(StringUtils.isNotBlank(user.getMobile()) && user.getMobile().length()>32){
                logger.error("mobile无效或长度过长(32)");
                return false;
            }
            if(StringUtils.isNotBlank(user.getEmail()) && user.getEmail().length()>255){
                logger.error("email无效或长度过长(255)");
                return false;
            }
            return true;
        }

        /**
         * 添加用户
         *
         * @param user
         * @param password
         * @param md5 密码是否使用md5加密
         * @return
         */
        public final Integer addUser(OpenUser user, String password, boolean md5){
            // Creation also needs name, primaryGid and primaryDid, in addition to the nick that
            // validUser requires.
            if(user==null || StringUtils.isEmpty(user.getName()) || StringUtils.isEmpty(user.getPrimaryGid()) || user.getPrimaryDid()==null){
                logger.error("参数错误");
                return null;
            }
            // Applies the same 6-to-255 rule as updateUserPwd, checked before the field limits.
            if(StringUtils.isEmpty(password) || password.length()<6 || password.length()>255){
                logger.error("密码长度不符合要求,最少6位,最长255位");
                return null;
            }
            if(!validUser(user)){
                return null;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_ADDUSER);
            List<NameValuePair> parameters = initParams();
            // Password and the optional md5 flag are added before the reflected user fields.
            parameters.add(new BasicNameValuePair("password", password));
            if(md5){
                parameters.add(new BasicNameValuePair("md5", "true"));
            }
            try {
                setObjParams(parameters, user);
            } catch (Exception e) {
                logger.error("get Object parameters error:", e);
                return null;
            }
            String result = doPost(sendMisUrl, parameters);
            // The reply is taken as the new user id only when it is all digits. For example,
            // "1024" returns 1024, while "false" or an error text is logged at info level and null
            // returned. isNumeric rejects signs, so "-1" also yields null.
            if(StringUtils.isNotEmpty(result) && StringUtils.isNumeric(result))
                return Integer.parseInt(result);
            else
                logger.info(result);
            return null;
        }

        /**
         * 删除用户
         *
         * @param username
         * @return
         */
        public final boolean delUser(String username){
            // A blank name gives false without a request.
            if(StringUtils.isBlank(username)){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_DELETEUSER);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("username", username));
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        public final boolean delUser(int uid){
            // Removes a user by id; any int is sent, with no local check.
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_DELETEUSERBYID);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("uid", String.valueOf(uid)));
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * gid is required and at most 64 characters, nick is required and at most 255, and email
         * is optional up to 255. Because these checks use isEmpty, a whitespace-only gid or nick
         * passes here, unlike the isBlank checks in validUser.
         */
        private boolean validGroup(OpenGroup group){
            if(StringUtils.isEmpty(group.getGid()) || group.getGid().length()>64){
                logger.error("group.gid无效或长度过长(64)");
                return false;
            }
            if(StringUtils.isEmpty(group.getNick()) || group.getNick().length()>255){
                logger.error("group.nick无效或长度过长(255)");
                return false;
            }
            if(StringUtils.isNotEmpty(group.getEmail()) && group.getEmail().length()>255){
                logger.error("group.email无效或长度过长(255)");
                return false;
            }
            return true;
        }

        /**
         * 添加群组
         *
         * @param group
         * @param did 部门id
         * @param pgid 群组别名，如果是根部门，则可以设置为顶级群组别名
         * @return
         */
        public final boolean addGroup(OpenGroup group, int did, String pgid){
            // A null group is rejected before validGroup, which would otherwise dereference it.
            if(group==null){
                logger.error("group参数错误!");
                return false;
            }
            if(!validGroup(group)){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_ADDGROUP);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("did", String.valueOf(did)));
            // did is always sent; pgid is optional and sent only when not empty.
            if(StringUtils.isNotEmpty(pgid)){
                parameters.add(new BasicNameValuePair("pgid", pgid));
            }
            try {
                setObjParams(parameters, group);
            } catch (Exception e) {
                logger.error("get Object parameters error:", e);
                return false;
            }
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * 修改群组
         *
         * @param group
         * @param did 部门id
         * @param pgid 群组别名
         * @param ordinal 排序值
         * @return
         */
        public final boolean updateGroup(OpenGroup group, int did, String pgid, Integer ordinal){
            // Rejects a null group and any pgid equal to the group's own gid, ignoring case; gid
            // "sales" with pgid "SALES" is refused. A null pgid passes this test.
            if(group==null || StringUtils.equalsIgnoreCase(pgid, group.getGid())){
                logger.error("group参数错误!");
                return false;
            }
            if(!validGroup(group)){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_UPDATEGROUP);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("did", String.valueOf(did)));
            // This check uses isNotBlank, so a whitespace-only pgid is left out here, whereas
            // addGroup would send it.
            if(StringUtils.isNotBlank(pgid)){
                parameters.add(new BasicNameValuePair("pgid", pgid));
            }
            // ordinal is sent only when given; null leaves it out of the request.
            if(ordinal!=null){
                parameters.add(new BasicNameValuePair("ordinal", String.valueOf(ordinal)));
            }
            try {
                setObjParams(parameters, group);
            } catch (Exception e) {
                logger.error("get Object parameters error:", e);
                return false;
            }
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * 删除群组
         *
         * @param did 部门id
         * @param gid 群组别名
         * @return
         */
        public final boolean delGroup(int did, String gid){
            // An empty gid gives false without a request.
            if(StringUtils.isEmpty(gid)){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_DELETEGROUP);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("did", String.valueOf(did)));
            parameters.add(new BasicNameValuePair("gid", gid));
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * 将用户加入群组
         *
         * @param did 部门id
         * @param gid 群组别名
         * @param uid 用户id
         * @param ordinal 排序
         * @return
         */
        public final boolean attachGroupUser(int did, String gid, int uid, Integer ordinal){
            // The group-membership calls share one shape: an empty gid is rejected locally, and
            // did, gid and uid are sent as strings.
            if(StringUtils.isEmpty(gid)){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_ATTACHGROUPUSER);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("did", String.valueOf(did)));
            parameters.add(new BasicNameValuePair("gid", gid));
            parameters.add(new BasicNameValuePair("uid", String.valueOf(uid)));
            // ordinal is optional and omitted when null.
            if(ordinal!=null){
                parameters.add(new BasicNameValuePair("ordinal", String.valueOf(ordinal)));
            }
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * 将用户从群组中移除
         *
         * @param did 部门id
         * @param gid 群组别名
         * @param uid 用户id
         * @return
         */
        public final boolean dettachGroupUser(int did, String gid, int uid){
            // Same guard as attachGroupUser; there is no ordinal to send here.
            if(StringUtils.isEmpty(gid)){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_DETACHGROUPUSER);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("did", String.valueOf(did)));
            parameters.add(new BasicNameValuePair("gid", gid));
            parameters.add(new BasicNameValuePair("uid", String.valueOf(uid)));
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * 更新群组用户排序
         *
         * @param did 部门id
         * @param gid 群组别名
         * @param uid 用户id
         * @param ordinal 排序
         * @return
         */
        public final boolean shiftGroupUser(int did, String gid, int uid, Integer ordinal){
            // Same parameters as attachGroupUser, sent to the shift path.
            if(StringUtils.isEmpty(gid)){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_SHIFTGROUPUSER);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("did", String.valueOf(did)));
            parameters.add(new BasicNameValuePair("gid", gid));
            parameters.add(new BasicNameValuePair("uid", String.valueOf(uid)));
            if(ordinal!=null){
                parameters.add(new BasicNameValuePair("ordinal", String.valueOf(ordinal)));
            }
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * 更新群组用户部门
         *
         * @param did 部门id
         * @param gid 群组别名
         * @param uid 用户id
         * @return
         */
        public final boolean updatePriDGroup(int did, String gid, int uid){
            // Same guard and parameters as dettachGroupUser, sent to the primary-group path.
            if(StringUtils.isEmpty(gid)){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_UPDATEPRIDGROUP);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("did", String.valueOf(did)));
            parameters.add(new BasicNameValuePair("gid", gid));
            parameters.add(new BasicNameValuePair("uid", String.valueOf(uid)));
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

    }

    /**
     * 用户登录管理接口
     */
    public class LoginManager{

        /**
         * Built only by the enclosing client.
         */
        private LoginManager(){}

        /**
         * 验证用户身份并获取token
         *
         * @param username
         * @return
         */
        public final UserToken requestToken(String username){
            // This guard uses isEmpty, so a whitespace-only name is still sent to the server,
            // unlike the isBlank guards in the read manager.
            if(StringUtils.isEmpty(username)){
                return null;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_REQUESTTOKEN);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("username", username));
            String result = doPost(sendMisUrl, parameters);
            if(StringUtils.isNotBlank(result)){
                // The JSON reply is parsed into UserToken; a blank or failed reply gives null.
                return gson.fromJson(result, UserToken.class);
            }
            return null;
        }
    }

    /**
     * 用户状态订阅通知
     */
    public class MisMobileManager{
        /**
         * Built only by the enclosing client.
         */
        private MisMobileManager(){}

        /**
         * 用户订阅状态变更通知
         *
         * @param sMap 需要订阅的用户uid及对应订阅版本
         * @return
         */
        public final boolean imformUserStatus(Map<String, Integer> sMap){
            // A null or empty map gives false without a request.
            if(sMap==null || sMap.isEmpty()){
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_UDPATEUSERSUBSCRIPT);
            // The whole map travels as one JSON string in the sMap parameter; for example, uid
            // "12" at version 3 becomes {"12":3}.
            String mapStr = gson.toJson(sMap);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("sMap", mapStr));
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * 所有用户订阅状态变更通知
         *
         * @param num 用户数量
         * @return
         */
        public final boolean imformAllStatus(int num){
            // num is sent as given, with no local range check.
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_UDPATEALLSUBSCRIPT);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("num", String.valueOf(num)));
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

    }

    /**
     * mis消息发送管理接口
     */
    public class MisDealManager{
        /**
         * Built only by the enclosing client.
         */
        private MisDealManager(){};

        /**
         * mis系统消息转发
         *
         * @param msg
         * @return
         */
        public final boolean sendMisMessage(OpenMisMessage msg){
            // Title and text are both required; an empty value for either is rejected before the
            // type check.
            if(msg==null || StringUtils.isEmpty(msg.getText()) || StringUtils.isEmpty(msg.getTitle())){
                logger.error("发送业务系统消息时缺少必要信息");
                return false;
            }
            // Type 1, marked as the operation type by the inline comment, must carry a url; other
            // types may leave it empty.
            if(msg.getType()==1 && StringUtils.isEmpty(msg.getUrl())){//操作
                logger.error("业务系统消息类型为\"操作\"时,必须有操作地址url");
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_SENDMISMESSAGE);
            // The message travels as one JSON object in the msg parameter; Gson leaves out fields
            // that are null.
            String msgStr = gson.toJson(msg);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("msg", msgStr));
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

        /**
         * 业务系统日程转发
         *
         * @param cal
         * @return
         */
        public final boolean sendMisCalendar(OpenMisCalendar cal){
            if(cal==null
                    || StringUtils.isEmpty(cal.getContent()) || StringUtils.isEmpty(cal.getCreator())
                    || StringUtils.isEmpty(cal.getTitle())){
                logger.error("发送业务系统日程时缺少必要信息");
                return false;
            }
            // A start equal to the end is accepted; only a start after the end is rejected, such
            // as start 2000 with end 1000.
            if(cal.getStartTime()>cal.getEndTime()){
                logger.error("业务系统日程开始时间大于结束时间");
                return false;
            }
            String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, OpenConsts.PATH_SENDMISCALENDAR);
            // The calendar travels as one JSON object in the cal parameter, built the same way as
            // msg above.
            String calStr = gson.toJson(cal);
            List<NameValuePair> parameters = initParams();
            parameters.add(new BasicNameValuePair("cal", calStr));
            String result = doPost(sendMisUrl, parameters);
            return StringUtils.equalsIgnoreCase(result, "true");
        }

    }



}
