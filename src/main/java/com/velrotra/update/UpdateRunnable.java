/*
 * Downloads the APK URL with one HTTP GET into updateFile and reports progress through the owning
 * UpdateManager. A non-2xx reply reports FAILED. If the file already has the reported content
 * length, it reports FINISHED without reading the body. Otherwise it recreates the file, streams
 * 100 KB chunks into it, sends a changed percent at most once a second, and reports FINISHED at
 * end of stream. Any exception reports FAILED.
 */
package com.velrotra.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateRunnable implements Runnable{
	/**
	 * Both timeouts are in milliseconds, i.e. 30 seconds each.
	 */
	private final int TIMEOUT_CONNECTION = 30000;//超时
	private final int TIMEOUT_SOCKET = 30000;
	//更新管理
	private UpdateManager updateManager = null;
	//下载地址
	private String apkURL;
	//保存文件
	private File updateFile;
	//文件总大小
	private long totalSize;
	//当前下载到多少
	private long currentSize;
	//当前下载百分比
	private int percent;
	//当前下载状态
	protected int status;
	
	public UpdateRunnable(UpdateManager updateManager, String apkURL, File updateFile) {
		this.updateManager = updateManager;
		this.apkURL = apkURL;
		this.updateFile = updateFile;
	}

	@Override
	public void run() {
		try {
			//请求超时
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
			
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet httpRequest = new HttpGet(apkURL);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			int code = httpResponse.getStatusLine().getStatusCode();
			if(code < 200 || code >= 300){
				status = UpdateManager.STATUS_FAILED;
				updateManager.notifyStatus(status);
			}else{
				//获取数据
				HttpEntity httpEntia = httpResponse.getEntity();
				
				//如果是第一次下载此文件, 则初始化文件总大小
				if(this.currentSize == 0){
					// currentSize is 0 for a new runnable, so the total comes from this response;
					// getContentLength is negative when the server sends no length.
					totalSize = httpEntia.getContentLength();
				}
				
				//已下载完成
				if(this.totalSize == this.updateFile.length()){
					status = UpdateManager.STATUS_FINISHED;
					updateManager.notifyStatus(status);
					
				}
				else{
					//清空文件
					this.updateFile.delete();
					
					//先创建文件
					if(!this.updateFile.exists()){
						this.updateFile.createNewFile();
						
						//获取权限
						String[] command = {"chmod", "777", this.updateFile.getAbsolutePath()};
						ProcessBuilder builder = new ProcessBuilder(command);
						try{
							builder.start();
						}
						catch(IOException e){
							e.printStackTrace();
						}
					}
					//以随机访问模式IO
					RandomAccessFile randomFile = new RandomAccessFile(this.updateFile, "rwd");
					try{
					randomFile.seek(this.currentSize);
					InputStream inStream = httpEntia.getContent();
					byte[] buff = new byte[1024 * 100];
					int offset;
					//初始化各个参数
					long starttime = System.currentTimeMillis();
					this.status = UpdateManager.STATUS_RUNNING;
					//确保开始
					updateManager.notifyStatus(status);
					while(this.status == UpdateManager.STATUS_RUNNING){
						//读取数据
						offset = inStream.read(buff);
						//如果下载完毕  跳出循环  并回调
						if(offset == -1){
							status = UpdateManager.STATUS_FINISHED;
							updateManager.notifyStatus(status);
							// continue re-tests the loop condition, which now fails because status
							// is FINISHED.
							continue;
						}
						//写入文件
						randomFile.write(buff, 0, offset);
						//下载的数据
						this.currentSize += offset;
						
						//每1秒向外传递参数
						long endtime = System.currentTimeMillis();
						if(endtime - starttime > 1000){
							// A zero total is replaced by Long.MAX_VALUE so the division cannot
							// fail; the percent then stays 0. Example: 3,072,000 of 10,240,000
							// bytes gives 30.
							long totalSizes = this.totalSize == 0?Long.MAX_VALUE:this.totalSize;
							int currentPercent =(int)((this.currentSize * 100) / totalSizes);
							if(currentPercent != this.percent){
								this.percent = currentPercent;
								updateManager.notifyPercent(percent);
								System.out.println("更新：" + percent + "%");
							}
							starttime = endtime;
						}
					}
					if(this.status == UpdateManager.STATUS_STOPED){
						updateManager.notifyStatus(status);
					}
					} finally {
						// Runs even when a read fails; the exception still reaches the outer catch
						// and reports FAILED.
						randomFile.close();
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		} catch (Exception e) {
			status = UpdateManager.STATUS_FAILED;
			updateManager.notifyStatus(status);
			e.printStackTrace();
		}
	}
}
