package com.tordetro.workflow.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;

/**
 * The auth_info of a REST source. headers holds the request headers; with a LOGIN auth the token
 * header is cached in it after the first login.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthInfo {

    /**
     * One of RefAuthType's names.
     */
    @JsonProperty("auth_type")
    private String authType;

    @JsonProperty("username")
    private String userName;

    @JsonProperty("password")
    private String password;

    /**
     * BASIC only: build the Authorization header from username and password.
     */
    @JsonProperty("base64_encoding")
    private boolean base64Encoding;

    @JsonProperty("headers")
    private Map<String, Object> headers;

    @JsonProperty("login_url")
    private String loginUrl;

    /**
     * "url-encoded" (default), "raw" or "form-data".
     */
    @JsonProperty("body_type")
    private String bodyType;

    @JsonProperty("body")
    private Map<String, Object> body;

    @JsonProperty("auth_headers")
    private Map<String, Object> authHeaders;

    @JsonProperty("auth_query_parameters")
    private Map<String, Object> authQueryParameters;

    @JsonProperty("token_response_path")
    private String tokenResponsePath;

    @JsonProperty("header_key")
    private String headerKey;

    @JsonProperty("header_prefix")
    private String headerPrefix;
}
