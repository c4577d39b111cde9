package com.belbetra.studydemo;

/**
 * Messages from the download threads to the service's handler; sent as msg.what = ordinal, so the
 * order must match the service's switch.
 */
public enum EmNotifyMsg {
	CULL_SIZE_BREAKPOINT, //扣减断点大小
	DOWNLOADING, //下载文件中
	SUCCEED, //成功
	NETWORK_BROKEN, //网络本身原因导致的文件下载错误
	NETWORK_ERROR, //网络本身的原因出错
	FILE_ERROR, //执行网络请求成功，但下载或校验等方面出错
	OTHER, //其他原因错误
	ALL_COMPLETED, //全部下载完成
	NONE //不会用到的发送
}
