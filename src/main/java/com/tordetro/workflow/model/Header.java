/*
 * Binds the x-api-key and Authorization header values, leaving null ones out of serialized JSON.
 * It also offers two static builders that turn either stored keys or credentials into a JSONObject
 * of request headers.
 */
package com.tordetro.workflow.model;

import com.tordetro.util.http.AuthorizationHeaderGenerator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.json.simple.JSONObject;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Header {
	
	@JsonProperty("x-api-key")
	private String apiKey;
	
	@JsonProperty("Authorization")
	private String authorization;
	
	public String getAPiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	

	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	/**
	 * Every header writes the same "x-api-key" key, so the last list element's key wins. An empty
	 * list yields an empty object, and a null list throws NullPointerException.
	 */
	public static JSONObject getApiKeyHeader(List<Header> headers) {
		JSONObject headerJson = new JSONObject();
		for(Header header: headers) {
			headerJson.put("x-api-key", header.getAPiKey());
		}
		
		return headerJson;
	}
	
	/**
	 * The Basic value is built by AuthorizationHeaderGenerator from the user name and password in
	 * authInfo.
	 */
	public static JSONObject getBasicHeader(AuthInfo authInfo) {
		JSONObject headerJson = new JSONObject();
		String authorizationHeader = AuthorizationHeaderGenerator.generateBasicAuthorizationHeader(authInfo.getUserName(), authInfo.getPassword());
		headerJson.put("Authorization", authorizationHeader);
		
		return headerJson;
	}

}
