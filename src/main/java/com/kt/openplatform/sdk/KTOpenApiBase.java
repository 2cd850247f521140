/*
 * Shared base for the SDK's handlers. It keeps the last error code and its message, a table of
 * known error codes, and helpers that turn parameter maps into URL query strings or HTTP
 * name-value pairs, split a query string back into a map, and read a stream into text. initVars
 * must run before the error methods, because the message table is only created there.
 * makeQueryString and makeNameValuePairs expand list and array values the same way, into keys of
 * the form name[index]. The first URL-encodes them, the second does not.
 */
package com.kt.openplatform.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * SDK 기본 클래스 
 */
public class KTOpenApiBase implements KTOpenApiConsts, Serializable {
	
	private static final long serialVersionUID = 6775674589868398508L;
	public final String UTF8 = "UTF-8";
	public int m_errorCode; // error code
	public String m_errorMsg; // Error Message
	
	/**
	 * Maps code strings such as 404 to messages; stays null until initVars runs.
	 */
	private HashMap<String, String> KT_ERR_MSG = null;
	
	/**
	 * init vars
	 */
	public void initVars() {
		m_errorCode = 0;
		m_errorMsg = "";
		KT_ERR_MSG = new HashMap<String, String>();
		KT_ERR_MSG.put("401", "Unauthorized.");
		KT_ERR_MSG.put("404", "해당 서비스를 찾을 수 없습니다.");
		KT_ERR_MSG.put("500", "Internal server error.");
		KT_ERR_MSG.put("900", "API 정보를 찾을 수 없습니다.");
		KT_ERR_MSG.put("901", "입력하신 키값이 올바르지 않습니다.");
		KT_ERR_MSG.put("902", "Oauth Request Token 값이 올바르지 않습니다.");
	}
	
	/**
	 * retrieve the error code
	 * 
	 * @return int error code 
	 */
	public int getErrorCode() {
		return m_errorCode;
	}
	
	/**
	 * retrieve error message 
	 * 
	 * @return String error message
	 */
	public String getErrorMsg() {
		return m_errorMsg;
	}

	/**
	 * retrieve error message 2
	 * 
	 * @param errCode error code 
	 * @return String error message
	 */
	public String getErrMsg(int errCode) {
		return KT_ERR_MSG.get(String.valueOf(errCode));
	}

	/**
	 * make error result
	 * 
	 * @param errCode error code
	 * @param returnStr return string
	 * @return HashMap error result
	 */
	public HashMap<String, String> makeErrResult(int errCode, String returnStr) {
		// A LinkedHashMap keeps result_code before result_msg. For a code in the table, such as
		// 901, its message is used; for one that is not, such as 503, returnStr becomes the
		// message.
		HashMap<String, String> result = new LinkedHashMap<String, String>();
		result.put("result_code", Integer.toString(errCode));
		result.put("result_msg", getErrMsg(errCode) != null ? getErrMsg(errCode) : returnStr);
		return result;
	}

	/**
	 * set the error code 
	 * 
	 * @param errCode
	 */
	public void setErrorCode(int errCode) {
		m_errorCode = errCode;
		// Codes missing from the table leave m_errorMsg null.
		m_errorMsg = getErrMsg(errCode);
	}

	/**
	 * 쿼리 문자열로 변경 
	 * 
	 * @param params
	 * @return String 변환된 쿼리문자열
	 */
	public String makeQueryString(Map<String, ?> params) {
		
		if(params!=null){
			StringBuffer sBuffer = new StringBuffer();
			
			Set<String> set = params.keySet();
			Iterator<String> it = set.iterator();
			
			String key =null;
			while (it.hasNext()) {
				key =  it.next();
				try {
					Object value = params.get(key);
					if (value instanceof List) {
						// Example: key ids with list [a, b c] gives ids%5B0%5D=a&ids%5B1%5D=b%20c,
						// because URLEncoder turns spaces into '+' and these are rewritten to %20.
						for (int i=0; i < ((List) value).size(); i++) {
							String tmpValue = String.valueOf(((List) value).get(i));
							String tmpKey = key + "[" + i + "]";
							String utfString = URLEncoder.encode(tmpValue, UTF8);
							String encodedKey = URLEncoder.encode(tmpKey, UTF8);
							sBuffer.append("&").append(encodedKey.replaceAll("\\+","%20")).append("=").append(utfString.replaceAll("\\+","%20"));
						}
					} 
					else if (value.getClass().isArray()) {
						// Each element is written with String.valueOf, so a null element becomes
						// the text null.
						Object[] tmpArr = (Object[]) value;
						for (int i=0; i < tmpArr.length; i++) {
							String tmpValue = String.valueOf(tmpArr[i]);
							String tmpKey = key + "[" + i + "]";
							String utfString = URLEncoder.encode(tmpValue, UTF8);
							String encodedKey = URLEncoder.encode(tmpKey, UTF8);
							sBuffer.append("&").append(encodedKey.replaceAll("\\+","%20")).append("=").append(utfString.replaceAll("\\+","%20"));
						}
					} 
					else {
						// Any value that is neither a List nor an array is cast to String.
						String utfString = URLEncoder.encode(new String(((String) params.get(key)).getBytes(UTF8)), UTF8);
						String encodedKey = URLEncoder.encode(key, UTF8);
						sBuffer.append("&").append(encodedKey.replaceAll("\\+","%20")).append("=").append(utfString.replaceAll("\\+","%20"));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Every pair was written with a leading '&', and only the first one is stripped; an
			// empty map, or one whose values are all empty lists, yields an empty string.
			return (sBuffer.length() == 0)?"":sBuffer.substring(1);
		}else{
			return "";
		}
	}
	
	/**
	 * parse QueryString
	 * 
	 * @param query
	 * @return HashMap
	 */
	public HashMap<String, String> parseQueryString(String query) {
		// A LinkedHashMap keeps pairs in input order, and a repeated key keeps its first position
		// but takes the last value. Values are not URL-decoded.
		HashMap<String, String> dict = new LinkedHashMap<String, String>();
		String[] pairs = query.split("&");
		String [] elements;
		String key = null;
		String val = null;
		
		for (int i = 0; i < pairs.length; i++) {
			elements = pairs[i].split("=");
			// skip pairs without a value
			if (elements.length < 2) {
				continue;
			}
			try {
				key = new String (elements[0].getBytes(UTF8));
				val = new String (elements[1].getBytes(UTF8));
				dict.put(key, val);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return dict;
	}

	/**
	 * 입력된 스트림(String) 리턴
	 * 
	 * @param is
	 * @return String
	 */
	public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			// readLine drops line endings and each line gets a '\n' back, so input with no final
			// newline still ends with one. The reader uses the platform default charset.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed here even when reading fails, so the caller cannot reuse
				// it.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Map 파라미터를 List로 변환 
	 * 
	 * @param params
	 * @return List
	 */
	public List<NameValuePair> makeNameValuePairs(Map<String, ?> params) {
		List<NameValuePair> nameValuePairs = null;
		String key = null;
		// A null or empty map yields null rather than an empty list, so callers must check for
		// null.
		if (params != null && params.size() > 0) {
			nameValuePairs = new ArrayList<NameValuePair>();

			Set<String> set = params.keySet();
			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				key = it.next();
				
				try {
					Object value = params.get(key);
					if (value instanceof List) {
						// Lists and arrays become key[0], key[1] and so on, as in makeQueryString,
						// but names and values stay unencoded.
						for (int i=0; i < ((List) value).size(); i++) {
							String tmpValue = String.valueOf(((List) value).get(i));
							String tmpKey = key + "[" + i + "]";
							nameValuePairs.add(new BasicNameValuePair(tmpKey, tmpValue));
						}
					} 
					else if (value.getClass().isArray()) {
						Object[] tmpArr = (Object[]) value;
						for (int i=0; i < tmpArr.length; i++) {
							String tmpValue = String.valueOf(tmpArr[i]);
							String tmpKey = key + "[" + i + "]";
							nameValuePairs.add(new BasicNameValuePair(tmpKey, tmpValue));
						}
					} 
					else {
						nameValuePairs.add(new BasicNameValuePair(key, new String(((String) params.get(key)).getBytes(UTF8))));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return nameValuePairs;
	}
}
