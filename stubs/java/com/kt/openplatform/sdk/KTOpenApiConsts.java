// Stand-in for KT's open API SDK (uCloud, not served on Maven Central): its constants, and the
// request form the stand-in speaks, so that a replacement server can answer it.
//
// Base URL B: the system property kt.openapi.url (default http://ucloud.example; a path in it is
// kept as a prefix). Calls made with bSSL go to https on the same host, port kt.openapi.sslport
// (default 443).
// OAuth 1.0a, done by signpost (HMAC-SHA1, "Authorization: OAuth ..." header); the OAuth
// answers are form-encoded:
//   POST B/oauth/request_token  (oauth_callback=ktopenapi://oauth)
//        -> oauth_token=RT&oauth_token_secret=..&oauth_callback_confirmed=true
//   GET  B/oauth/authorize?oauth_token=RT   (opened in BackButton's WebView; the user signs in)
//        -> redirect to ktopenapi://oauth?oauth_token=RT&oauth_verifier=V
//   POST B/oauth/access_token  (oauth_verifier=V)  -> oauth_token=AT&oauth_token_secret=..
// API call: POST B/api/<api id> (e.g. B/api/1.0.UCLOUD.BASIC.GETUSERINFO), a form-encoded body of
// the call's parameters (null ones left out) plus api_token, signed with the user's access token
// AT in the OAuth header. Every API acts for the signed-in user, so every call needs AT.
// The answer is one JSON object: its scalars become strings in the result map, its arrays
// ArrayLists of JSONObject (whose scalar values are turned to strings). A result without
// result_code gets the HTTP status as result_code; a status other than 200 gives
// {result_code: <status>, result_msg: <body>}.
// api_token = <app key>:<unix millis>:<hex SHA-256 of "<app key>:<millis>:<app secret>">.
package com.kt.openplatform.sdk;

public interface KTOpenApiConsts {
	String SDK_VERSION = "1.0";
	String BASE_URL_PROPERTY = "kt.openapi.url";
	String DEFAULT_BASE_URL = "http://ucloud.example";
	String SSL_PORT_PROPERTY = "kt.openapi.sslport";
	String OAUTH_CALLBACK_URL = "ktopenapi://oauth";
	String RESULT_CODE = "result_code";
	String RESULT_CBWAIT = "CBWAIT";
}
