/*
 * Defines an exception that carries an integer result code and a text description, with OK as 0
 * and the error codes as 401xx. The int constructor looks its text up in a static map of code
 * strings. The exception constructor always stores ERROR_UNKNOWN with the exception's own text, so
 * the cause's type survives only in that text.
 */
package com.zalsaza.bs2;

import java.util.HashMap;

public class Result extends Exception {

	private static final long serialVersionUID = 5482590384056522748L;
	
	public static final int ERROR_UNKNOWN = 40100;
	
	public static final int IO_ERROR = 40101;
	
	public static final int AUTH_ERROR = 40102;
	
	public static final int FILE_NOTFOUND = 40103;
	
	public static final int FILE_TOOBIG = 40104;

	public static final int HTTP_INTERNAL_ERROR = 40105;
	
	public static final int ERROR_PERMISSION = 40106;
	
	public static final int ERROR_PARAMETERS = 40107;
	
	public static final int ERROR_TIMEOUT = 40108;

	public static final int ERROR_FILE_EXIST = 40109;

	public static final int OK = 0;
	
	/**
	 * Keys are decimal strings, not ints, so a lookup goes through String.valueOf. For example,
	 * 40103 becomes "40103", which maps to "file notfound error".
	 */
	public static HashMap<String, String> errorDescriptionList = new HashMap<String, String>(){
		private static final long serialVersionUID = 2077113475390396088L;
	{
		put(String.valueOf(OK), "success");
		put(String.valueOf(ERROR_UNKNOWN), "unknown error");
		put(String.valueOf(IO_ERROR), "io error");
		put(String.valueOf(AUTH_ERROR), "auth error");
		put(String.valueOf(FILE_NOTFOUND), "file notfound error");
		put(String.valueOf(FILE_TOOBIG), "file too big error");
		put(String.valueOf(HTTP_INTERNAL_ERROR), "http error");
		put(String.valueOf(ERROR_PERMISSION), "permission error");
		put(String.valueOf(ERROR_PARAMETERS), "parameters error");
		put(String.valueOf(ERROR_TIMEOUT), "timeout error");
		put(String.valueOf(ERROR_FILE_EXIST), "file has exist");
	}};
	
	private int mErrorCode = 0;
	private String mDescription = "";
	
	public Result(int errorCode) {
		mErrorCode = errorCode;
		// A code with no entry, such as 12345, gives a null description, and toString then prints
		// "null" for it.
		mDescription = getErrorDescription(errorCode);
	}
	
	public Result(Exception e) {
		mErrorCode = ERROR_UNKNOWN;
		// The code is fixed at ERROR_UNKNOWN whatever the exception was, and the description is
		// the exception's toString, such as its class name and message.
		mDescription = e.toString();
	}
	
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
	
	public String getErrorDescription(int errorCode)
	{
		return errorDescriptionList.get(String.valueOf(errorCode));
	}
	
	@Override
	public String toString() {
		StringBuilder info = new StringBuilder();
		info.append("errorCode:" + mErrorCode);
		info.append("\n");
		info.append("error Description:" + (mDescription == null ? "null" : mDescription));
		return info.toString();
	}

}
