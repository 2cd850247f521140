// Stand-in for KT's open API SDK (not served): the API spec. The real loader fetches it from
// KT; here it is made from the base URL setting (see KTOpenApiConsts): every API id maps to
// POST <base>/api/<id> and needs the user's OAuth token.
package com.kt.openplatform.sdk;

import com.kt.openplatform.sdk.util.SdkLogger;

import java.net.MalformedURLException;
import java.net.URL;

public class KTOpenApiLoader {

	private SdkLogger logger;
	private KTOpenApiOee m_oee;
	private KTOpenApiOauth m_oauth;
	private String m_basePath;

	public void setLogger(SdkLogger logger) {
		this.logger = logger;
	}

	public boolean load(String sdkVersion) {
		String base = System.getProperty(KTOpenApiConsts.BASE_URL_PROPERTY, KTOpenApiConsts.DEFAULT_BASE_URL);
		try {
			URL url = new URL(base);
			int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
			String sslPort = System.getProperty(KTOpenApiConsts.SSL_PORT_PROPERTY, "443");
			m_basePath = url.getPath().endsWith("/") ? url.getPath().substring(0, url.getPath().length() - 1) : url.getPath();
			m_oee = new KTOpenApiOee(url.getHost(), String.valueOf(port), sslPort);
			m_oauth = new KTOpenApiOauth(m_basePath + "/oauth");
			return true;
		} catch (MalformedURLException e) {
			logger.error("bad " + KTOpenApiConsts.BASE_URL_PROPERTY + ": " + base, e);
			return false;
		}
	}

	public KTOpenApiOee getOeeInfo() {
		return m_oee;
	}

	public KTOpenApiOauth getOauthInfo() {
		return m_oauth;
	}

	/** The API of this id, or null for an empty id. */
	public KTOpenApi getApiInfo(String apiId) {
		return apiId.length() == 0 ? null : new KTOpenApi(m_basePath + "/api/" + apiId);
	}

	/** The server: host, port, and port for https. */
	public static class KTOpenApiOee {
		private final String host;
		private final String port;
		private final String sslPort;

		KTOpenApiOee(String host, String port, String sslPort) {
			this.host = host;
			this.port = port;
			this.sslPort = sslPort;
		}

		public String getHost() {
			return host;
		}

		public String getPort() {
			return port;
		}

		public String getSslPort() {
			return sslPort;
		}

		/** "http://host:port" or "https://host:sslPort". */
		public String getServerUrl(boolean bSSL) {
			return bSSL ? "https://" + host + ":" + sslPort : "http://" + host + ":" + port;
		}
	}

	public static class KTOpenApiOauth {
		private final String oauthRoot;

		KTOpenApiOauth(String oauthRoot) {
			this.oauthRoot = oauthRoot;
		}

		public String getOauthRoot() {
			return oauthRoot;
		}
	}

	public static class KTOpenApi {
		private final String path;

		KTOpenApi(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

		public boolean isRequiredOauth() {
			return true;
		}

		public boolean isIdPay() {
			return false;
		}
	}
}
