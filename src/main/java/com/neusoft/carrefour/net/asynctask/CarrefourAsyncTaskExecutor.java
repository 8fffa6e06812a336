/*
 * Starts CarrefourAsyncTask instances on a thread pool chosen by task type. On SDK levels above
 * 10, tasks whose class simple name is BitmapWorkerTask run on a private image pool built in the
 * static block, and others on AsyncTask.THREAD_POOL_EXECUTOR; older levels use plain execute.
 * Start failures are printed, a collection is requested, and the task is returned either way.
 */
package com.neusoft.carrefour.net.asynctask;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CarrefourAsyncTaskExecutor
{
	private static BlockingQueue<Runnable> sWorkQueue;
	private static ThreadFactory sThreadFactory;
    private static ThreadPoolExecutor sImageExcutor;//专门用于执行下载图片的任务
    
    static
    {
    	int sdk_version=android.os.Build.VERSION.SDK_INT;
    	
    	if(sdk_version > 10)
    	{
    		// With this ThreadPoolExecutor, up to 5 threads run first, further tasks queue up to
    		// 10, and only a full queue grows the pool toward 128; a full queue with 128 threads
    		// rejects the task.
    		sWorkQueue = new LinkedBlockingQueue<Runnable>(10);
    		sThreadFactory =  new ThreadFactory() 
    		{
    	        private final AtomicInteger mCount = new AtomicInteger(1);

    	        public Thread newThread(Runnable r) 
    	        {
    	            return new Thread(r, "Image AsyncTask #" + mCount.getAndIncrement());
    	        }
    	    };
    	    // Idle threads above the 5 core threads end after 10 seconds; core threads stay
    	    // because core timeout is off.
    	    sImageExcutor = new ThreadPoolExecutor(5, 128, 10, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);
    	    sImageExcutor.allowCoreThreadTimeOut(false);
    	}
    }
  
    @TargetApi(11)
    public CarrefourAsyncTask execute(CarrefourAsyncTask task,CarrefourAsyncTaskData... params)
    {
    	int sdk_version = android.os.Build.VERSION.SDK_INT;
    	
    	if(sdk_version>10)
    	{
    		try 
    		{
    			// 在图片下载时，会有大量连续不断的下载请求，此时需要将这些任务的线程工作放到自定义的线程池中来执行
    			if (task.getClass().getSimpleName().equals("BitmapWorkerTask")) {
    				// executeOnExecutor returns the task itself; if it throws, task keeps the
    				// unstarted instance passed in.
    				task = (CarrefourAsyncTask) task.executeOnExecutor(sImageExcutor, params);
				} else {
					task = (CarrefourAsyncTask) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				}
			} catch (RejectedExecutionException ree) {
				ree.printStackTrace();
				System.gc();
			} catch (OutOfMemoryError ooe) {
				ooe.printStackTrace();
				System.gc();
			}
    	}
    	else
    	{
    		try 
    		{
    			task = (CarrefourAsyncTask) task.execute(params);
			} 
    		catch (RejectedExecutionException ree) 
    		{
				ree.printStackTrace();
				System.gc();
			} 
    		catch (OutOfMemoryError ooe) 
    		{
				ooe.printStackTrace();
				System.gc();
			}
    	}
    	
    	return task;
    }
    
}
