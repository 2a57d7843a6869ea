/*
 * Builds the UpdateRequest that the query, download and install tasks pass between them.
 */
package com.yy.yyappupdate;

/**
 * 创建更新请求
 */
public final class AppUpdateRequestFactory {

	private AppUpdateRequestFactory() {
	}

	/**
	 * Each call gives a fresh request at state 0, with no version, URLs or path. The download
	 * reads targetVersion and apkUrls from it, so it needs the request the query filled.
	 */
	public static UpdateRequest createUpdateRequestToken(long uid, long imid, AppUpdateConfiguration config) {
		return new UpdateRequest(uid, imid, config);
	}

	/**
	 * One query and what follows it: the query fills in the new version and its APK URLs, the
	 * download the APK's path.
	 */
	public static final class UpdateRequest {

		public final long uid;
		public final long imid;
		public final AppUpdateConfiguration config;

		/**
		 * 0 new, 1 after a query found an update, 2 after the APK was downloaded.
		 */
		public volatile int mPrivateStateFlag;

		public String targetVersion;
		public String[] apkUrls;
		public String apkPath;

		UpdateRequest(long uid, long imid, AppUpdateConfiguration config) {
			this.uid = uid;
			this.imid = imid;
			this.config = config;
		}
	}
}
