package com.belbetra.studydemo;

public enum EmThreadState {
	IDLE, //空闲
	USING //下载中
}
