package com.belbetra.studydemo;

/**
 * One file to download: its relative path and expected size, where it is saved and fetched from,
 * and the progress of the thread that holds it.
 */
public class DownLoadFileInfo {
	public long iSize; //文件大小
	public String strRelativePath; //相对路径
	public volatile long iLoadingSize; //已下载大小
	public volatile int iCurThreadID; //下载线程ID
	public volatile String strException; //错误详情
	public String strSaveFullName; //本地保存全路径
	public String strServerFullName; //CDN全路径

	public DownLoadFileInfo(long iSize, String strRelativePath) {
		this.iSize = iSize;
		this.strRelativePath = strRelativePath;
		this.strSaveFullName = Tools._strSaveRootPath + "/" + strRelativePath;
		this.strServerFullName = Tools._strCdnUrl + "/" + strRelativePath;
	}
}
