/*
 * Finds app storage directories and files, writes and reads text files, and measures or clears
 * directories. Directory lookups try external storage first, under lecai/download or
 * Android/data/<package>, but only when the card is mounted and the write permission is granted.
 * Otherwise they fall back to the app's internal files directory from Context.getFilesDir(). The
 * file getters build on those lookups and create an empty file when none exists. Both writers
 * share one helper that closes the stream, and size reporting pairs a recursive byte count with a
 * unit formatter.
 */
package com.velrotra.pdf.download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;

public class FileModule {
	private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final String TAG = FileModule.class.getName();
	private Context context;
	/**
	 * Relative path under the external storage root that createSDCardDir uses; a dirPath argument
	 * is nested below it.
	 */
	private String rootName = "lecai/download";// 获取SD卡文件路径


	public FileModule(Context context) {
		this.context = context;
	}

	public String getName() {
		return FileModule.class.getName();
	}

	/**
	 * 创建SDCard的文件夹
	 * @param dirPath
	 * @return
	 */
	private File createSDCardDir(String dirPath) {

		File externaDir = null;

		// The result stays null unless storage is mounted and the permission is held, and a null
		// result leads to the internal files fallback below.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (hasExternalStoragePermission()) {

				// An empty or null dirPath gives the root itself, <storage>/lecai/download, while
				// "pdf" gives <storage>/lecai/download/pdf.
				if (TextUtils.isEmpty(dirPath)) {
					externaDir = new File(Environment.getExternalStorageDirectory(),
							rootName);
				} else {
					externaDir = new File(new File(Environment.getExternalStorageDirectory(),
							rootName), dirPath);
				}

				// A failed mkdirs returns null at once and skips the internal-directory fallback;
				// getSDCardDir adds that fallback itself.
				if (!externaDir.exists() && !externaDir.mkdirs()) {
					Log.e(getName(),
							"Unable to create external directory");
					return null;
				}
			}
		}

		if (externaDir == null) {
			externaDir = context.getFilesDir();
		}

		if (externaDir == null) {
			Log.e(
					getName(),
					"Can't define system file directory! The app should be re-installed.");
		}
		return externaDir;
	}

	/**
	 * 获取SDCard文件夹，不存在即创建
	 * @param dirName
	 * @return
	 */
	public File getSDCardDir(String dirName) {
		File fileDir = null;
		if (hasExternalSDCard() && hasExternalStoragePermission()) {
			fileDir = createSDCardDir(dirName);
		}
		// A null from createSDCardDir after a failed mkdirs is replaced here by the internal files
		// directory.
		if (fileDir == null) {
			fileDir = context.getFilesDir();
		}
		if (fileDir == null) {
			Log.e(getName(),
					"Can't define system directory! The app should be re-installed.");
		}
		return fileDir;
	}

	/**
	 * 获取SDCard上的文件
	 * @param dirPath
	 * @param fileName
	 * @return
	 */
	public File getSDCardFile(String dirPath, String fileName) {
		// Calls createSDCardDir directly, without getSDCardDir's fallback, so the parent can be
		// external or internal.
		File file = new File(createSDCardDir(dirPath), fileName);
		try {
			// createNewFile leaves an existing file untouched and its boolean result is ignored;
			// an IOException is only logged, so the returned File may not exist on disk.
			file.createNewFile();
		} catch (IOException e) {
			Log.e(getName(), "Can't create " + fileName + " file ");
		}
		return file;
	}

	/**
	 * 获取包下的附件文件夹，不存在就创建
	 * @param dirName
	 * @return
	 */
	public File getExternalDir(String dirName) {
		File fileDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && hasExternalStoragePermission()) {
			fileDir = createExternalDir(dirName);
		}
		
		if (fileDir == null) {
			fileDir = context.getFilesDir();
		}
		
		if (fileDir == null) {
			Log.e(getName(),
					"Can't define system file directory! The app should be re-installed.");
		}
		return fileDir;
		
	}
	
	/**
	 * 获取包名下面文件夹
	 * @param dirPath
	 * @param fileName
	 * @return
	 */
	public File getExternalFile(String dirPath, String fileName) {
		// Unlike getSDCardFile, the parent comes from getExternalDir, so a failed mkdirs falls
		// back to the internal files directory.
		File file = new File(getExternalDir(dirPath),
				fileName);
		try {
			file.createNewFile();
		} catch (IOException e) {
			Log.e(getName(), "Can't create " + fileName + " file ");
		}
		return file;
	}
	
	

	private boolean hasExternalStoragePermission() {
		int perm = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
		return perm == PackageManager.PERMISSION_GRANTED;
	}

	private boolean hasExternalSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private File createExternalDir(String dirPath) {
		File externalDir = null;
		// Builds <storage>/Android/data/<package> and adds dirPath below it when dirPath is not
		// empty.
		File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");

		if (TextUtils.isEmpty(dirPath)) {
			externalDir = new File(dataDir, context.getPackageName());
		} else {
			externalDir = new File(new File(dataDir, context.getPackageName()), dirPath);
		}


		// The .nomedia file is written only when the directory is newly created, so an existing
		// directory without it is left as it is. A failure to write it is only logged, and the
		// directory is still returned.
		if (!externalDir.exists()) {
			if (!externalDir.mkdirs()) {
				Log.e(getName(), "Unable to create external directory");
				return null;
			}
			try {
				new File(externalDir, ".nomedia").createNewFile();
			} catch (IOException e) {
				Log.e(getName(), "Can't create \".nomedia\" file in application external cache directory");
			}
		}
		return externalDir;
	}
	
	
	/**
	 * 写入SDCard文件
	 * @param fileName
	 * @param fileContent
	 * @return
	 */
	public boolean saveSDcardFile(String fileName,String fileContent){
		boolean flag = false;
		FileOutputStream fos;
		try {
			// The file sits directly under the external storage root and is opened in append mode,
			// so each call adds after the existing content. Any exception, including a missing
			// permission, makes the method return false.
			fos = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + fileName, true);
			writeLocalFile(fileContent, fos);
			flag = true;
		}  catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}
	

	public boolean saveLocalFile(String fileName,String fileContent,int mode){
		boolean flag = false;
		FileOutputStream fos;
		try {
			// mode goes straight to Context.openFileOutput: Context.MODE_PRIVATE overwrites and
			// Context.MODE_APPEND appends. The file lives in the app's internal files directory.
			fos = context.openFileOutput(fileName,mode);
			writeLocalFile(fileContent, fos);
			flag = true;
		}  catch (Exception e) {
			Log.e(TAG, "文件："+fileName+"写入失败！");
		}

		return flag;
	}
	


	/**
	 * 写入文件
	 * @param fileContent
	 * @param fos
	 * @throws IOException
	 */
	private void writeLocalFile(String fileContent, FileOutputStream fos) throws IOException {
		// OutputStreamWriter uses the platform default charset; closing the BufferedWriter in
		// finally also closes fos, so callers must not reuse the stream.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		try {
			bw.write(fileContent);
			bw.flush();
		} finally {
			bw.close();
		}
	}

	/**
	 * 读文件到String中
	 * @param fileName
	 * @return
	 */
	public String readLocalFile(String fileName){
		// Returns an empty string both when the file is missing and when reading fails, so callers
		// can't tell those cases from an empty file.
		String content = "";
		FileInputStream fis;
		try {
			fis = context.openFileInput(fileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = -1;
			// Copies 1024-byte chunks until read returns -1, and decodes the bytes only once at
			// the end with the default charset. That way a multi-byte character split across two
			// chunks is still decoded correctly.
			while((len=fis.read(buf))!=-1){
				bos.write(buf,0,len);
			}
			fis.close();
			content = bos.toString();
			bos.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "文件："+fileName+"不存在！");
		} catch (IOException e) {
			Log.e(TAG, "文件："+fileName+"读取失败！");
		}
		return content;

	}


	/**
	 * 返回文件夹的大小
	 * @return
	 */
	public String getDirSize(String dirPath) {

		// "--" is returned when the path doesn't exist; a path to a plain file gives that file's
		// own size.
		String result = "--";
		File downloadDir = new File(dirPath);

		if (downloadDir.exists()) {
			result = formetFileSize(getFolderFileSize(downloadDir));

		}
		return result;
	}

	/**
	 * 返回文件或文件夹的大小
	 * @param dir
	 * @return
	 */
	public String getDirSize(File dir) {
		String result = "--";

		if (dir.exists()) {
			result = formetFileSize(getFolderFileSize(dir));

		}
		return result;
	}

	/**
	 * 删除文件夹下面的所有文件
	 */
	public void deleteSDCardDir(String dirName){
		// getSDCardDir falls back to the internal files directory, so without external storage
		// this clears the app's internal files. Only direct children are deleted, because
		// File.delete fails on a subdirectory that isn't empty.
		File dir = getSDCardDir(dirName);
		if(dir != null && dir.exists()){
			for(File file : dir.listFiles()){
				file.delete();
			}
		}
	}

	/**
	 * 转换文件大小
	 * @param fileS
	 * @return
	 */
	public String formetFileSize(long fileS) {
		// "#.00" keeps two decimals: 1536 bytes gives 1536/1024 = 1.5, shown as "1.50K", and 500
		// bytes gives "500.00B".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS == 0) {
			fileSizeString = "0.00B";
		} else if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;

	}

	/**
	 * 递归求取目录文件大小
	 *
	 * @param downloadFileDir
	 * @return
	 */
	private long getFolderFileSize(File downloadFileDir) {
		long size = 0;
		File flist[] = downloadFileDir.listFiles();
		// listFiles returns null for a plain file or on an I/O error; a plain file then counts its
		// own length and anything else counts 0.
		if (flist == null) {
			return downloadFileDir.isFile() ? downloadFileDir.length() : 0;
		}
		for (int i = 0; i < flist.length; i++) {
			// Subdirectories are summed by recursion: a 100-byte file plus a folder holding a
			// 50-byte file gives 150.
			if (flist[i].isDirectory()) {
				size = size + getFolderFileSize(flist[i]);

			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}
}
