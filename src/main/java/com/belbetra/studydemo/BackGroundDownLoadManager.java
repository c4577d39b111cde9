/*
 * Tracks a queue of files to download, the worker threads that drain it, and running byte and file
 * counts for overall progress and speed. Callers pass entries as "path,size" joined by "|";
 * AddFile queues them and GenThread starts up to four DownloadThread workers, each handed this
 * manager. Workers take entries through GetTask, report bytes through AddDownLoadSize, and finish
 * each file through SetLoadOverAction or SetLoadErrorAction. When the pending count reaches zero,
 * ALL_COMPLETED is posted to the main handler. Each outcome is also sent to the Unity object
 * "PlatformSDKCallBack".
 */
package com.belbetra.studydemo;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedDeque;

public class BackGroundDownLoadManager {
	private Context _context;
	private Handler _mainHandler;
	/**
	 * Worker count; only the synchronized GenThread and RemoveThread change it after construction.
	 */
	private int iUseThreadCount;
	private volatile long _iTotalSize, _iDownLoadSize, _bytesPerSecond, _startCalcSpeedMillisecond,
		_lastDownLoadSize;
	private int _iLoadFileFailedCount, _iLoadFileSucceedCount, _iAllNeedLoadFileCount;
	private volatile int _iNeedLoaderCounts;
	/**
	 * Paths already counted, so a re-queued path does not add to the totals or file counts again.
	 */
	private HashSet<String> _persistenceRecord;
	private ConcurrentLinkedDeque<DownLoadFileInfo> _downLoadSafePool;
	/**
	 * In-flight entries keyed by relative path; GetLoadingSize sums their partial byte counts.
	 */
	private Hashtable<String,DownLoadFileInfo> _dicFileDownloading;

	public BackGroundDownLoadManager(Context context, Handler mainHandler) {
		this._context = context;
		this._mainHandler = mainHandler;
		ResetCacheData();
	}

	/**
	 * Builds each collection on first use, then empties it, so the constructor and CancelLoad
	 * share one path.
	 */
	private void ResetCacheData() {
		if (_persistenceRecord == null) {
			_persistenceRecord = new HashSet<>();
		}
		_persistenceRecord.clear();
		if (_downLoadSafePool == null) {
			_downLoadSafePool = new ConcurrentLinkedDeque<>();
		}
		_downLoadSafePool.clear();
		if (_dicFileDownloading == null) {
			_dicFileDownloading = new Hashtable<>();
		}
		_dicFileDownloading.clear();
		_iTotalSize = 0;
		_iDownLoadSize = 0;
		_bytesPerSecond = 0;
		_startCalcSpeedMillisecond = 0;
		_lastDownLoadSize = 0;
		iUseThreadCount = 0;
		_iAllNeedLoadFileCount = _iLoadFileFailedCount = _iLoadFileSucceedCount = 0;
	}

	/**
	 * Both sizes start at iTotalSize, treated as bytes already fetched, and AddFile then adds each
	 * new file's size to the total. Example: iTotalSize 200 and files of 300 and 500 give total
	 * 1000, downloaded 200, starting progress 20%. _iAllNeedLoadFileCount is not reset here, so it
	 * keeps earlier batches.
	 */
	public void BeginDownloadFileList(String strDownLoadFileList, long iTotalSize) {
		String[] fileList = strDownLoadFileList.split("\\|");//文件路径列表
		_iTotalSize = iTotalSize;
		_iDownLoadSize = iTotalSize;
		_iNeedLoaderCounts = 0;
		for (int i = 0; i < fileList.length; i++) {
			AddFile(fileList[i], false);
		}
		Log.d("DOWN_LOAD", String.format("本批次请求下载个数:%s, 前一批次部分下载完成大小:%s, 总资源大小:%s,当前起始百分比:%s"
			, _iNeedLoaderCounts, iTotalSize, _iTotalSize, Math.round(GetTotalLoadedProgress())));
		_startCalcSpeedMillisecond = System.currentTimeMillis();
		GenThread();
	}

	public void AddDownloadTask(String strFileName, boolean bAddFirst) {
		AddFile(strFileName, bAddFirst);
		GenThread();
	}

	public void AddDownloadTasks(String strFilesName, boolean bAddFirst) {
		String[] strFileNames = strFilesName.split("\\|");//文件路径列表
		for (String strFileName : strFileNames) {
			AddFile(strFileName, bAddFirst);
		}
		GenThread();
	}

	/**
	 * Also re-allows broken-network reports once bytes flow again.
	 */
	public void AddDownLoadSize(long iSize) {
		Tools._isAllowSendBrokenNetWorkError = true;
		_iDownLoadSize += iSize;
		CalcNetSpeed();
	}

	public void CancelLoad() {
		ResetCacheData();
	}

	public long GetLoadedSize() {
		return _iTotalSize;
	}

	public long GetLoadingSize_Local() {
		return _iDownLoadSize;//已下载的大小
	}

	public long GetLoadingSpeed() {
		return _bytesPerSecond;
	}

	/**
	 * Example: 250 of 1000 bytes gives 25.0.
	 */
	public float GetTotalLoadedProgress() {
		// The division is in float, so the fraction is kept for rounding. A total of zero or less
		// reports 100.
		return _iTotalSize <= 0 ? 100 : (_iDownLoadSize * 100f) / _iTotalSize;
	}

	public long getUnDownLoadCount() {
		return _iNeedLoaderCounts;//未下载个数
	}

	public void SetLoadOverAction(DownLoadFileInfo downLoadFileInfo) {
		Tools._isAllowSendBrokenNetWorkError = true;
		RemoveDownloadingFile(downLoadFileInfo);
		_iNeedLoaderCounts--;
		_iLoadFileSucceedCount++; //成功个数
		Log.d("DOWN_LOAD", String.format("总下载进度:%s, 真正下载完成的文件比例:%s/%s, %s下载完成",
			Math.round(GetTotalLoadedProgress()), (_iAllNeedLoadFileCount - _iNeedLoaderCounts), _iAllNeedLoadFileCount, downLoadFileInfo.strRelativePath));
		UnityPlayer.UnitySendMessage("PlatformSDKCallBack", "LoadOverAction", downLoadFileInfo.strRelativePath);
		if (_iNeedLoaderCounts == 0) {
			Tools.SendMessage(_mainHandler, EmNotifyMsg.ALL_COMPLETED, null);
		}
	}

	/**
	 * A NETWORK_BROKEN error leaves the file in the in-flight map and the pending count unchanged,
	 * and blocks further reports until bytes arrive or a file completes. Any other error counts
	 * the file as finished with a failure, and it can trigger ALL_COMPLETED.
	 */
	public void SetLoadErrorAction(DownLoadFileInfo downLoadFileInfo, EmNotifyMsg emNotifyMsg) {
		if (emNotifyMsg == EmNotifyMsg.NETWORK_BROKEN) {
			Log.d("THREAD_STATE", String.format("%s下载失败, 错误码:%s, 错误详情:%s,",
				downLoadFileInfo.strRelativePath, emNotifyMsg.toString(), downLoadFileInfo.strException));
			Tools._isAllowSendBrokenNetWorkError = false;
			UnityPlayer.UnitySendMessage("PlatformSDKCallBack", "LoadErrorAction", downLoadFileInfo.strRelativePath + "|" + emNotifyMsg.toString() + "|" + downLoadFileInfo.strException);
		} else {
			RemoveDownloadingFile(downLoadFileInfo);
			_iNeedLoaderCounts--;
			_iLoadFileFailedCount++; //失败个数
			Log.d("DOWN_LOAD_ERROR", String.format("总下载进度:%s, 完成文件比例:%s/%s, %s下载失败, 错误码:%s, 错误详情:%s,",
				Math.round(GetTotalLoadedProgress()), (_iAllNeedLoadFileCount - _iNeedLoaderCounts), _iAllNeedLoadFileCount, downLoadFileInfo.strRelativePath, emNotifyMsg.toString(), downLoadFileInfo.strException));
			UnityPlayer.UnitySendMessage("PlatformSDKCallBack", "LoadErrorAction", downLoadFileInfo.strRelativePath + "|" + emNotifyMsg.toString() + "|" + downLoadFileInfo.strException);
			if (_iNeedLoaderCounts == 0) {
				Tools.SendMessage(_mainHandler, EmNotifyMsg.ALL_COMPLETED, null);
			}
		}
	}

	public void SetLoadAllCompleted() {
		Log.d("DOWN_LOAD", String.format("全部下载完成, 文件个数合计:%s, 成功个数:%s, 失败个数:%s, 所需总量大小:%s, 累计下载大小:%s, 总百分比:%s",
			_iAllNeedLoadFileCount, _iLoadFileSucceedCount, _iLoadFileFailedCount, GetLoadedSize(), GetLoadingSize_Local(), Math.round(GetTotalLoadedProgress())));
		UnityPlayer.UnitySendMessage("PlatformSDKCallBack", "LoadAllCompleted", _iTotalSize + "|" + _iDownLoadSize);
	}

	/**
	 * Needs "path,size". A missing comma throws ArrayIndexOutOfBoundsException, and a size that is
	 * not a number throws NumberFormatException. The entry is queued even for a known path. In
	 * that case its size is taken back out of the downloaded total, since the file will be fetched
	 * and counted again.
	 */
	private void AddFile(String strFileName, boolean bAddFirst) {
		String[] strFileItem = strFileName.split("\\,");
		String strFilePath = strFileItem[0];
		long iFileSize = Long.parseLong(strFileItem[1]);
		DownLoadFileInfo downLoadFileInfo = new DownLoadFileInfo(iFileSize, strFilePath);
		if (bAddFirst) {
			_downLoadSafePool.addFirst(downLoadFileInfo);
		} else {
			_downLoadSafePool.addLast(downLoadFileInfo);
		}
		if (!_persistenceRecord.contains(strFilePath)) {
			_persistenceRecord.add(strFilePath);
			_iTotalSize += iFileSize;
			_iNeedLoaderCounts++;
			_iAllNeedLoadFileCount++;
		} else {
			_iDownLoadSize -= downLoadFileInfo.iSize;//撤消之前的大小
		}
	}

	/**
	 * Tops the pool up to four workers, or to one when speed is limited. Example: three running
	 * with a limit of four starts one more. With the limit already reached, none are started.
	 */
	private synchronized void GenThread() {
		int maxCount = 4;
		if (Tools._isLimitSpeed) {
			maxCount = 1;
		}
		int count = iUseThreadCount >= maxCount ? 0 : maxCount - iUseThreadCount;
		if (count > 0) {
			Log.d("THREAD_STATE", "创建线程，当前线程数：" + iUseThreadCount + " 创建线程数：" + count);
			for (int i = 0; i < count; i++) {
				iUseThreadCount++;
				new DownloadThread(_context, _mainHandler, this);
			}
		}
	}

	/**
	 * Non-blocking; returns null once the deque is empty. A taken entry is recorded as in flight.
	 */
	public DownLoadFileInfo GetTask() {
		DownLoadFileInfo pollFirst = _downLoadSafePool.pollFirst();
		if (pollFirst != null) {
			AddDownloadingFile(pollFirst);
		}
		return pollFirst;
	}

	/**
	 * Clamps at zero so extra calls cannot drive the count negative.
	 */
	public synchronized void RemoveThread() {
		if (iUseThreadCount > 0) {
			iUseThreadCount--;
		} else {
			iUseThreadCount = 0;
		}
	}

	public int GetThreadCount() {
		return iUseThreadCount;
	}

	public long GetLoadingSize() {
		Enumeration<DownLoadFileInfo> values = _dicFileDownloading.elements();
		long iLoadingSize = 0;
		while (values.hasMoreElements()) {
			DownLoadFileInfo downLoadFileInfo = values.nextElement();
			if (downLoadFileInfo != null) {
				iLoadingSize += downLoadFileInfo.iLoadingSize;
			}
		}
		return iLoadingSize;
	}

	private void AddDownloadingFile(DownLoadFileInfo downLoadFileInfo) {
		if (_dicFileDownloading.containsKey(downLoadFileInfo.strRelativePath)) {
			return;
		}
		_dicFileDownloading.put(downLoadFileInfo.strRelativePath, downLoadFileInfo);
	}

	private void RemoveDownloadingFile(DownLoadFileInfo downLoadFileInfo) {
		if (!_dicFileDownloading.containsKey(downLoadFileInfo.strRelativePath)) {
			return;
		}
		_dicFileDownloading.remove(downLoadFileInfo.strRelativePath);
	}

	//计算请求速度
	private void CalcNetSpeed() {
		// Speed is measured only after at least one file has finished. Until then the window start
		// is held at zero.
		if (_iAllNeedLoadFileCount - _iNeedLoaderCounts > 0) {
			long curTime = System.currentTimeMillis();
			// Updates at most once per window of at least one second, so the result is bytes per
			// elapsed window. Example: 5000 last time and 8000 now gives 3000.
			if (curTime - _startCalcSpeedMillisecond >= 1000) {
				_startCalcSpeedMillisecond = curTime;
				// On the first sample the whole downloaded total counts as that window's bytes.
				if (_lastDownLoadSize == 0) {
					_lastDownLoadSize = _iDownLoadSize;
					_bytesPerSecond = _lastDownLoadSize;
				} else {
					_bytesPerSecond = _iDownLoadSize - _lastDownLoadSize;
					_lastDownLoadSize = _iDownLoadSize;
				}
			}
		} else {
			_startCalcSpeedMillisecond = 0;
		}
	}
}
