/*
 * Runs delete, download and upload requests against a storage bucket as background tasks, each
 * written as a raw HTTP request over the socket that connect() opens. Each task follows one path:
 * record the start time, notify the listener, read its TaskParams, fill the shared httpHeader with
 * method, URI, Host, Date and a signed Authorization, then write it. It then parses an
 * HttpResponse and hands a CallRet or DownloadRet to the listener. Exceptions become a Result
 * through its exception constructor, and onPostExecute reports them with OnError. The tasks share
 * the outer object's fullHost, socket and httpHeader, and each task constructor overwrites
 * fullHost with its own host.
 */
package com.zalsaza.bs2.task;

import android.util.Log;

import com.zalsaza.bs2.AppInfo;
import com.zalsaza.bs2.BS2TaskListener;
import com.zalsaza.bs2.BaseClient;
import com.zalsaza.bs2.ret.CallRet;
import com.zalsaza.bs2.ret.DownloadRet;
import com.zalsaza.bs2.util.Config;
import com.zalsaza.bs2.util.HttpResponse;
import com.zalsaza.bs2.util.Util;
import com.zalsaza.bs2.util.log.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;

public class ProtocalImplyTask extends BaseClient{
	
	/**
	 * Each task calls this without a null check, so tasks need an outer instance built with the
	 * two-argument constructor.
	 */
	private BS2TaskListener mListener = null;
	/**
	 * Set to the current time in milliseconds at the start of each task's background work.
	 */
	private long m1stExecutTime = 0;
    private long mTimeout = 100000;
	public ProtocalImplyTask(AppInfo info){
		 super(info);
	}
	
	public ProtocalImplyTask(AppInfo info, BS2TaskListener listener){
		 super(info);
		 mListener = listener;
	}
	
	public class DeleteFileTask extends GenericTask {
		
		public DeleteFileTask() {
			mTaskName = "DeleteFileTask";
			// This writes to the outer instance, which every task on the same ProtocalImplyTask
			// reads at run time, so the last constructed task decides the host.
			ProtocalImplyTask.this.fullHost = appInfo.getBucket() + "." + Config.BS2_HOST;
		}
		
		@Override
		protected com.zalsaza.bs2.Result _doInBackground(TaskParams... target) {
			
			m1stExecutTime = System.currentTimeMillis();
			mListener.onBeginOfTask();
			
			TaskParams params = target[0];
			
			
			//这里应该要进行一下参数检测  fixme
			String fileName;
			try {
				fileName = params.getString("fileName");
				
				connect();


				// The signature's expiry here is the current time in whole seconds with no
				// lifetime added, unlike the 100-hour window used for download and upload.
				String strExpires = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000);
				// Cleared first because httpHeader belongs to the outer object and may still hold
				// an earlier task's headers.
				httpHeader .clear();
				httpHeader.setUri(fileName);
				httpHeader.setMethod("DELETE");
				httpHeader.addHeader("Host", ProtocalImplyTask.this.fullHost);
				httpHeader.addHeader("Date", ProtocalImplyTask.this.dateFormat.format(Calendar.getInstance().getTime()));
				httpHeader.addHeader("Authorization", Util.getAuthorization("DELETE", fileName, strExpires, appInfo.getBucket()
						, appInfo.getAccessKey(), appInfo.getAccessSecret()));
				String reqHeader = httpHeader.toString();
				Log.i("YYBS2Test","req header:\r\n" + reqHeader);
				socket.getOutputStream().write(reqHeader.getBytes());
                
				HttpResponse resp = new HttpResponse();
				resp.readResponse(socket.getInputStream());
				// Any HTTP status reaches the listener inside CallRet. Only a thrown exception
				// counts as an error here, so the method returns OK whatever status the server
				// sent.
				mListener.onResult(new CallRet(resp));
                
			} catch (Exception e) {
				return new com.zalsaza.bs2.Result(e);
			} 
			finally {
                close();
			}
			
			return new com.zalsaza.bs2.Result(com.zalsaza.bs2.Result.OK);
		}
		
		@Override
		protected void onPostExecute(com.zalsaza.bs2.Result result){
			// onEndOfTask comes before OnError here, the reverse of the download and upload tasks,
			// which call onEndOfTask last.
			close();
			mListener.onEndOfTask();
			if (result.getErrorCode() != com.zalsaza.bs2.Result.OK)
			{	
				mListener.OnError(result);					
			}
			
		}

	}//end DeleteFileTask
	
	public class DownLoadFileTask  extends GenericTask{
		
		public DownLoadFileTask() {
			mTaskName = "DownLoadFileTask";
			ProtocalImplyTask.this.fullHost = appInfo.getBucket() + "." + Config.DL_HOST;
		}
		
		@Override
		protected com.zalsaza.bs2.Result _doInBackground(TaskParams... target) {
			
			m1stExecutTime = System.currentTimeMillis();
			mListener.onBeginOfTask();
			
			TaskParams params = target[0];
			
			mListener.onProgress(0);
			
			//这里应该要进行一下参数检测  fixme
			try {
				String fileName = params.getString("fileName");
				long rangeBegin = params.getLong("rangeBeginPos");
				long rangeEnd =  params.getLong("rangeEndPos");

				connect();

				// 100 * 3600 adds 360000 seconds. A request signed when the clock reads 1,000,000
				// s therefore expires at 1,360,000 s.
				String strExpires = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000 + 100 * 3600);
				
				httpHeader.clear();
				httpHeader.setUri(fileName);
				httpHeader.setMethod("GET");
				httpHeader.addHeader("Host", ProtocalImplyTask.this.fullHost);
				httpHeader.addHeader("Date", ProtocalImplyTask.this.dateFormat.format(Calendar.getInstance().getTime()));
				httpHeader.addHeader("Authorization", Util.getAuthorization("GET", fileName, strExpires, appInfo.getBucket()
						, appInfo.getAccessKey(), appInfo.getAccessSecret()));
				
				// Equal bounds, such as 0 and 0, send no Range header and fetch the whole object.
				// Bounds of 0 and 1023 send Range "0-1023".
				if (rangeBegin != rangeEnd) {
					String rangeStr = rangeBegin + "-" + rangeEnd;
					httpHeader.addHeader("Range", rangeStr);
				}
				
				
				String reqHeader = httpHeader.toString();
				DebugLog.i("req header:\r\n" + reqHeader);
				socket.getOutputStream().write(reqHeader.getBytes());
				
				HttpResponse resp = new HttpResponse();
				resp.readResponse(socket.getInputStream());
				
				// A 302 is followed once only; the second response goes to the listener as it is,
				// even if it redirects again.
				if (resp.getRspCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
					DebugLog.i("302 redirect:");
					DebugLog.i(resp.getHeaders().toString());
					String redirectLocation = resp.getHeader("location");
					String redirectIp = "";
					String redirectHost = "";
					String redirectCmdline = "";
					if (redirectLocation.toLowerCase().startsWith("http://")) {
						redirectLocation = redirectLocation.substring("http://".length());
					}
					// Host is the text before the first "/", and the rest becomes the command line;
					// a Location with no "/" throws and ends as ERROR_UNKNOWN.
					String[] redirectParts = redirectLocation.split("/");
					// For "dl2.node/a/b.mp4" the host is "dl2.node" and the command line is
					// "a/b.mp4", without its leading slash.
					redirectHost = redirectParts[0];
					redirectCmdline = redirectLocation.substring(redirectHost.length() + 1);
				    Socket redirectSocket = null;
				    // The name is resolved once here, and the new socket connects to that address
				    // on Config.UD_PORT.
				    InetAddress addr = InetAddress.getByName(redirectHost);
				    redirectIp = addr.getHostAddress();
				    // Up to three connect attempts are made. The first success breaks out, and a
				    // third failure is rethrown to the outer catch, ending as ERROR_UNKNOWN.
				    for (int i = 0; i < 3; ++i) {
			        	try {
			        		redirectSocket = new Socket(redirectIp, Config.UD_PORT);
			        		redirectSocket.setKeepAlive(false);
			        		break;
			        	} catch (Exception e) {
			        		if (i == 2) {
			        			throw e;
			        		}
			        		continue;
			        	}
			        }
				    // The first answer is read: the redirect socket takes its place, so close() ends it.
				    close();
				    // From here close() acts on the redirect socket, so the finally block releases
				    // it.
				    socket = redirectSocket;
					// Service hosts reuse the first request's headers, Authorization included,
					// with only the command line changed and a Host header added.
					if (isServiceHost(redirectHost)) {
						httpHeader.setCmdline(redirectCmdline);
						httpHeader.addHeader("Host", redirectHost);
					} else {
						// Any other host gets a rebuilt request without Authorization, carrying
						// only Host, Date and the same Range rule.
						httpHeader.clear();
						httpHeader.setUri(fileName);
						httpHeader.setMethod("GET");
						httpHeader.setCmdline(redirectCmdline);
						httpHeader.addHeader("Host", redirectHost);
						httpHeader.addHeader("Date", ProtocalImplyTask.this.dateFormat.format(Calendar.getInstance().getTime()));
						if (rangeBegin != rangeEnd) {
							String rangeStr = rangeBegin + "-" + rangeEnd;
							httpHeader.addHeader("Range", rangeStr);
						}
					}
					String reqHeader2 = httpHeader.toString();
					// Progress reaches 50 only on the redirect path, just before the second
					// request is written.
					mListener.onProgress(50);
					DebugLog.i("302 redirect header:\r\n" + reqHeader2);
					redirectSocket.getOutputStream().write(reqHeader2.getBytes());

					HttpResponse resp2 = new HttpResponse();
					resp2.readResponse(redirectSocket.getInputStream());
					mListener.onResult(new DownloadRet(resp2));
				} else {
					mListener.onResult(new DownloadRet(resp));
				}	                
			} catch (Exception e) {
				return new com.zalsaza.bs2.Result(e);
			}
			finally {
                close();
			}
			
			return new com.zalsaza.bs2.Result(com.zalsaza.bs2.Result.OK);
		}
		
		@Override
		protected void onPostExecute(com.zalsaza.bs2.Result result){
			// close() runs again after the finally block. Progress reaches 100 only when the
			// result is OK, and onEndOfTask always comes last.
			close();
			if (result.getErrorCode() != com.zalsaza.bs2.Result.OK)
			{	
				mListener.OnError(result);					
			}
			else 
			{	
				mListener.onProgress(100);
			}
			mListener.onEndOfTask();		
		}

	}//end DownLoadFileTask
	
	public class UpLoadFileTask extends GenericTask {
		
		public UpLoadFileTask() {
			mTaskName = "UpLoadFileTask";
			ProtocalImplyTask.this.fullHost = appInfo.getBucket() + "." + Config.UL_HOST;
		}
		
		/**
		 * Puts the local file at filePath into the bucket as fileName.
		 */
		@Override
		protected com.zalsaza.bs2.Result _doInBackground(TaskParams... target) {
			
			m1stExecutTime = System.currentTimeMillis();
			mListener.onBeginOfTask();
			
			TaskParams params = target[0];
			
			mListener.onProgress(0);
			
			InputStream in = null;
			try {
				String fileName = params.getString("fileName");
				// A missing file makes FileInputStream throw before connect(), so no request is
				// sent and the task returns ERROR_UNKNOWN with the exception text.
				File file = new File(params.getString("filePath"));
				in = new FileInputStream(file);

				connect();

				String strExpires = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000 + 100 * 3600);
				
				httpHeader.clear();
				httpHeader.setUri(fileName);
				httpHeader.setMethod("PUT");
				httpHeader.addHeader("Host", ProtocalImplyTask.this.fullHost);
				httpHeader.addHeader("Date", ProtocalImplyTask.this.dateFormat.format(Calendar.getInstance().getTime()));
				httpHeader.addHeader("Authorization", Util.getAuthorization("PUT", fileName, strExpires, appInfo.getBucket()
						, appInfo.getAccessKey(), appInfo.getAccessSecret()));
				// The length is read from the file at this moment, while the loop below sends
				// whatever the stream yields, so the file must stay unchanged until the upload
				// ends.
				httpHeader.addHeader("Content-Length", String.valueOf(file.length()));
				
				String reqHeader = httpHeader.toString();
				DebugLog.i("req header:\r\n" + reqHeader);
				OutputStream out = socket.getOutputStream();
				out.write(reqHeader.getBytes());
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at end of file. Each pass sends the bytes just read, at most
				// 8192.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				// 50 marks the whole body as written, before the response is read.
				mListener.onProgress(50);
				
				HttpResponse resp = new HttpResponse();
				resp.readResponse(socket.getInputStream());
				mListener.onResult(new CallRet(resp));
			} catch (Exception e) {
				return new com.zalsaza.bs2.Result(e);
			}
			finally {
				// The socket and the file stream are both closed here on success and on failure.
				// An IOException from closing the stream is printed, not returned.
				close();
				try {
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return new com.zalsaza.bs2.Result(com.zalsaza.bs2.Result.OK);
		}
		
		@Override
		protected void onPostExecute(com.zalsaza.bs2.Result result){
			// On OK, progress is set to 100 before onEndOfTask, matching the download task's
			// order.
			close();
			if (result.getErrorCode() != com.zalsaza.bs2.Result.OK)
			{	
				mListener.OnError(result);					
			}
			else 
			{	
				mListener.onProgress(100);
			}
			mListener.onEndOfTask();		
		}

	}//end UpLoadFileTask
	
	/**
	 * Returns true when the host, lowercased and with any ":port" cut off, equals Config.BS2_HOST
	 * or ends with a dot followed by it. "A.Store.Example:80" gives "a.store.example" and matches,
	 * while "xstore.example" does not, because the suffix needs the dot. Null gives false.
	 */
	private static boolean isServiceHost(String host) {
		if (host == null) {
			return false;
		}
		String h = host.toLowerCase();
		int colon = h.indexOf(':');
		if (colon >= 0) {
			h = h.substring(0, colon);
		}
		String base = Config.BS2_HOST.toLowerCase();
		return h.equals(base) || h.endsWith("." + base);
	}
	
}
