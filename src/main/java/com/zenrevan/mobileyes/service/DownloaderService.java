/*
 * Queues downloads in a static priority queue and fetches each URL into a "tmp" file using a
 * fixed-size worker pool. It resumes from that partial file with an HTTP Range request and renames
 * it to the final name when the transfer succeeds. Worker threads report each step by posting
 * messages to a main-looper handler, which calls the download's own listener. executeNow runs one
 * download on its own thread; it can pause pool workers and earlier immediate downloads through
 * CountDownLatch holders and releases them when it ends. All state is static, so every caller
 * shares one queue, pool and set of settings, and the pool shuts itself down when the queue
 * drains.
 */
package com.zenrevan.mobileyes.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.zenrevan.mobileyes.objects.Download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloaderService extends Service {
    
    /**
     * Message codes for handler; each one selects a single DownloadListener callback.
     */
    private static final int DownloadStarted = 0;
    private static final int DownloadEstablished = 1;
    private static final int DownloadCompleted = 2;
    private static final int DownloadFinished = 3;
    private static final int DownloadProgress = 4;
    private static final int DownloadError = 5;
    private static final int DownloadInterrupted = 6;

    @SuppressWarnings("rawtypes")
    private static final PriorityQueue<Download> downloads = new PriorityQueue<Download>();
    /**
     * Null until the first launch, and replaced whenever launchTask finds it shut down.
     */
    private static ThreadPoolExecutor threadPool = null;
    /**
     * Pause latch shared by all pool workers: lock arms it and unlock releases it.
     */
    private static LatchContainer latch = new LatchContainer();
    /**
     * Sets the pool size, how many workers addAll launches and the read buffer size, so it must be
     * at least 1.
     */
    private static int nb_thread = 5;
    private static String user_agent = "Java Application";
    private static String http_accept = "image/jpg, image/jpeg, video/mp4, */*";
    /**
     * Lowest priority ever recorded; moveDown counts down from it.
     */
    private static int min_priority = 0;
    private static DownloadServiceListener downloadServiceListener;
    /**
     * Stack of latch holders, one per running executeNow download, newest last.
     */
    private static List<LatchContainer> loquets = Collections.synchronizedList(new ArrayList<LatchContainer>());
    
    /**
     * Runs on the main thread, so every DownloadListener callback in this class lands there and
     * never on a worker thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()){
        
        @Override
        public void handleMessage(Message msg) {
            Download d = (Download) msg.obj;
            switch (msg.what) {
                case DownloadStarted:
                    d.downloadListener.onDownloadStarted(d);
                    break;
                case DownloadEstablished:
                    d.downloadListener.onDownloadEstablished(d);
                    break;
                case DownloadCompleted:
                    d.downloadListener.onDownloadCompleted(d);
                    break;
                case DownloadFinished:
                    d.downloadListener.onDownloadFinished(d);
                    break;
                case DownloadProgress:
                    // arg1 carries the whole-number percent computed in downloadCacheFile.
                    d.downloadListener.onDownloadProgress(d, msg.arg1);
                    break;
                case DownloadError:
                    d.downloadListener.onDownloadError(d, d.getException());
                    break;
                case DownloadInterrupted:
                    d.downloadListener.onDownloadInterrupted(d);
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Lets a client bound in the same process reach the service instance, although the download
     * methods are static and need no binding.
     */
    public class LocalBinder extends Binder {
        
        public DownloaderService getService(){
            return DownloaderService.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();
    
    public interface DownloadListener{
        public void onDownloadStarted(Download download);
        public void onDownloadEstablished(Download download);
        public void onDownloadCompleted(Download download);
        @SuppressWarnings("rawtypes")
        public void onDownloadFinished(Download download);
        public void onDownloadProgress(Download download, int progress);
        public void onDownloadError(Download download, Exception e);
        public void onDownloadInterrupted(Download download);
    }

    /**
     * onDownloadsStarted and onDownloadsResumed run on the thread that calls launchTask, and
     * onDownloadsFinished runs on the worker that drains the queue, not through handler.
     */
    public static interface DownloadServiceListener{
        public void onDownloadsStarted();
        public void onDownloadsFinished();
        public void onDownloadsResumed();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Extras overwrite the static defaults for every later download; nb_thread only affects
        // pools and buffers created afterwards.
        Bundle bundle = intent.getExtras();
        if (bundle != null){
            if (bundle.containsKey("nb_thread"))
                nb_thread = bundle.getInt("nb_thread");
            if (bundle.containsKey("user_agent"))
                user_agent = bundle.getString("user_agent");
            if (bundle.containsKey("http_accept"))
                http_accept = bundle.getString("http_accept");
        }
        return mBinder;
    }
    
    @Override
    public void onCreate() {
        
    }
    
    @Override
    public void onDestroy() {
        // Releases workers paused on the shared latch before shutdownNow interrupts the pool
        // threads.
        unlock();
        if (threadPool != null)
            threadPool.shutdownNow();
    }

    private static void lock(){
        // A fresh latch is armed only when none exists or the last one is already released, so
        // repeated locks share one latch and a single unlock frees every waiter.
        if (latch.loquet==null || latch.loquet.getCount()==0)
            latch.loquet = new CountDownLatch(1);
    }
    
    private static void unlock(){
        // Does nothing if lock was never called; the released latch stays at zero so the next lock
        // replaces it.
        if (latch.loquet!=null)
            latch.loquet.countDown();
    }
    
    private static void launchTask(){
        // Each launchTask call submits one more worker, which drains the queue until it is empty
        // or its thread is interrupted.
        Runnable mainRunnable = new Runnable() {
            
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                if (downloads == null)
                    return;
                // launchTask replaces threadPool once it is shut down, so a worker keeps to its own
                // pool and stops when shutdownNow interrupts it.
                ThreadPoolExecutor pool = threadPool;
                
                while (!downloads.isEmpty() && !Thread.currentThread().isInterrupted()){
                    @SuppressWarnings("rawtypes")
                    Download download = null;
                    synchronized (downloads) {
                        // Another worker may have taken the last item since the isEmpty check, so
                        // poll can return null, which the null check below handles.
                        download = downloads.poll();
                    }
                    if (download != null){
                        // A download flagged before it starts is reported and skipped without
                        // connecting.
                        if (download.isInterrupted()){
                            if (download.downloadListener!=null){
                                Message m = new Message();
                                m.what = DownloadInterrupted;
                                m.obj = download;
                                handler.sendMessage(m);
                            }
                            continue;
                        }
                        
                        boolean isOk = false;
                        try {
                            // All pool workers wait on the same latch, so executeNow with
                            // stopOthers pauses them together.
                            isOk = downloadCacheFile(download, latch);
                        } catch (Exception e) {
                            if (download.downloadListener!=null){
                                // The partial file is removed on error, so a retry requests the
                                // whole body instead of resuming.
                                if (new File(download.path, download.filename+"tmp").exists())
                                    new File(download.path, download.filename+"tmp").delete();
                                download.setException(e);
                                Message m = new Message();
                                m.what = DownloadError;
                                m.obj = download;
                                handler.sendMessage(m);
                            }
                        }
                        
                        if (isOk && download.downloadListener!=null){
                            Message m = new Message();
                            m.what = DownloadCompleted;
                            m.obj = download;
                            handler.sendMessage(m);
                        }
                        download.setFinished();
                    }
                    
                    // An active count of 1 means this worker is the last one running. It reports
                    // the end and shuts its own pool down, which also sets its interrupt flag and
                    // ends the loop.
                    if (downloads.isEmpty() && pool.getActiveCount()==1){
                        if (downloadServiceListener!=null)
                            downloadServiceListener.onDownloadsFinished();
                        pool.shutdownNow();
                    }
                }
            }
        };
        
        // A null pool reports a first start and a shut-down one reports a resume. unlock releases
        // workers still parked on a latch from an earlier pause.
        if (threadPool == null || threadPool.isShutdown()){
            if (downloadServiceListener != null){
                if (threadPool == null)
                    downloadServiceListener.onDownloadsStarted();
                else
                    downloadServiceListener.onDownloadsResumed();
            }
            // Extra submitted workers wait in the executor queue and exit at once if they find the
            // download queue empty when they start.
            threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(nb_thread);
            unlock();
        }
        threadPool.execute(mainRunnable);
    }
    
    @SuppressWarnings("unchecked")
    public static void executeNow(final @SuppressWarnings("rawtypes") Download download, final boolean stopOthers){
        
        Runnable mainRunnable = new Runnable() {
            
            @Override
            public void run() {
                if (downloads != null){
                    synchronized (downloads) {
                        if (downloads.contains(download))
                            downloads.remove(download);
                    }
                }
                    
                if (download == null)
                    return;
                
                if (stopOthers)
                    lock();
                
                if (download.isInterrupted() && download.downloadListener!=null){
                    Message m = new Message();
                    m.what = DownloadInterrupted;
                    m.obj = download;
                    handler.sendMessage(m);
                }
                
                boolean isOk = false;
                // This download's own holder, which a later executeNow can arm to pause this one
                // in turn.
                LatchContainer container = new LatchContainer();
                LatchContainer current_latch = null;
                try {
                    // Pause the most recent immediate download while this one runs
                    if (loquets.size()>0){
                        current_latch = loquets.get(loquets.size()-1);
                        // Arming that holder makes its thread block at its next latch check.
                        // Example: A is running, B starts, and A waits until B ends and counts
                        // down.
                        current_latch.loquet = new CountDownLatch(1);
                    }
                    loquets.add(container);
                    isOk = downloadCacheFile(download, container);
                } catch (Exception e) {
                    if (download.downloadListener!=null){
                        if (new File(download.path, download.filename+"tmp").exists())
                            new File(download.path, download.filename+"tmp").delete();
                        download.setException(e);
                        Message m = new Message();
                        m.what = DownloadError;
                        m.obj = download;
                        handler.sendMessage(m);
                    }
                }
                
                if (isOk && download.downloadListener!=null){
                    Message m = new Message();
                    m.what = DownloadCompleted;
                    m.obj = download;
                    handler.sendMessage(m);
                }
                loquets.remove(container);
                download.setFinished();
                
                // Resumes the download paused at start; the pool latch is released only once no
                // immediate download remains.
                if (current_latch != null)
                    current_latch.loquet.countDown();
                if (loquets.size()==0)
                    unlock();
            }
        };
        
        new Thread(mainRunnable).start();
    }
    
    @SuppressWarnings("rawtypes")
    private static boolean checkInterruption(Download download){
        boolean canceled = false;
        if (download.isInterrupted() || Thread.currentThread().isInterrupted()){
            if (download.downloadListener != null){
                Message m = new Message();
                m.what = DownloadInterrupted;
                m.obj = download;
                handler.sendMessage(m);
            }
            canceled = true;
        }
        return canceled;
    }
    
    @SuppressWarnings("rawtypes")
    private static Boolean downloadCacheFile(final Download download, LatchContainer downloadLatch) throws MalformedURLException, IOException{
        if (download.downloadListener!=null){
            Message m = new Message();
            m.what = DownloadStarted;
            m.obj = download;
            handler.sendMessage(m);
        }

        URLConnection connection = new URL(download.url).openConnection();
        
        // Per-download headers override the service-wide defaults.
        if (download.user_agent!=null)
            connection.setRequestProperty("USER-AGENT", download.user_agent);
        else
            connection.setRequestProperty("USER-AGENT", user_agent);
        
        if (download.http_accept!=null)
            connection.setRequestProperty("ACCEPT", download.http_accept);
        else
            connection.setRequestProperty("ACCEPT", http_accept);
        
        long initialSize;
        File downloadingMediaFile = new File(download.path, download.filename+"tmp");
        // The tmp file's length is where a resume starts: 500 bytes on disk gives the header
        // bytes=500-.
        if(downloadingMediaFile.exists()){
            initialSize = downloadingMediaFile.length();
        }else
            initialSize = 0;
        
        connection.setRequestProperty("Range", "bytes="+initialSize+"-");
        connection.connect();
        
        if(checkInterruption(download))
            return false;
        
        // A latch armed before any bytes arrive pauses the thread here. After release the holder
        // is cleared so the next check does not wait again, and a download marked finished during
        // the wait is abandoned.
        if (downloadLatch.loquet!=null) {
            try {
                downloadLatch.loquet.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // kept, so the check after getInputStream stops the download
                Thread.currentThread().interrupt();
            }
            if (downloadLatch.loquet!=null)
                downloadLatch.loquet = null;
            
            if (download.isFinished()){
                return false;
            }
        }

        if (download.downloadListener!=null){
            Message m = new Message();
            m.what = DownloadEstablished;
            m.obj = download;
            handler.sendMessage(m);
        }
        
        int totalBytes = connection.getContentLength();
        int respCode = ((HttpURLConnection) connection).getResponseCode();
        
        // Statuses of 400 and above are reported here and return false without throwing, so the
        // caller sends no Completed and the tmp file is kept.
        if (respCode>=400){
            if (download.downloadListener!=null){
                download.setException(new Exception("HTTP Response :"+respCode));
                Message m = new Message();
                m.what = DownloadError;
                m.obj = download;
                handler.sendMessage(m);
            }
            return false;
        }

        // Only a 206 reply means the server honoured the Range header; any other successful status
        // truncates the tmp file and starts again from byte zero.
        boolean mode_append = respCode == HttpURLConnection.HTTP_PARTIAL;
        boolean hasBeenLatched = false;
        
        InputStream stream = connection.getInputStream();
        
        if(checkInterruption(download))
            return false;
        
        FileOutputStream out = new FileOutputStream(downloadingMediaFile, mode_append);
        int totalBytesRead = (int) initialSize;
        int incrementalBytesRead = 0;
        int lastprogress = -1;
        // The buffer shrinks as the thread count grows: 24576/5 gives 4915 bytes, and an nb_thread
        // of zero throws ArithmeticException.
        byte[] buf = new byte[24576/nb_thread];
        
        try{
            while(true) {
                int numread;
                try {
                    numread = stream.read(buf);
                    // read returns -1 at the end of the stream.
                    if (numread <= 0)
                        break;
                    // Paused by another download: wait, then resume with a new range request when supported
                    if (downloadLatch.loquet!=null) {
                        try {
                            // With range support, both streams are closed during the wait and a
                            // fresh request is made afterwards. The chunk just read is not
                            // written, but the new request starts at the tmp file's length, so
                            // those bytes are fetched again.
                            if (mode_append){
                                stream.close();
                                out.close();
                            }
                            downloadLatch.loquet.await();
                            if (downloadLatch.loquet!=null)
                                downloadLatch.loquet = null;
                            if (download.isFinished()){
                                return false;
                            }else{
                                if (mode_append)
                                    return downloadCacheFile(download, downloadLatch);
                                // Without range support, the same connection is kept and the held
                                // chunk is written below. The flag lets a later IOException, such
                                // as a timed-out connection, restart the download instead of
                                // failing.
                                hasBeenLatched = true;
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            checkInterruption(download);
                            return false;
                        }
                    }

                    out.write(buf, 0, numread);
                }catch(IOException ioe) {
                    // Before any pause, an I/O error propagates to the caller, which reports it.
                    if (!hasBeenLatched)
                        throw ioe;
                    stream.close();
                    out.close();
                    return downloadCacheFile(download, downloadLatch);
                }

                totalBytesRead += numread;
                incrementalBytesRead += numread;
                
                if(checkInterruption(download))
                    return false;

                if (download.downloadListener!=null){
                    // The total counts bytes already on disk. Example: 500 bytes on disk and a 206
                    // reply with a content length of 1500; after 1000 more bytes, 1500*100/2000
                    // gives 75.
                    int progress = (int) (totalBytesRead * 100f / (totalBytes+initialSize));
                    if (progress!=lastprogress){
                        lastprogress = progress;
                        Message m = new Message();
                        m.what = DownloadProgress;
                        m.arg1 = progress;
                        m.obj = download;
                        handler.sendMessage(m);
                    }
                }
            }
        }finally{
            stream.close();
            out.close();
        }
        
        // totalBytesRead starts at initialSize, so a resumed file that gets no new bytes still
        // counts as a success and is renamed.
        if (totalBytesRead > 0) {
            downloadingMediaFile.renameTo(new File(download.path, download.filename));
            return true;
        }else{
            if (download.downloadListener!=null){
                // Both branches post an error and delete the partial file, and only when a
                // listener is set; the message separates a zero content length from other empty
                // reads.
                if (totalBytes == 0){
                    download.setException(new Exception("Response's content-length is null"));
                    Message m = new Message();
                    m.what = DownloadError;
                    m.obj = download;
                    handler.sendMessage(m);
                    downloadingMediaFile.delete();
                }else{
                    download.setException(new Exception("Response's content could not be read"));
                    Message m = new Message();
                    m.what = DownloadError;
                    m.obj = download;
                    handler.sendMessage(m);
                    downloadingMediaFile.delete();
                }
            }
            return false;
        }
    }
    
    /**
     * Ignores null and downloads the queue already contains. order records the queue size at
     * insertion, and each add launches one worker; launchTask starts a pool if none is running.
     */
    public static void add(@SuppressWarnings("rawtypes") Download download){
        if (download == null || downloads.contains(download))
            return;

        synchronized (downloads) {
            download.order = downloads.size();
            // min_priority only ever falls, even when items leave the queue, so moveDown always goes
            // below every priority seen. It starts at 0, so the first moveDown gives at most -1.
            min_priority = Math.min(min_priority, download.priority);
            downloads.offer(download);
        }
        launchTask();
    }
    
    public static void addAll(List<Download> download){
        // Removes already-queued items from the caller's own list before adding, although each
        // item has already received an order. At most nb_thread workers are launched: 3 downloads
        // with nb_thread 5 launch 3, and a list emptied by the removal launches none.
        if (download == null)
            return;
        
        int size = downloads.size();
        List<Download> downloadToBeRemoved = new ArrayList<Download>();
        for (Download d : download){
            d.order = size++;
            min_priority = Math.min(min_priority, d.priority);
            if (downloads.contains(d))
                downloadToBeRemoved.add(d);
        }
        download.removeAll(downloadToBeRemoved);
        downloadToBeRemoved.clear();
        
        synchronized (downloads) {
            downloads.addAll(download);
        }
        int length = nb_thread;
        if (download.size()<nb_thread)
            length = download.size();
        for (int i=0; i<length; i++)
            launchTask();
    }
    
    public static void addAll(final List<Download> download , final DownloadListener listener){
        
        if (listener == null){
            addAll(download);
            return;
        }
        
        if (download == null)
            return;
        
        int size = downloads.size();
        for (Download d : download){
            d.order = size++;
            min_priority = Math.min(min_priority, d.priority);
        }
        

        // {current average progress, last reported progress, downloads remaining}
        final int[] compteur = {0, -1, download.size()};
        // Last percent of each download; Error and Interrupted set 100 so those downloads count as
        // done in the average.
        final ConcurrentHashMap<Download, Integer> progress = new ConcurrentHashMap<Download, Integer>(nb_thread);
        final Hashtable<Download, DownloadListener> listeners = new Hashtable<Download, DownloadListener>();
        // Flags for the group's first Started and first Established. Every callback arrives
        // through handler, so these arrays are only updated on the main thread.
        final boolean[] stamps = {false, false};
        
        DownloadListener Locallistener = new DownloadListener() {
            
            @Override
            public void onDownloadStarted(Download download) {
                if (listeners.containsKey(download))
                    listeners.get(download).onDownloadStarted(download);
                if (!stamps[0]){
                    listener.onDownloadStarted(download);
                    stamps[0] = true;
                }
            }
            
            @Override
            public void onDownloadEstablished(Download download) {
                if (listeners.containsKey(download))
                    listeners.get(download).onDownloadEstablished(download);
                if (!stamps[1]){
                    listener.onDownloadEstablished(download);
                    stamps[1] = true;
                }
            }
            
            @Override
            public void onDownloadCompleted(Download _download) {
                if (listeners.containsKey(_download))
                    listeners.get(_download).onDownloadCompleted(_download);
                listener.onDownloadCompleted(_download);
                compteur[2] = compteur[2]-1;
                
                // When the last download ends, a closing 100 is sent if the average never reached
                // it, the original listeners are restored, and the group gets Finished with this
                // last download.
                if (compteur[2] == 0){
                    if (100!=compteur[1])
                        listener.onDownloadProgress(_download, 100);
                    clearListeners(download, listeners);
                    listener.onDownloadFinished(_download);
                }
            }
            
            @Override
            public void onDownloadError(Download _download, Exception exception) {
                if (listeners.containsKey(_download))
                    listeners.get(_download).onDownloadError(_download, exception);
                listener.onDownloadError(_download, exception);
                progress.put(_download, 100);
                compteur[2] = compteur[2]-1;
                
                if (compteur[2] == 0){
                    if (100!=compteur[1])
                        listener.onDownloadProgress(_download, 100);
                    clearListeners(download, listeners);
                    listener.onDownloadFinished(_download);
                }
            }
            
            @Override
            public void onDownloadInterrupted(Download _download) {
                if (listeners.containsKey(_download))
                    listeners.get(_download).onDownloadInterrupted(_download);
                listener.onDownloadInterrupted(_download);
                progress.put(_download, 100);
                compteur[2] = compteur[2]-1;
                
                if (compteur[2] == 0){
                    if (100!=compteur[1])
                        listener.onDownloadProgress(_download, 100);
                    clearListeners(download, listeners);
                    listener.onDownloadFinished(_download);
                }
            }
            
            @Override
            public void onDownloadProgress(Download download, int _progress) {
                if (listeners.containsKey(download))
                    listeners.get(download).onDownloadProgress(download, _progress);
                progress.put(download, _progress);
                int cmt = 0;
                for (Integer i : progress.values())
                    cmt += i;
                
                // Average over every download in the group: 100, 50 and 0 give 50. A value is
                // reported only when it changes.
                compteur[0] = cmt/progress.size();
                if (compteur[0]!=compteur[1]){
                    compteur[1] = compteur[0];
                    listener.onDownloadProgress(download, compteur[0]);
                }
            }
            
            @Override
            public void onDownloadFinished(Download download) {
            }
        };

        // Original listeners are saved before being replaced, and every download starts at 0 so
        // the average counts it from the beginning.
        for (Download d : download){
            if (d.downloadListener!=null)
                listeners.put(d, d.downloadListener);
            d.setDownloadListener(Locallistener);
            progress.put(d, 0);
        }
        
        synchronized (downloads) {
            downloads.addAll(download);
        }
        
        int length = nb_thread;
        if (download.size()<nb_thread)
            length = download.size();
        for (int i=0; i<length; i++)
            launchTask();
    }
    
    @SuppressWarnings("rawtypes")
    private static void clearListeners(List<Download> download, Hashtable<Download, DownloadListener> listeners){
        for (Download d : download){
            if (listeners.containsKey(d))
                d.downloadListener = listeners.get(d);
        }
        listeners.clear();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static boolean moveUp(Download download){
        if (download == null)
            return false;
        
        synchronized (downloads) {
            if (downloads.remove(download)){
                download.priority = getMaxPriority()+1;
                return downloads.offer(download);
            }
        }
        return false;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static boolean moveDown(Download download){
        if (download == null)
            return false;
        
        synchronized (downloads) {
            if (downloads.remove(download)){
                // A min_priority of Integer.MIN_VALUE wraps to Integer.MAX_VALUE here.
                download.priority = getMinPriority()-1;
                min_priority = Math.min(min_priority, download.priority);
                return downloads.offer(download);
            }
        }
        return false;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static boolean moveTop(Download download){
        if (download == null)
            return false;
        
        synchronized (downloads) {
            if (downloads.remove(download)){
                download.priority = Integer.MAX_VALUE;
                return downloads.offer(download);
            }
        }
        return false;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static boolean moveBottom(Download download){
        if (download == null)
            return false;

        synchronized (downloads) {
            if (downloads.remove(download)){
                download.priority = Integer.MIN_VALUE;
                min_priority = Math.min(min_priority, download.priority);
                return downloads.offer(download);
            }
        }
        return false;
    }
    
    /**
     * A queued download is only removed, with no flag set and no listener call. A running one is
     * flagged and stops at its next checkInterruption. Returns true in both cases.
     */
    public static boolean interrupt(@SuppressWarnings("rawtypes") Download download){
        synchronized (downloads) {
            if (downloads.remove(download))
                return true;
        }
        download.interrupt();
        return true;
    }
    
    /**
     * Clears the queue and interrupts the pool workers, leaving executeNow threads untouched, and
     * always returns false. The pool is left shut down, so the next launch builds a new pool and
     * reports a resume.
     */
    public static boolean interruptAll(){
        synchronized (downloads) {
            downloads.clear();
        }
        if (threadPool != null)
            threadPool.shutdownNow();
        return false;
    }
    
    /**
     * Reads the priority of the queue head, and returns 0 when the queue is empty.
     */
    public static int getMaxPriority(){
        if (downloads != null && downloads.size()>0){
            synchronized (downloads) {
                return downloads.peek().priority;
            }
        }
        return 0;
    }
    
    public static int getMinPriority(){
        // The lowest priority ever recorded, which may be lower than any priority now in the
        // queue.
        return min_priority;
    }
    
    public static void setNbThread(int nbThread){
        // Applies to the next pool created, the next addAll and the next buffer; a running pool
        // keeps its size.
        nb_thread = nbThread;
    }
    
    public static void setUserAgent(String useragent){
        // Default header for downloads that set no user agent of their own.
        user_agent = useragent;
    }
    
    public static void setHttpAccept(String httpaccept){
        // Default Accept header for downloads that set none of their own.
        http_accept = httpaccept;
    }
    
    public static void setDownloadServiceListener(DownloadServiceListener _downloadServiceListener){
        // Stored statically and called from whichever thread launches or drains the pool.
        downloadServiceListener = _downloadServiceListener;
    }

    /**
     * Mutable holder so the thread that pauses and the paused thread share one latch slot: null
     * means run freely, and a latch means wait at the next check.
     */
    public static class LatchContainer{
        public CountDownLatch loquet;
    }
}
