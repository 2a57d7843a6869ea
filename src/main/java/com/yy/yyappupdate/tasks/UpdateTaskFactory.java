/*
 * Builds the Runnables that the update engine runs on its worker thread, and hands their results
 * to the caller by posting to the given notifier. An UpdateRequest carries state from step to
 * step. The query task stores the target version and APK URLs; the download task reads them, saves
 * the file and stores its path; the install task opens the installer for that path. The download
 * also writes the version to pref_target_ver. A report task, run later, sends that version with an
 * MD5 sign and clears it once the server answers 200. Responses arrive in HTTP listeners.
 */
package com.yy.yyappupdate.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.yy.yyappupdate.AppUpdateRequestFactory.UpdateRequest;
import com.yy.yyappupdate.AppUpdateService;
import com.yy.yyappupdate.TaskController;
import com.yy.yyappupdate.callback.IDownloadApkCallback;
import com.yy.yyappupdate.callback.IInstallApkCallback;
import com.yy.yyappupdate.callback.IUpdateQueryCallback;
import com.yy.yyappupdate.http.Http;
import com.yy.yyappupdate.http.HttpService;
import com.yy.yyappupdate.log.ULog;
import com.yy.yyappupdate.utility.UpdatePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * 创建更新服务的各种任务。
 *
 * Protocol with the update server (plain HTTP GET, JSON answers):
 * <ul>
 * <li>{@code /query?productId&version&uid&imid&uniqueId&lang&type} answers
 * {@code {"update":false}} or {@code {"update":true,"version":..,"build":..,"urls":[..]}}; the
 * urls serve the new APK and are tried in order.</li>
 * <li>{@code /report?productId&uniqueId&version&lang&sign} tells that the version was
 * installed, sign = MD5 hex of productId + uniqueId + version + secretKey; answered with 200.</li>
 * </ul>
 */
public final class UpdateTaskFactory {

	private static final String UPDATE_HOST = "update.sample.example";
	/**
	 * Preference key for the downloaded version, kept until a report of it is accepted.
	 */
	private static final String PREF_TARGET_VER = "pref_target_ver";

	private UpdateTaskFactory() {
	}

	/**
	 * @param queryType sent as "type": 3 for the app's own query, 1 for a forced one
	 */
	public static Runnable createUpdateQueryTask(final int queryType, final UpdateRequest request,
			final Handler notifier, final IUpdateQueryCallback callback) {
		// The returned task only builds the URL and starts the request; the answer is handled in
		// the listener.
		return new Runnable() {
			@Override
			public void run() {
				String url = serverUrl("query").appendQueryParameter("productId", request.config.productId)
						.appendQueryParameter("version", request.config.sourceVersion)
						.appendQueryParameter("uid", String.valueOf(request.uid))
						.appendQueryParameter("imid", String.valueOf(request.imid))
						.appendQueryParameter("uniqueId", request.config.uniqueId)
						.appendQueryParameter("lang", request.config.languageName)
						.appendQueryParameter("type", String.valueOf(queryType)).build().toString();
				ULog.i("query update: %s", url);

				Http.get(url, new HttpService.onHttpConnectListener() {
					@Override
					public void onHttpConnectedSuccess(int responseCode, HttpResponse response) {
						try {
							// A non-200 code is thrown so that it takes the same path as malformed
							// JSON, through the catch below.
							if (responseCode != HttpURLConnection.HTTP_OK)
								throw new IOException("response code " + responseCode);

							// readText reads the whole body and closes the stream, even on a read
							// error.
							JSONObject answer = new JSONObject(readText(response.getInputStream()));
							// A missing update field throws JSONException, which counts as a
							// failed query.
							if (!answer.getBoolean("update")) {
								ULog.i("no update for %s", request.config.sourceVersion);
								notifier.post(new Runnable() {
									@Override
									public void run() {
										callback.onNoUpdate();
									}
								});
								return;
							}

							// Once update is true, urls and version are required; build is
							// optional and reads 0 when absent.
							JSONArray urls = answer.getJSONArray("urls");
							final String[] apkUrls = new String[urls.length()];
							for (int i = 0; i < apkUrls.length; i++)
								apkUrls[i] = urls.getString(i);
							final int build = answer.optInt("build");
							request.targetVersion = answer.getString("version");
							request.apkUrls = apkUrls;
							// The volatile write comes after the fields, so a thread that sees
							// state 1 also sees the version and URLs.
							request.mPrivateStateFlag = 1;
							ULog.i("update found: %s", request.targetVersion);
							notifier.post(new Runnable() {
								@Override
								public void run() {
									callback.onUpdateAvailable(request.targetVersion, build, apkUrls);
								}
							});
						} catch (IOException | JSONException ex) {
							// Sends parsing failures into the same log line and onQueryFailed
							// post. For example, a 500 answer reports "java.io.IOException:
							// response code 500".
							onHttpConnectedFailed(ex.toString());
						}
					}

					@Override
					public void onHttpConnectedFailed(final String msg) {
						ULog.e("query failed: %s", msg);
						notifier.post(new Runnable() {
							@Override
							public void run() {
								callback.onQueryFailed(msg);
							}
						});
					}
				});
			}
		};
	}

	public static Runnable createDownloadApkTask(UpdateRequest request, Handler notifier,
			IDownloadApkCallback callback) {
		return new DownloadApkTask(request, notifier, callback);
	}

	/**
	 * Accepts only a Runnable from createDownloadApkTask; any other Runnable throws
	 * ClassCastException. A task left without a controller can never be stopped.
	 */
	public static void makeControllable(Runnable task, TaskController controller) {
		((DownloadApkTask) task).mController = controller;
	}

	public static TaskController createTaskController() {
		return new TaskController();
	}

	/**
	 * Starts the system installer for the downloaded APK.
	 */
	public static Runnable createInstallApkTask(final UpdateRequest request, final Handler notifier,
			final IInstallApkCallback callback) {
		// The worker thread only hops back to the main thread. The installer is started there, and
		// the callback is called directly because the code is already on that thread.
		return new Runnable() {
			@Override
			public void run() {
				notifier.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(request.apkPath)),
								"application/vnd.android.package-archive");
						// NEW_TASK lets config.context start the activity even when it is not an
						// Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							request.config.context.startActivity(intent);
						} catch (RuntimeException ex) {
							ULog.e("install failed: %s", ex);
							callback.onInstallFailed(ex.toString());
							return;
						}
						ULog.i("installer started for %s", request.apkPath);
						callback.onInstallStarted(request.apkPath);
					}
				});
			}
		};
	}

	/**
	 * Reports that the version stored in pref_target_ver is installed, and forgets it once the
	 * server has accepted the report, so that it is sent once.
	 */
	public static Runnable createReportSuccessTask(final Context context, final String uniqueId,
			final String productId, final String secretKey, final String languageName) {
		return new Runnable() {
			@Override
			public void run() {
				final UpdatePreferences prefs = new UpdatePreferences(context);
				String version = prefs.get(PREF_TARGET_VER);
				String url = serverUrl("report").appendQueryParameter("productId", productId)
						.appendQueryParameter("uniqueId", uniqueId)
						.appendQueryParameter("version", version)
						.appendQueryParameter("lang", languageName)
						.appendQueryParameter("sign", md5Hex(productId + uniqueId + version + secretKey))
						.build().toString();

				Http.get(url, new HttpService.onHttpConnectListener() {
					@Override
					public void onHttpConnectedSuccess(int responseCode, HttpResponse response) {
						if (responseCode == HttpURLConnection.HTTP_OK) {
							// Only a 200 clears the key. Any other code, or a failed connection,
							// keeps it, so a later report task sends the same version again.
							prefs.put(PREF_TARGET_VER, null);
							ULog.i("install success reported");
						} else {
							ULog.e("install success report refused: %d", responseCode);
						}
					}

					@Override
					public void onHttpConnectedFailed(String msg) {
						ULog.e("install success report failed: %s", msg);
					}
				});
			}
		};
	}

	/**
	 * Takes the buffered lines now (the caller holds the buffer's lock) and appends them to
	 * logPath when run.
	 */
	public static Runnable createFlushULogTask(final String logPath, List<String> logs) {
		// The copy and the clear both happen in this call, under the caller's lock. The task
		// writes that snapshot later, and lines logged in the meantime wait in the emptied buffer.
		final List<String> lines = new ArrayList<String>(logs);
		logs.clear();

		return new Runnable() {
			@Override
			public void run() {
				File file = new File(logPath);
				file.getParentFile().mkdirs();
				try (Writer out = new FileWriter(file, true)) {
					for (String line : lines)
						out.write(line + "\n");
				} catch (IOException ex) {
					// This failure goes to the system log only, not into the buffer being flushed.
					android.util.Log.e("AppUpdate", "cannot write " + logPath, ex);
				}
			}
		};
	}

	private static Uri.Builder serverUrl(String path) {
		AppUpdateService service = AppUpdateService.getInstance();
		// Read from the service on each call, so a change to its debug fields applies to the next
		// URL built.
		String host = service.isDebug ? service.debugHost : UPDATE_HOST;
		return new Uri.Builder().scheme("http").authority(host).path(path);
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			// Decodes once at the end, so a UTF-8 character split between two 4096-byte reads
			// stays whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException | IOException ex) {
			// MD5 and UTF-8 are required of every Java platform, so this only turns the checked
			// exceptions into an unchecked one.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Downloads the APK to the app's external files folder, stores the new version in
	 * pref_target_ver, in the form of AppUpdateConfiguration.sourceVersion, then calls back.
	 */
	private static final class DownloadApkTask implements Runnable {

		private final UpdateRequest mRequest;
		private final Handler mNotifier;
		private final IDownloadApkCallback mCallback;
		private TaskController mController;

		DownloadApkTask(UpdateRequest request, Handler notifier, IDownloadApkCallback callback) {
			mRequest = request;
			mNotifier = notifier;
			mCallback = callback;
		}

		@Override
		public void run() {
			final Context context = mRequest.config.context;
			// The name carries the target version, so version 2.1.0 is saved as update_2.1.0.apk
			// in the app's external files folder.
			final File apk = new File(context.getExternalFilesDir(null), "update_" + mRequest.targetVersion + ".apk");
			// Checked before starting, so a stop made earlier sends no request.
			if (isStopped(apk))
				return;
			ULog.i("download %s to %s", mRequest.targetVersion, apk);

			Http.download(mRequest.apkUrls, apk.getPath(), new HttpService.onHttpConnectListener() {
				@Override
				public void onHttpConnectedSuccess(int responseCode, HttpResponse response) {
					// Checked again after the file is complete. A stop made during the transfer
					// deletes the finished file and ends in failure, not success.
					if (isStopped(apk))
						return;
					mRequest.apkPath = apk.getPath();
					// The path and the preference are stored before state 2 and before the
					// callback, so the caller can install as soon as it is told.
					new UpdatePreferences(context).put(PREF_TARGET_VER, mRequest.targetVersion);
					mRequest.mPrivateStateFlag = 2;
					ULog.i("downloaded %s", apk);
					mNotifier.post(new Runnable() {
						@Override
						public void run() {
							mCallback.onDownloadSuccess(apk.getPath());
						}
					});
				}

				@Override
				public void onHttpConnectedFailed(String msg) {
					fail("download failed: " + msg);
				}
			});
		}

		private boolean isStopped(File apk) {
			if (mController == null || !mController.isStopped())
				return false;
			apk.delete();
			fail("download stopped");
			return true;
		}

		private void fail(final String msg) {
			ULog.e(msg);
			// Failure, like success, reaches the callback on the notifier's thread.
			mNotifier.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onDownloadFailed(msg);
				}
			});
		}
	}
}
