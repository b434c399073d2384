/*
 * Sends GET requests and multipart file uploads to fixed API hosts through one shared Apache
 * HttpClient. The client is built lazily with a 20-second connect timeout and a thread-safe
 * connection manager. Each GET builds its query with Utils.requestUrl and sends a pipe-separated
 * User-Agent: app version, device model, SDK level, country, a channel value from the manifest
 * meta-data, and an MD5 of a device-derived UUID. httRequestGet runs the request on a new thread
 * and posts an Object[]{receiver, body} Message to a main-looper Handler, which turns codes 100 to
 * 103 into ReceiverRequest callbacks. The httpRequest overloads block the calling thread instead
 * and return the body, null, "102" or "network_error".
 */
package com.renvanex.swear.comm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ConnectionHelper {
	
	private static final String TAG = "ConnectionHelper";
	/**
	 * Connect timeout in milliseconds, applied in getHttpClient only to setting up the connection.
	 */
	private static final int REQUEST_TIME_OUT = 20000;
	/**
	 * One client shared by every request method. Each method reassigns it from getHttpClient,
	 * which always returns the same cached instance after the first call.
	 */
	private static HttpClient mClient = null;
	/**
	 * Single instance handed out by getInstance.
	 */
	private static ConnectionHelper connHelper = null;
	/**
	 * Holds the receiver most recently passed to httRequestGet. Callbacks use the receiver carried
	 * inside each Message, not this field.
	 */
	public ReceiverRequest receiver;
	/**
	 * Synchronized so that threads calling at the same time share one client. The user agent set
	 * here is the default; each GET replaces it with its own header, but httpUpload sends this
	 * default.
	 */
	private static synchronized HttpClient getHttpClient() {
		if (mClient == null) {
			final HttpParams mParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(mParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(mParams, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(mParams, true);
			HttpConnectionParams.setConnectionTimeout(mParams, REQUEST_TIME_OUT);
			HttpProtocolParams.setUserAgent(mParams, "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
			// 支持HTTP、HTTPS两种模式
			final SchemeRegistry schReg = new SchemeRegistry();
			// Registers both schemes so that http URLs on port 80 and https URLs on port 443 can
			// be executed by the same client.
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// 使用线程安全的连接管理来创建HttpClient
			final ClientConnectionManager manager = new ThreadSafeClientConnManager(mParams, schReg);
			// The cached client keeps these params and this manager for the life of the process,
			// so changes above take effect only before the first request.
			mClient = new DefaultHttpClient(manager, mParams);
		}
		return mClient;
	}

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static ConnectionHelper getInstance(){
		if (connHelper == null){
			connHelper = new ConnectionHelper();
		}
		return connHelper;
	}
	
	/**************************************asynchronous processing ***************************************************/
	private Handler mHandler = new Handler(Looper.getMainLooper()){
        // Runs on the main thread because the Handler is bound to the main Looper. msg.obj is
        // always the two-element array built in HttpGetThread.run.
        @Override
        public void handleMessage(Message msg) {
            ReceiverRequest receiver = (ReceiverRequest) ((Object[]) msg.obj)[0];
            String data = (String) ((Object[]) msg.obj)[1];
            // 100 means status 200 and gives result 20 plus the body, with the receiver's toString
            // as the tag. 101 means another status, with fail type 21 and null data. 102 is a
            // connect timeout; 103 is any other protocol or I/O error. Both of these pass an empty
            // message.
            switch(msg.what){
                case 100:{
                    receiver.onRequestResult(receiver.toString(),20,data);
                    break;
                }
                case 101:{
                    receiver.onRequestFail(21,data);
                    break;
                }
                case 102:{
                	receiver.onRequestFail(102,"");
                	break;
                }
                case 103:{
                	receiver.onRequestFail(103,"");
                	break;
                }
            }

        }
    };
    
    /**
     * Callback pair for httRequestGet, always invoked on the main thread. failType is 21, 102 or
     * 103; result is 20 on success.
     */
    public static interface ReceiverRequest{
        public void onRequestFail(int failType,String errorMsg);
        public void onRequestResult(String tag,int result,String jsonData);
    }
    
    //get的调用方式
    public void httRequestGet(Context mContext,ReceiverRequest receiver,String method,String sessionId,String... paras){
    	this.receiver = receiver;
    	// The query string comes from Utils.requestUrl(method, sessionId, paras), appended to the
    	// fixed API path.
    	String url = "http://app.api-host.example/api?" + Utils.requestUrl(method, sessionId, paras);
		HttpGetThread getThread = new HttpGetThread(mContext, url, mHandler); 
		
        Thread thread = new Thread(getThread); 

        // Assigned before thread.start(), so the new thread sees it; start() guarantees that
        // writes made before it are visible to the started thread.
        getThread.receiver = receiver;
        thread.start();
        
    }
    
    /**
     * Performs one GET per instance on its own thread and reports the outcome only through the
     * handler.
     */
    private class HttpGetThread implements Runnable{

    	private String url;
		private ReceiverRequest receiver;
		private Handler handler;
		private Context mContext;
		
		public HttpGetThread(Context mContext, String url, Handler handler) {
			this.url = url;
			this.handler = handler;
			this.mContext = mContext;
		}	
		
        @Override
        public void run() {
        	String result="";
        	ApplicationInfo appInfo = null;
			try {
				// Meta-data is read so the channel value can be put into the User-Agent. If the
				// lookup fails, appInfo stays null.
				appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
			}

            mClient = getHttpClient();

			UUID uuid;
			try {
				// The identifier is ANDROID_ID, unless it is null or equals a fixed value. In that
				// case the telephony device ID is used, and if that is null too, a random UUID,
				// which differs on every request. nameUUIDFromBytes gives a name-based UUID, so
				// the same id always yields the same UUID.
				String id = Secure.getString(
						mContext.getContentResolver(),
						Secure.ANDROID_ID
						);
				if (id==null||"9774d56d682e549c".equals(id))
				{
					TelephonyManager tm = (TelephonyManager) mContext
							.getSystemService(Context.TELEPHONY_SERVICE);
					String deviceId = tm.getDeviceId(); // 取出IMEI
					if (deviceId != null) {
						uuid = UUID.nameUUIDFromBytes(deviceId
								.getBytes("utf8"));
					}else{
						uuid = UUID.randomUUID();
					}
				}else{
					uuid = UUID.nameUUIDFromBytes(id.getBytes("utf8"));
				}
			} catch (UnsupportedEncodingException e) {
				// The "utf8" charset alias is one every Java platform must support, so this wrap
				// only turns a checked exception into an unchecked one.
				throw new RuntimeException(e);
			}
			final HttpGet mGet = new HttpGet(url);
            mGet.setHeader(HTTP.USER_AGENT, "Swear|1.6.3.4|"
                    + Build.MODEL + "|Android OS|"
                    + android.os.Build.VERSION.SDK_INT + "|"
                    + Locale.getDefault().getCountry() + "|"
                    + appInfo.metaData.getString("UMENG_CHANNEL") + "|"
                    + Utils.MD5Encode(uuid.toString(), ""));

			// The default payload {receiver, null} is what codes 101, 102 and 103 carry; only
			// success replaces it with the body.
			Message msg = new Message();
			msg.obj = new Object[]{receiver, null};
			try {
				
				final HttpResponse mResponse = mClient.execute(mGet);
				if(mResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					// The whole body is read into a UTF-8 string here, before the finally block
					// aborts the request.
					result = EntityUtils.toString(mResponse.getEntity(), "UTF-8");
					msg.what = 100;
					msg.obj = new Object[]{receiver, result};
	                handler.sendMessage(msg);
				}
				else{
					msg.what = 101;
		            handler.sendMessage(msg);
				}
			} catch (ConnectTimeoutException e) {
				// This catch must come before the IOException one: ConnectTimeoutException is an
				// IOException subclass, and Java rejects a subclass catch placed after its
				// superclass.
				msg.what = 102;
	            handler.sendMessage(msg);
			} catch (ClientProtocolException e) {
				msg.what = 103;
	            handler.sendMessage(msg);
			} catch (IOException e) {
				msg.what = 103;
	            handler.sendMessage(msg);
			} finally {
				// Runs after every outcome, so the connection this request holds is given up
				// whether it succeeded, failed or threw.
				mGet.abort();
			}
			
        }
    }
	
	//get的调用方式
    public String httpRequest(Context mContext,String[] method,String sessionId,String[][] params){
    	// Blocking variant that takes an array of method names and a matching array of parameter
    	// arrays, all passed to the array overload of Utils.requestUrl. The returned value encodes
    	// the outcome instead of using a callback.
    	String result = "";
    	ApplicationInfo appInfo = null;
		try {
			appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
        String url = "http://app.api-host.example/api?" + Utils.requestUrl(method, sessionId, params);

		mClient = getHttpClient();
		final HttpGet mGet = new HttpGet(url);
		UUID uuid;
		try {
			String id = Secure.getString(
					mContext.getContentResolver(),
					Secure.ANDROID_ID
					);
			if (id==null||"9774d56d682e549c".equals(id))
			{
				TelephonyManager tm = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = tm.getDeviceId(); // 取出IMEI
				if (deviceId != null) {
					uuid = UUID.nameUUIDFromBytes(deviceId
							.getBytes("utf8"));
				}else{
					uuid = UUID.randomUUID();
				}
			}else{
				uuid = UUID.nameUUIDFromBytes(id.getBytes("utf8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		mGet.setHeader(HTTP.USER_AGENT, "Swear|1.6.3.4|"
				+ Build.MODEL + "|Android OS|"
				+ android.os.Build.VERSION.SDK_INT + "|"
				+ Locale.getDefault().getCountry() + "|"
				+ appInfo.metaData.getString("UMENG_CHANNEL") + "|"
				+ Utils.MD5Encode(uuid.toString(), ""));

		try {
			final HttpResponse mResponse = mClient.execute(mGet);
			if(mResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				result = EntityUtils.toString(mResponse.getEntity(), "UTF-8");
			}
			else{
				// null marks a non-200 status, keeping it apart from the network-failure strings
				// below.
				result=null;
			}
		} catch (ConnectTimeoutException e) {
			// The text "102" equals the fail type the asynchronous path reports for a connect
			// timeout.
			result=String.valueOf(102);
		} catch (ClientProtocolException e) {
			result="network_error";
		} catch (IOException e) {
			result="network_error";
		} finally {
			mGet.abort();
		}
		
		return result;
    }
    
    //get的调用方式
    public String httpRequest(Context mContext,String method,String sessionId,String... paras){
    	// Same flow as the array overload, with a single method name and variadic parameters.
    	// Returns the body, null on a non-200 status, "102" on connect timeout, or
    	// "network_error".
    	String result = "";
    	ApplicationInfo appInfo = null;
		try {
			appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
        String url = "http://app.api-host.example/api?" + Utils.requestUrl(method, sessionId, paras);
        
		mClient = getHttpClient();

		final HttpGet mGet = new HttpGet(url);
		UUID uuid;
		try {
			String id = Secure.getString(
					mContext.getContentResolver(),
					Secure.ANDROID_ID
					);
			if (id==null||"9774d56d682e549c".equals(id))
			{
				TelephonyManager tm = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = tm.getDeviceId(); // 取出IMEI
				if (deviceId != null) {
					uuid = UUID.nameUUIDFromBytes(deviceId
							.getBytes("utf8"));
				}else{
					uuid = UUID.randomUUID();
				}
			}else{
				uuid = UUID.nameUUIDFromBytes(id.getBytes("utf8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
        mGet.setHeader(HTTP.USER_AGENT, "Swear|1.6.3.4|"
                + Build.MODEL + "|Android OS|"
                + android.os.Build.VERSION.SDK_INT + "|"
                + Locale.getDefault().getCountry() + "|"
                + appInfo.metaData.getString("UMENG_CHANNEL") + "|"
                + Utils.MD5Encode(uuid.toString(), ""));

		try {
			final HttpResponse mResponse = mClient.execute(mGet);
			if(mResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				result = EntityUtils.toString(mResponse.getEntity(), "UTF-8");
			}
			else{
				result=null;
			}
		} catch (ConnectTimeoutException e) {
			result=String.valueOf(102);
		} catch (ClientProtocolException e) {
			result="network_error";
		} catch (IOException e) {
			result="network_error";
		} finally {
			mGet.abort();
		}
		
		return result;
    }
    
    
    /**
     * Posts the file at path as the multipart part "upload_img" to a separate graph host, without
     * the custom User-Agent the GET methods send. Returns the body on status 200; every other
     * status or I/O failure gives "network_error".
     */
    public String httpUpload(Context mContext,String method,String uid,String path){
        String url_str = "http://graph.app.api-host.example/index.php?" + Utils.requestUploadUrl(method, uid, "upload_img");
		mClient = getHttpClient();
		final HttpPost mPost = new HttpPost(url_str);
		
		FileBody mFileBody = null;
		MultipartEntity reqEntity = null;

		// With an empty path no entity is built, so the POST is sent with a null entity.
		if(!path.equals("")){
			File file = new File(path);
			mFileBody = new FileBody(file);
			reqEntity = new MultipartEntity();
			reqEntity.addPart("upload_img", mFileBody);
		}
		mPost.setEntity(reqEntity);

		try {
			final HttpResponse mResponse = mClient.execute(mPost);
			if(mResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				// The return value is computed before the finally block runs, so the body is
				// already read when abort is called.
				return EntityUtils.toString(mResponse.getEntity(), "UTF-8");
			}
			else{
				return "network_error";
			}
		} catch (ConnectTimeoutException e) {
			return "network_error";
		} catch (ClientProtocolException e) {
			return "network_error";
		} catch (IOException e) {
			return "network_error";
		} finally {
			mPost.abort();
		}
    }
}
