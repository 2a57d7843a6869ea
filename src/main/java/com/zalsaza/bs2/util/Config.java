package com.zalsaza.bs2.util;

public class Config {
	public final static String BS2_HOST = "store.example";
	public final static String UL_HOST = "ul.store.example";
	public final static String DL_HOST = "dl.store.example";
	/**
	 * Redirect connections always use this port.
	 */
	public final static int UD_PORT = 80;
	/**
	 * The app's bucket and the key pair that signs its requests.
	 */
	public final static String BUCKET = "shortvideo";
	public final static String ACCESS_KEY = "shortvideo-app";
	public final static String ACCESS_SECRET = "shortvideo-app-secret";
}
