/*
 * Acts as an OAuth2 client against a CoCall server. A caller passes the login code to
 * generateToken, which exchanges it for an access and refresh token pair, stores the pair under a
 * random UUID and returns only that UUID. ResourceManager methods later look up the access token
 * by that UUID and post to resource endpoints through doPost. When a resource call gets HTTP 403,
 * doPost asks refreshAccessToken for a new access token, puts it into the form parameters and
 * retries once. All requests share one static pooled HTTPS client, built from a trust store at
 * construction time.
 */
package com.zennotec.cocall.open.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennotec.cocall.open.commons.OpenUser;
import com.zennotec.cocall.open.util.OpenUtils;
import com.zennotec.cocall.open.util.SSLConnsts;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
 * 基于oauth2协议实现的client,针对需要用户登录的场景
 * 登录后跳转redirect_uri指向的页面，该页面参数中携带code值，该值用于生成token
 * 
 * @title CoCallOAuth2Client.java
 * 
 */
public class CoCallOAuth2Client {

	private static final Logger logger = LoggerFactory.getLogger(CoCallOAuth2Client.class);

	/**
	 * Default pool size, used when the constructor gets a null pool size or one below 2.
	 */
	private static final int MAX_POOL_SIZE = 20;

	private Gson gson = new Gson();

	/**
	 * Static, so every instance shares this client and the request config; each construction
	 * replaces both with its own pool.
	 */
	private static CloseableHttpClient client = null;

	private static RequestConfig requestConfig = null;

	private String clientId = null;

	private String clientSecret = null;

	private String ccServerUrl = null;

	private String redirectUri = null;

	private ResourceManager manager = new ResourceManager();

	/**
	 * Keys are the UUIDs that generateToken hands to callers; values hold the server's tokens, so
	 * callers never handle the real access or refresh token.
	 */
	private Map<String, OAuthToken> tokenMap = new ConcurrentHashMap<String, OAuthToken>();

	public CoCallOAuth2Client(String clientId, String clientSecret, String ccServerIP, String ccServerPort,
			String redirectUri) {
		this(clientId, clientSecret, ccServerIP, ccServerPort, redirectUri, null, null);
	}
	
	public CoCallOAuth2Client(String clientId, String clientSecret, String ccServerIP, String ccServerPort,
			String redirectUri, Integer poolSize) {
		this(clientId, clientSecret, ccServerIP, ccServerPort, redirectUri, null, poolSize);
	}

	public CoCallOAuth2Client(String clientId, String clientSecret, String ccServerIP, String ccServerPort,
			String redirectUri, InputStream keyInputStream) {
		this(clientId, clientSecret, ccServerIP, ccServerPort, redirectUri, keyInputStream, null);
	}
	
	/**
	 * 多线程时该对象建议做单例处理
	 * 
	 * @param clientId
	 * @param clientSecret
	 * @param ccServerIP
	 * @param ccServerPort
	 * @param redirectUri
	 * @param keyInputStream
	 * @param poolSize
	 */
	public CoCallOAuth2Client(String clientId, String clientSecret, String ccServerIP, String ccServerPort,
			String redirectUri, InputStream keyInputStream, Integer poolSize) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.ccServerUrl = OpenUtils.generateServerUrl(ccServerIP, ccServerPort);
		this.redirectUri = redirectUri;

		// For example a pool size of 1 or null becomes 20, while 5 stays 5; init uses this value
		// both as the total connection limit and as the per-route limit.
		poolSize = (poolSize == null || poolSize < 2) ? MAX_POOL_SIZE : poolSize;
		if (keyInputStream == null) {
			init(poolSize);
		} else {
			init(keyInputStream, poolSize);
		}

		// Sets the 30-second socket and connect timeouts again, so they are in place even when
		// init returned early without building a client.
		requestConfig = RequestConfig.custom().setSocketTimeout(30 * 1000).setConnectTimeout(30 * 1000).build();
	}

	/**
	 * Loads the given stream as a key store of the default type and trusts its certificates for
	 * HTTPS. It then builds the pooled client. Failures are logged, not thrown, so construction
	 * still completes.
	 */
	protected void init(InputStream keyInputStream, Integer poolSize) {
		try {
			// keyStore
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(keyInputStream, SSLConnsts.COCALL_SSL_PASSWORD.toCharArray());

			SSLContext sslContext = SSLContexts.custom().useSSL()
					.loadTrustMaterial(trustStore).build();
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());

			// Plain http stays registered beside https, so a server URL of either scheme goes
			// through the same pool.
			Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslsf).build();
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(r);
			cm.setMaxTotal(poolSize);
			cm.setDefaultMaxPerRoute(poolSize);

			client = HttpClients.custom().setConnectionManager(cm).build();

			requestConfig = RequestConfig.custom().setSocketTimeout(30 * 1000).setConnectTimeout(30 * 1000).build();
		} catch (IOException e) {
			logger.error("读取客户端信任证书发生错误", e);
		} catch (Exception e) {
			logger.error("初始化https连接池时发生错误", e);
		}
	}

	protected void init(Integer poolSize) {
		// Falls back to the loader that loaded this class when the system loader has no such
		// resource; if neither finds it, no client is built.
		InputStream keyInputStream = ClassLoader.getSystemResourceAsStream(SSLConnsts.COCALL_SSL_FILENAME);
		if (keyInputStream == null) {
			keyInputStream = this.getClass().getClassLoader().getResourceAsStream(SSLConnsts.COCALL_SSL_FILENAME);
			if (keyInputStream == null) {
				logger.error("初始化https client失败:找不到CoCall SSL客户端证书库");
				return;
			}
		}
		// The stream is closed here because this method opened it; a stream passed to the public
		// constructor is left to its caller.
		init(keyInputStream, poolSize);
		try {
			keyInputStream.close();
		} catch (IOException e) {
			// 证书库已读取完毕，关闭失败不影响使用
		}

	}

	/**
	 * Returns null when the code is empty, the request fails, or the reply lacks either token.
	 * Otherwise it returns a fresh UUID that later calls use as the client token.
	 */
	public String generateToken(String code) {
		if (StringUtils.isEmpty(code)) {
			return null;
		}

		String sendMisUrl = OpenUtils.urlConcat(this.ccServerUrl, "/oauth2/accesstoken");
		List<NameValuePair> params = getInitParams();
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("code", code));
		// No client token is passed, so a 403 from the token endpoint is not retried.
		String result = doPost(sendMisUrl, params, null);

		if (StringUtils.isNotBlank(result)) {
			Map<String, String> map = gson.fromJson(result, new TypeToken<Map<String, String>>() {
			}.getType());

			String accessToken = map.get("access_token");
			String refreshToken = map.get("refresh_token");
			// Both tokens are required because refreshAccessToken later needs the stored refresh
			// token to renew the access token after a 403.
			if (StringUtils.isNotEmpty(accessToken) && StringUtils.isNotEmpty(refreshToken)) {
				String clientToken = UUID.randomUUID().toString();
				tokenMap.put(clientToken, new OAuthToken(accessToken, refreshToken));
				return clientToken;
			}
		}
		return null;
	}

	/**
	 * Posts the parameters as a UTF-8 form and returns the body of a 2xx reply, or null on any
	 * other status or exception. The clientToken is only used on a 403: with it, the access token
	 * is refreshed and the request is sent once more.
	 */
	private String doPost(String url, List<NameValuePair> parameters, String clientToken) {
		String result = null;

		HttpPost httpPost = new HttpPost(url);
		httpPost.setConfig(requestConfig);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

			CloseableHttpResponse response = null;
			try {
				response = client.execute(httpPost);
				int status = response.getStatusLine().getStatusCode();
				// Only 2xx replies yield a result; 403 and all other statuses fall through to the
				// branches below.
				if (status >= 200 && status < 300) {
					HttpEntity httpEntity = response.getEntity();
					try {
						result = null != httpEntity ? EntityUtils.toString(httpEntity, "UTF-8") : null;
					} finally {
						if (httpEntity != null) {
							httpEntity.getContent().close();
						}
					}
				} else if (status == 403) {
					// access token expired: refresh it once and retry the request
					if (StringUtils.isEmpty(clientToken)) {
						return null;
					}

					// refreshAccessToken calls doPost with a null client token, so a 403 from the
					// refresh endpoint ends there instead of recursing.
					String accessToken = refreshAccessToken(clientToken);
					if (StringUtils.isBlank(accessToken)) {
						return null;
					}

					// Removes the old access_token pair, matched case-insensitively, so the resent
					// form carries only the new token; this changes the caller's list in place.
					Iterator<NameValuePair> iterator = parameters.iterator();
					while (iterator.hasNext()) {
						NameValuePair pair = iterator.next();
						if (StringUtils.equalsIgnoreCase(pair.getName(), "access_token")) {
							iterator.remove();
							break;
						}
					}
					parameters.add(new BasicNameValuePair("access_token", accessToken));
					// Passing null as the client token limits the retry to one attempt: a second
					// 403 returns null.
					result = doPost(url, parameters, null);
				} else {
					HttpEntity httpEntity = response.getEntity();
					String errorMsg = null;
					try {
						errorMsg = null != httpEntity ? EntityUtils.toString(httpEntity, "UTF-8") : null;
					} finally {
						if (httpEntity != null) {
							httpEntity.getContent().close();
						}
					}
					logger.error("request failed: status={}, result={}", status, errorMsg);
				}
			} finally {
				if (response != null) {
					response.close();
				}
			}
		} catch (ClientProtocolException e) {
			logger.error("mis post protocol error：" + e);
		} catch (Exception e) {
			logger.error("post error：" + e);
		} finally {
			// Releases the pooled connection on every path, including the early returns in the 403
			// branch.
			httpPost.releaseConnection();
		}

		return result;
	}

	/**
	 * Each call to the token and refresh endpoints starts from these three pairs; callers then
	 * append the grant type and the code or refresh token.
	 */
	private final List<NameValuePair> getInitParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("client_secret", clientSecret));
		params.add(new BasicNameValuePair("redirect_uri", redirectUri));
		return params;
	}

	/**
	 * Returns null for an unknown client token, and the resource call then returns null without
	 * sending a request.
	 */
	private final List<NameValuePair> getTokenParams(String clientToken) {
		OAuthToken token = tokenMap.get(clientToken);
		if (token == null) {
			return null;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", token.getAccessToken()));
		return params;
	}

	/**
	 * Exchanges the stored refresh token for a new access token and writes it into the stored
	 * pair, so later calls with the same client token use it. The refresh token itself is kept.
	 * Returns null if the client token is unknown or the reply has no access token.
	 */
	private final String refreshAccessToken(String clientToken) {
		OAuthToken token = tokenMap.get(clientToken);
		if (token == null) {
			return null;
		}

		String sendMisUrl = OpenUtils.urlConcat(this.ccServerUrl, "/oauth2/refreshtoken");
		List<NameValuePair> params = getInitParams();
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", token.getRefreshToken()));
		String result = doPost(sendMisUrl, params, null);

		if (StringUtils.isNotBlank(result)) {
			Map<String, String> map = gson.fromJson(result, new TypeToken<Map<String, String>>() {
			}.getType());

			String accessToken = map.get("access_token");
			if (StringUtils.isNotEmpty(accessToken)) {
				token.setAccessToken(accessToken);
				return accessToken;
			}
		}

		return null;
	}

	public ResourceManager resource() {
		return manager;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public String getCcServerUrl() {
		return ccServerUrl;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	/**
	 * Holds the server's token pair for one client token; refreshAccessToken replaces only the
	 * access token.
	 */
	class OAuthToken {
		private String accessToken;

		private String refreshToken;

		public OAuthToken(String accessToken, String refreshToken) {
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public void setRefreshToken(String refreshToken) {
			this.refreshToken = refreshToken;
		}

		public String getRefreshToken() {
			return refreshToken;
		}
	}

	/**
	 * Obtained through resource(); each client creates one in its field initializer. It uses the
	 * outer client's server URL, token map and HTTP client.
	 */
	public class ResourceManager {
		private ResourceManager() {
		}

		/**
		 * Posts the stored access token to the user endpoint and returns the name from the JSON
		 * reply. Returns null when the client token is empty or unknown, the request fails, or the
		 * reply is blank.
		 */
		public String getUserName(String clientToken) {
			if (StringUtils.isEmpty(clientToken)) {
				return null;
			}

			String sendMisUrl = OpenUtils.urlConcat(ccServerUrl, "/resource/getUser");
			List<NameValuePair> params = getTokenParams(clientToken);
			if (params == null) {
				return null;
			}

			// Passing the client token lets doPost refresh an expired access token on a 403 and
			// retry.
			String result = doPost(sendMisUrl, params, clientToken);
			if (StringUtils.isNotBlank(result)) {
				OpenUser user = gson.fromJson(result, OpenUser.class);
				return user != null ? user.getName() : null;
			}
			return null;
		}
	}
}
