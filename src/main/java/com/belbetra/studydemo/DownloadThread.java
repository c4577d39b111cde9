/*
 * A worker thread that starts itself on construction and repeatedly takes a file task from the
 * manager, resumes it into a ".__download" suffix file with an HTTP Range request, and renames
 * that file to the final name once its size matches. Byte counts and results go to the main
 * handler as EmNotifyMsg messages through Tools.SendMessage. The thread ends, after calling
 * RemoveThread, when the shared cancel flag is set, when the manager counts more threads than the
 * limit, or when no task remains. The per-task transfer state sits in volatile fields that
 * StartDownLoadFile resets and closeStream releases.
 */
package com.belbetra.studydemo;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class DownloadThread extends Thread {

    /*******************************  成员变量（线程安全） *********************************/
    private final Context _context;  //全局上下文环境对象
    /**
     * Target of every progress and result message this thread sends.
     */
    private final Handler _mainHandler; //主线程的消息堆栈对象
    private BackGroundDownLoadManager _manager; //下载管理器
    /**
     * Random value stamped onto each task as iCurThreadID and used in log lines.
     */
    private volatile int _threadId; //线程唯一ID
    private volatile EmThreadState _emThreadState; //线程状态
    private volatile DownLoadFileInfo _downLoadFileInfo; //需要下载的文件对象DTO
    private volatile RandomAccessFile _nowFileStream; //文件流
    private volatile InputStream _netStream; //网络流
    /**
     * One 64 KiB buffer reused for every network read of every task.
     */
    private volatile byte[] _buffer; //缓存数组
    /**
     * Makes the bytes already on disk be reported through CULL_SIZE_BREAKPOINT once per task, even
     * though the attempt loop reopens the file on each retry; StartDownLoadFile resets it.
     */
    private boolean _isRecordSuffixFileLength; // -- 线程在本次请求中，是否已经记录过后缀文件的断点大小

    /*******************************  构造函数  *********************************/
    public DownloadThread(Context context, Handler mainHandler, BackGroundDownLoadManager manager) {
        this._context = context;
        this._mainHandler = mainHandler;
        this._manager = manager;
        this._threadId = new Random().nextInt();
        this._buffer = new byte[65536];

        this._emThreadState = EmThreadState.IDLE;
        this._nowFileStream = null;
        this._netStream = null;
        this._downLoadFileInfo = null;
        this._isRecordSuffixFileLength = false;

        // start() comes last so run sees every field set above.
        this.start();
    }

    @Override
    public void run() {
        // An exception that escapes MainLoop, such as a failed file write or an interrupted sleep,
        // is reported as OTHER for the current task, then the thread leaves the manager's count
        // and ends.
        try {
            MainLoop();
        } catch (Exception e) {
            e.printStackTrace();
            this._downLoadFileInfo.strException = e.toString();
            Tools.SendMessage(this._mainHandler, EmNotifyMsg.OTHER, this._downLoadFileInfo);
            this.ResetThread();
        }
    }

    /**
     * StartDownLoadFile : 开始下载文件
     *
     * @param downLoadFileInfo 文件信息对象DTO
     * @category StartDownLoadFile
     */
    public synchronized void StartDownLoadFile(DownLoadFileInfo downLoadFileInfo) {
        // Ignored while a task is in progress; MainLoop sets IDLE at the top of each pass, so its
        // own calls always go through.
        if (EmThreadState.USING == this._emThreadState) {
            return;
        }
        this._nowFileStream = null;
        this._netStream = null;
        downLoadFileInfo.iCurThreadID = this._threadId;
        // Cleared here; the attempt loop sets it from the suffix file's length.
        downLoadFileInfo.iLoadingSize = 0;
        this._downLoadFileInfo = downLoadFileInfo;
        this._emThreadState = EmThreadState.USING;
        this._isRecordSuffixFileLength = false;
    }

    /*******************************  线程主循环逻辑  *********************************/
    private void MainLoop() throws IOException, InterruptedException {
        while (true) {
            // IDLE at the top of every pass, before the exit checks.
            this._emThreadState = EmThreadState.IDLE;
            if (Tools._isCancelLoad) {
                Log.d("THREAD_STATE", "线程：" + this._threadId + "已死 isCancelLoad");
                this._manager.RemoveThread();
                return;
            }
            //限制当前线程个数不能超过最大线程个数
            int MaxThreadCount = Tools._isLimitSpeed ? 1 : 4;
            int curThreadCount = this._manager.GetThreadCount();
            // Uses greater-than, so a count equal to the limit continues; e.g. with limiting on
            // and 3 threads, each thread that reaches this check leaves until the count is 1.
            if (curThreadCount > MaxThreadCount) {
                this._manager.RemoveThread();
                Log.d("THREAD_STATE", "线程：" + this._threadId + "已死 当前线程数大于最大线程数，curThreadCount:" + this._manager.GetThreadCount() + " MaxThreadCount:" + MaxThreadCount);
                return;
            }
            // A null task means the queue is empty, and the thread ends.
            DownLoadFileInfo downLoadFileInfo = this._manager.GetTask();
            if (downLoadFileInfo == null) {
                Log.d("THREAD_STATE", "线程：" + this._threadId + "已死 没有下载任务，当前线程数：" + this._manager.GetThreadCount());
                this._manager.RemoveThread();
                return;
            }
            this.StartDownLoadFile(downLoadFileInfo);

            //-- 开启循环传输
            while (this._emThreadState != EmThreadState.IDLE && !Tools._isCancelLoad) {
                // While paused, checks again every two seconds before any file or network work.
                while (Tools.isPause(this._context)) {
                    Thread.sleep(2000L);
                }
                boolean isExistedFile = false;
                File tmpFile = null;
                long fileLength = 0L;
                HttpURLConnection conn = null;
                try {
                    Tools.CreateDir(this._downLoadFileInfo.strSaveFullName);
                    File savedFile = new File(this._downLoadFileInfo.strSaveFullName);   //下载成功的原文件
                    // The final name is cleared first so it only appears after a rename from a
                    // complete suffix file.
                    if (savedFile.exists()) { //原文件存在,为脏数据本次下载删除原文件
                        savedFile.delete();
                    }

                    // 获取本地文件大小
                    tmpFile = new File(this._downLoadFileInfo.strSaveFullName + ".__download");//后缀文件,下载中/失败的文件
                    isExistedFile = tmpFile.exists();
                    if (isExistedFile) {
                        fileLength = tmpFile.length();
                        // A suffix file larger than iSize cannot be resumed, so it is deleted and
                        // fetched from zero. An equal size means an earlier attempt finished, so
                        // it is renamed and reported without a request, its bytes counted unless
                        // this thread already counted them.
                        if (fileLength > this._downLoadFileInfo.iSize) { //本地文件出现了脏数据, 删除, 重新下载
                            tmpFile.delete();
                        } else if (fileLength == this._downLoadFileInfo.iSize) { //已经下载成功了
                            tmpFile.renameTo(new File(this._downLoadFileInfo.strSaveFullName)); //去掉后缀
                            if (!this._isRecordSuffixFileLength) {
                                Tools.SendMessage(this._mainHandler, EmNotifyMsg.CULL_SIZE_BREAKPOINT, fileLength);
                            }
                            Tools.SendMessage(this._mainHandler, EmNotifyMsg.SUCCEED, this._downLoadFileInfo);
                            // Leaves the attempt loop while still USING; the outer loop resets to
                            // IDLE and takes the next task.
                            break;
                        }
                    }

                    //--开启线程资源
                    this._nowFileStream = new RandomAccessFile(tmpFile, "rwd");
                    // Reread from the open file: 0 for a new file or for one just deleted as
                    // oversized, so iLoadingSize below is 0 in both of those cases.
                    fileLength = this._nowFileStream.length();
                    this._downLoadFileInfo.iLoadingSize = isExistedFile ? fileLength : 0; // -- 说明有后缀文件存在,此处已经下载了一部分了

                    //扣减断点大小
                    if (!this._isRecordSuffixFileLength) {
                        this._isRecordSuffixFileLength = true;
                        Tools.SendMessage(this._mainHandler, EmNotifyMsg.CULL_SIZE_BREAKPOINT, fileLength);
                    }

                } catch (Exception e) {
                    Log.e("THREAD_STATE", "有问题的文件：" + this._downLoadFileInfo.strRelativePath + ", 异常:" + e.toString());
                    this.closeStream();
                    // A file that can't be saved is reported, and the thread goes on to the next task.
                    this._downLoadFileInfo.strException = e.toString();
                    Tools.SendMessage(this._mainHandler, EmNotifyMsg.OTHER, this._downLoadFileInfo);
                    this._emThreadState = EmThreadState.IDLE;
                    continue;
                }

                //-- 连接网络 文件长度协商
                try {
                    URL url = new URL(this._downLoadFileInfo.strServerFullName); //此处调用的是cdn的路径
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    // Asks for bytes from the current length on, e.g. "bytes=4000-" with 4000
                    // bytes on disk; a new file sends "bytes=0-", which also needs a 206 reply.
                    conn.setRequestProperty("Range", "bytes=" + fileLength + "-");
                    int responseCode = conn.getResponseCode();
                    // Only 206 Partial Content is accepted, since the body is appended at the
                    // offset. Any other code closes everything and retries after two seconds.
                    if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        this.closeStream();
                        if (null != conn) {
                            conn.disconnect(); //断开连接, 释放连接池资源
                        }
                        Log.d("THREAD_STATE", "getResponseCode,挂起线程：" + responseCode);
                        // Error reports are sent only while this shared flag, set by
                        // BeginDownloadFileList, is on.
                        if (Tools._isAllowSendBrokenNetWorkError) {
                            this._downLoadFileInfo.strException = "Http错误:" + responseCode;
                            Tools.SendMessage(this._mainHandler, EmNotifyMsg.NETWORK_BROKEN, this._downLoadFileInfo);
                        }
                        Thread.sleep(2000L);
                        continue;
                    }
                    //-- 连接网络 文件读取
                    //获得HttpURLConnection的inputStream的，即服务器返回请求数据的输入流
                    this._netStream = conn.getInputStream(); //如果什么都没有设置，conn.getResponseCode()方法会自动链接的
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("THREAD_STATE", "链接异常,挂起线程：" + e.toString());
                    this.closeStream();
                    if (null != conn)
                        conn.disconnect(); //断开连接, 释放连接池资源
                    if (Tools._isAllowSendBrokenNetWorkError) {
                        this._downLoadFileInfo.strException = "链接异常:" + e.toString();
                        Tools.SendMessage(this._mainHandler, EmNotifyMsg.NETWORK_BROKEN, this._downLoadFileInfo);
                    }
                    Thread.sleep(2000L); // Retries after two seconds, as while paused.
                    continue;
                }

                //将数据持续写入文件
                this._nowFileStream.seek(fileLength);
                long lastLimitTime = System.currentTimeMillis();
                while (!Tools.isPause(this._context) && !Tools._isCancelLoad) {
                    long curLimitTime = System.currentTimeMillis();
                    try {
                        // With limiting on, the first sleep comes about a second after reading
                        // starts; since the mark is taken before sleeping, later sleeps come 500
                        // ms after each wake, so reading and sleeping then alternate in
                        // half-second turns.
                        if (Tools._isLimitSpeed && curLimitTime - lastLimitTime >= 1000) {
                            Log.d("THREAD_STATE", "因限速导致的线程休眠,线程ID:" + this._threadId);
                            Thread.sleep(500);
                            lastLimitTime = curLimitTime;
                        }
                    } catch (Exception e) {
                        // An interrupted sleep closes the transfer and leaves the task USING, so
                        // the attempt loop tries again unless cancelled.
                        e.printStackTrace();
                        this.closeStream();
                        if (null != conn)
                            conn.disconnect(); //断开连接, 释放连接池资源
                        break;
                    }
                    int length = -1;
                    try {
                        // Blocks until data arrives; -1 marks the end of the response body.
                        length = this._netStream.read(this._buffer, 0, this._buffer.length); //取值
                    } catch (Exception e) {
                        // A read failure, such as a dropped connection, leaves the task USING, so
                        // the next attempt resumes with a Range from the partial file.
                        Log.d("THREAD_STATE", "遇到文件流读取异常(目前测试下来断网问题导致的), 挂起线程ID:" + this._threadId);
                        this.closeStream();
                        if (null != conn)
                            conn.disconnect(); //断开连接, 释放连接池资源
                        if (Tools._isAllowSendBrokenNetWorkError) {
                            this._downLoadFileInfo.strException = "遇到文件流读取异常:" + e.toString();
                            Tools.SendMessage(this._mainHandler, EmNotifyMsg.NETWORK_BROKEN, this._downLoadFileInfo);
                        }
                        break;
                    }

                    if (length > 0) {
                        this._nowFileStream.write(this._buffer, 0, length); //写入文件
                        //更新已下载大小
                        this._downLoadFileInfo.iLoadingSize += length;
                        Tools.SendMessage(this._mainHandler, EmNotifyMsg.DOWNLOADING, (long) length);
                    } else { //说明不满足上面的length > 0的条件, 跳出无限循环, 线程中断
                        //确实是传完了
                        this.closeStream(); //关闭流
                        //校验文件完整性大小
                        if (this._downLoadFileInfo.iLoadingSize != this._downLoadFileInfo.iSize) {
                            this._downLoadFileInfo.strException = String.format("%s期望下载大小:%s,CDN上文件大小:%s",
                                    this._downLoadFileInfo.strRelativePath, this._downLoadFileInfo.iSize, this._downLoadFileInfo.iLoadingSize);
                            Tools.SendMessage(this._mainHandler, EmNotifyMsg.FILE_ERROR, this._downLoadFileInfo);
                        } else {
                            tmpFile.renameTo(new File(this._downLoadFileInfo.strSaveFullName)); //去掉后缀
                            Tools.SendMessage(this._mainHandler, EmNotifyMsg.SUCCEED, this._downLoadFileInfo);
                        }
                        if (null != conn)
                            conn.disconnect(); //断开连接, 释放连接池资源

                        // IDLE ends the attempt loop after either outcome, so a size mismatch is
                        // not retried here.
                        this._emThreadState = EmThreadState.IDLE;
                        break;
                    }
                }
                // A pause or cancel also ends the read loop: the file and connection are closed
                // here, and a resume opens them again.
                this.closeStream();
                if (null != conn)
                    conn.disconnect(); //断开连接, 释放连接池资源
            }
        }
    }


    /**
     * Each stream is nulled once closed, so repeated calls are harmless; a close failure is
     * reported as OTHER for the current task instead of being thrown.
     */
    private void closeStream() {
        try {
            if (null != this._nowFileStream) {
                this._nowFileStream.close();
                this._nowFileStream = null;
            }
            if (null != this._netStream) {
                this._netStream.close();
                this._netStream = null;
            }
        } catch (IOException e) {
            this._downLoadFileInfo.strException = "->> IOException:" + e.toString();
            Tools.SendMessage(this._mainHandler, EmNotifyMsg.OTHER, this._downLoadFileInfo);
        }

    }

    /**
     * Used after a fatal exception so the manager's thread count drops before the thread ends.
     */
    private void ResetThread() {
        this.closeStream();
        this._manager.RemoveThread(); //线程即将脱离连接池中线程数集合
        this._emThreadState = EmThreadState.IDLE;
    }

}
