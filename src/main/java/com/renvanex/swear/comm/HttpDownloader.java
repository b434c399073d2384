/*
 * Fetches content over HTTP with HttpURLConnection: download reads a response as text, downFile
 * saves a response into a file through FileUtils, and the other two methods open a stream or read
 * the announced length. Failures are printed and turned into return values instead of exceptions.
 */
package com.renvanex.swear.comm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
	
	/**
	 * 下载URL指向的网页
	 * @param urlStr
	 * @return
	 */
	public static String download(String urlStr){
		// Lines are appended without separators, so line breaks are lost; on an exception the text
		// read so far, possibly empty, is returned.
		StringBuffer sb=new StringBuffer();
		String line=null;
		BufferedReader buffer=null;
		try {
			//创建一个URL对象
			URL url=new URL(urlStr);
			//创建一个HTTP连接
			HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
			//使用IO流读取数据
			buffer=new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			while((line=buffer.readLine())!=null){
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if(buffer != null){
					buffer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * 下载单个图片
	 * @param urlStr
	 * @return -1：下载失败； 0：下载成功；
	 */
	public static int downFile(String urlStr){
			// The file name is the text after the last '/', for example "b.jpg" from
			// ".../a/b.jpg", saved under "bf/swear/down".
			int begin = urlStr.toString().lastIndexOf("/")+1;
			String fileName = urlStr.toString().substring(begin);
			return downFile(urlStr,"bf/swear/down", fileName);
	}
	// 下载图片,返回-1表示下载失败,0表示下载成功
	public static int downFile(String urlStr,String path,String fileName) {
		InputStream inputStream = null;  
		try {
			FileUtils fileUtils = new FileUtils();   //文件工具类
			inputStream = getInputStreamFromURL(urlStr);  //网络请求
			File resultFile = fileUtils.write2SDFromInput(path, fileName, inputStream);  
			// Both a null result from the write and any exception give -1; only a completed write
			// reaches 0.
			if(resultFile == null){  
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}finally{  
			try {  
				if(inputStream != null){
					inputStream.close();  
				}
			} catch (IOException e) {  
				e.printStackTrace();
			}  
		} 
		return 0;
	}

	/**
	 * Returns null on a malformed URL or an I/O failure; the caller owns the returned stream and
	 * must close it, and the connection is left open.
	 */
	public static InputStream getInputStreamFromURL(String urlStr) {
		HttpURLConnection urlConn = null;
		InputStream inputStream = null;  
		try {  
			URL url = new URL(urlStr);
			urlConn = (HttpURLConnection)url.openConnection();
			inputStream = urlConn.getInputStream();  
		} catch (MalformedURLException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}
		return inputStream;
	}
	/**
	 * Returns 0 on failure, and the -1 that getContentLength gives when the length is unknown
	 * passes through unchanged.
	 */
	public static long getContentLengthFromURL(String urlStr) {
		HttpURLConnection urlConn = null;
		int contentLength = 0;  
		try {  
			URL url = new URL(urlStr);
			urlConn = (HttpURLConnection)url.openConnection();
			contentLength = urlConn.getContentLength();
		} catch (MalformedURLException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		return contentLength;
	}
}
