package com.tordetro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/** The control plane's reply to get.user.account.id: where this gateway's logs go in S3 (keys encrypted). */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SawsAddress {
	private String accountId;
	private String sawsName;
	private String sawsLogFolder;
	private String bucketName;
	private String s3AccessKey;
	private String s3SecretKey;
}
