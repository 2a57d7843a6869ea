/*
 * Holds the nested QueryResult interface: four hooks for update-query outcomes, with onSnapshot
 * also passing a length and a path.
 */
package com.yy.shortvideo.callback;

public interface UpdateCallback {
	public static interface QueryResult {
	
		public void onUpdateNoNeed();
		
		public void onUpdateError();
		 
		public void onUpdateAPkUrl();
	
		public void onSnapshot(int length, String path);
	}
}
