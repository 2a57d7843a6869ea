/*
 * Holds a bucket name with the access key and secret that sign requests to it; the fields are set
 * once in the constructor and have no setters.
 */
package com.zalsaza.bs2;

/**
 * A bucket of the object store and the key pair that signs requests to it.
 */
public class AppInfo {
	private String bucket;
	private String accessKey;
	private String accessSecret;

	public AppInfo(String bucket, String accessKey, String accessSecret) {
		this.bucket = bucket;
		this.accessKey = accessKey;
		this.accessSecret = accessSecret;
	}

	public String getBucket() {
		return bucket;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getAccessSecret() {
		return accessSecret;
	}
}
