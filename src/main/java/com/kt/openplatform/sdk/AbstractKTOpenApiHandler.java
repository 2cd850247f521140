/*
 * Holds the app key and secret for an API client, and in initialize builds the spec loader, the
 * REST and OAuth handlers, and the host and OAuth settings that the other methods read. A caller
 * assigns logger first, then calls initialize with an SDK version. Only after it returns true do
 * makeOauthUrl and prepare have the loaded settings they dereference. setApiKey pushes new keys
 * into whichever handlers already exist. prepare picks an API entry by id and records on shared
 * fields whether it uses xAuth or OAuth, and which auth type, for subclasses to act on.
 */
package com.kt.openplatform.sdk;

import com.kt.openplatform.sdk.util.SdkLogger;

import java.util.HashMap;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public abstract class AbstractKTOpenApiHandler extends KTOpenApiBase {

	/**
	 * Never assigned in this class, yet initialize and prepare log through it at once, so a
	 * subclass must set it before calling them.
	 */
	protected SdkLogger logger = null;

	private static final long serialVersionUID = 7588493478471121999L;
	/**
	 * App Key 
	 */
	private String m_authKey;
	/**
	 * App Secret Key
	 */
	private String m_authSecret;
	/**
	 * the oauth verifier
	 */
	private String m_oauth_verifier;
	protected Map<String, ?> m_xauth_params;
	protected Map<String, ?> m_params;

	protected String m_api_id;
	protected String m_authType;

	protected Boolean m_bXAuth;
	protected Boolean m_bSSL;
	protected Boolean m_bRequiredOauth;
	
	protected KTOpenApiLoader m_specLoader = null;
	protected KTOpenApiRestHandler m_restHandler = null;
	protected KTOpenApiOauthHandler m_oauthHandler = null;
	
	protected KTOpenApiLoader.KTOpenApiOee m_oee = null;
	protected KTOpenApiLoader.KTOpenApiOauth m_oauth = null;
	
	protected CommonsHttpOAuthConsumer consumer = null;
    protected CommonsHttpOAuthProvider provider = null;

	/**
	 * Only stores the keys and builds the OAuth consumer; the handlers are created later in
	 * initialize, so until then setApiKey changes only the stored keys.
	 */
	protected AbstractKTOpenApiHandler(String authKey, String authSecret) {
		m_authKey = authKey;
		m_authSecret = authSecret;
		consumer = new CommonsHttpOAuthConsumer(authKey, authSecret);
	}

	public void setApiKey(String authKey, String authSecret) {
		m_authKey = authKey;
		m_authSecret = authSecret;

		if(m_restHandler != null){
			m_restHandler.setKey(m_authKey, m_authSecret);
		}
		
		if(m_oauthHandler != null){
			m_oauthHandler.setKey(m_authKey, m_authSecret);
		}
	}
	
	/**
	 * Returns false if the spec for sdkVersion fails to load. On success each new handler gets the
	 * current keys, the host settings and the logger, and every call replaces the loader and both
	 * handlers.
	 */
	public boolean initialize(String sdkVersion){
		boolean ret = false;
		logger.debug("AbstractKT_init");
		m_specLoader = new KTOpenApiLoader();
		if(m_specLoader != null){
			m_specLoader.setLogger(logger);
			logger.debug("KTOpenApiLoader_END");
			boolean loaded = m_specLoader.load(sdkVersion);
			if(!loaded){
				logger.debug("m_specLoader.load false");
				return ret;
			}
			logger.debug("load_END");
			m_oee = m_specLoader.getOeeInfo();
			m_oauth = m_specLoader.getOauthInfo();
			logger.debug("LOADER_END");
			m_restHandler = new KTOpenApiRestHandler(m_authKey, m_authSecret);
			if(m_restHandler!=null){
				m_restHandler.setOeeInfo(m_oee);
				m_restHandler.setLogger(logger);
				m_oauthHandler = new KTOpenApiOauthHandler(m_authKey, m_authSecret);
				if(m_oauthHandler!=null){
					m_oauthHandler.setOeeInfo(m_oee);
					m_oauthHandler.setLogger(logger);
					
					ret = true;
				}
			}
		}
		return ret;
	}

	
	/**
	 * Yields null until initialize has created the REST handler.
	 */
	public String makeApiToken(){
		return m_restHandler == null ?null:m_restHandler.makeApiToken();  
	}
	
	/**
	 * whether an oauth verifier is set
	 * @return boolean
	 */
	public boolean hasOauthVerifier() {
		return (m_oauth_verifier != null);
	}
	/**
	 * set the oauth verifier
	 */
	public void setOauthVerifier(String verifier) {
		this.m_oauth_verifier = verifier;
	}
	
	/**
     * Request URL 만들기 
     * @param bSSL
     * @param url
     * @param params
     * @return
     */
    public String makeOauthUrl(boolean bSSL, String url, HashMap<String, ?> params) {
    	String schema = "http://";
    	String host = m_oee.getHost();
    	String port = m_oee.getPort();
    	if (bSSL) {
    		port = m_oee.getSslPort();
    		schema = "https://";
    	}
    	String oauth_root = m_oauth.getOauthRoot();
    	StringBuffer fullUrl = new StringBuffer();
    	// Ports 80 and 443 are dropped whatever the scheme. With SSL and an SSL port of 8443 the
    	// result is https, the host, ':8443', the OAuth root, then url; with 443 the colon part is
    	// left out.
    	if (port.equals("80") || port.equals("443")) {
    		fullUrl.append(schema).append(host).append(oauth_root).append(url);
    	} else {
    		fullUrl.append(schema).append(host).append(":").append(port).append(oauth_root).append(url);
    	}
    	// The '?' is added only when the query string is non-empty, so a null or empty map gives a
    	// bare path.
    	if (params != null) {
    		String qstr = makeQueryString(params);
    		if (!qstr.equals("")) fullUrl.append("?").append(qstr);
    	}
    	return fullUrl.toString();
    }
    
    
    
    /**
     * Returns false for a null id or one the loader does not know; otherwise returns true after
     * setting the flags below.
     */
    protected boolean prepare(String api_id) {
		logger.debug("prepare start");
		logger.debug("api_id="+api_id);
		boolean bPrepare = false;
		m_api_id  = api_id;
		// Reset on every call so a previous API's xAuth state does not carry over; it turns true
		// only when the xAuth map holds a non-null username.
		m_bXAuth = false;
		
		KTOpenApiLoader.KTOpenApi api = null;
		if(api_id != null){
			api = m_specLoader.getApiInfo(api_id);
			if(api == null){
				logger.debug("api_id is null,return false");
				return bPrepare;
			}
				

			if (m_xauth_params != null && m_xauth_params.size() > 0 && m_xauth_params.get("username") != null) {
				m_bXAuth = true;
			}
			m_bRequiredOauth = true;
			
			// idPay is checked first, so an API marked both idPay and OAuth gets idPayAuth; when
			// neither applies, m_authType keeps whatever an earlier call set.
			if (api.isIdPay()) {
				m_authType = "idPayAuth";
			} else if (api.isRequiredOauth()) {
				m_authType = "userAuth";
			} else {
				m_bRequiredOauth = false;
			}
			bPrepare = true;
		}
		
		return bPrepare;
	}
	
	public KTOpenApiLoader getApiLoader(){
		return m_specLoader;
	}
	
	
}
