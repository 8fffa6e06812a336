/*
 * Runs one request descriptor through a fixed pipeline on the AsyncTask background thread. It
 * builds the request, then either reuses an existing saved response or sends the request over the
 * network, then always parses the response, and hands the same descriptor to onPostExecute. The
 * descriptor's result code tracks progress: 3 before building, 4 when a saved file is reused, 2
 * while sending, then whatever the connection returns. As the connection listener, the task
 * republishes progress and completion events through publishProgress so the UI thread receives
 * them.
 */
package com.neusoft.carrefour.net.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.neusoft.carrefour.data.DeviceInfo;

/**
 * Carrefour项目AysncTask封装
 * onPreExcute--> doInBackground ->onPostExecute三个步骤中的doInBackground步骤做Data的处理
 * 
 */
public class CarrefourAsyncTask
        extends AsyncTask<CarrefourAsyncTaskData, CarrefourAsyncTaskData, CarrefourAsyncTaskData>
        implements CarrefourAsyncTaskConnection.ICarrefourAsyncTaskConnectionListener
{
    private static final boolean LOG = false;
    private static final String  TAG = "CarrefourAsyncTask";
    
    public CarrefourAsyncTask()
    {
    	if (TAG != null)
    	{
    		Log.e(TAG, "create|this=" + this);
    	}

    }
    
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();

		if (TAG != null)
    	{
			Log.e(TAG, "finalize|this=" + this);
    	}
	}

    @Override
    protected CarrefourAsyncTaskData doInBackground(CarrefourAsyncTaskData ... params)
    {
    	CarrefourAsyncTaskData oCATD = null;
        
    	
    	// Only the first parameter is used; with no parameters or a null first one, null is
    	// returned without any work.
    	if (params.length > 0)
    	{
    		oCATD = params[0];
    	}
    	
    	if (oCATD == null)
    	{
            return oCATD;
    	}
    	
    	if (oCATD.DEBUG)
    	{
    		Log.d(TAG, "doInBackground Debug|oCATD=" + oCATD);
    	}
    	
    	oCATD.setResult(3);
    	
        //建立请求(拼写数据)
        int iResult = oCATD.buildRequest();
        if (oCATD.DEBUG)
    	{
    		Log.d(TAG, "doInBackground Debug|buildRequest,iResult=" + iResult);
    	}
  
        //报文是否已经缓存
        if (oCATD.isForceUpdate() == false && oCATD.isSavedFileExist())
        {
        	if (oCATD.DEBUG)
        	{
        		Log.d(TAG, "doInBackground Debug|saved cache file exist");
        	}
        	
        	oCATD.setResult(4);
        }
        else
        {
	        //开始联网请求
        	CarrefourAsyncTaskConnection oConnect = new CarrefourAsyncTaskConnection();
	        // The request is sent only if buildRequest returned 0; otherwise the result stays at 3
	        // and parsing still runs.
	        if (oConnect != null && iResult == 0)
	        {
	        	//是否取消
	        	if (oCATD.isDetailable())
	        	{
	        		if (oCATD.DEBUG)
	            	{
	            		Log.d(TAG, "doInBackground Debug|setConnectionListener");
	            	}
	        		// The listener is attached only for detailable requests and is removed again
	        		// after sending, so the connection keeps no reference to this task.
	        		oConnect.setConnectionListener(this);
	        	}
	        	
	        	if(DeviceInfo.isNetworkAaviable())  //检查网络可用性
	        	{
	        		oCATD.setResult(2);
		            //发送请求
		            iResult = oConnect.sendRequest(oCATD);
	        	}
	        	else{
	        		// With no network the result is set to 3 without contacting the server.
	        		iResult = 3;
	        	}
	            
	            if (oCATD.DEBUG)
            	{
            		Log.d(TAG, "doInBackground Debug|iResult=" + iResult);
            	}
	        	
	            oCATD.setResult(iResult);
	            
	        	//是否取消
	        	if (oCATD.isDetailable())
	        	{
	        		oConnect.setConnectionListener(null);
	        	}
	        }
        }
        
        if (oCATD.DEBUG)
    	{
    		Log.d(TAG, "doInBackground Debug|parseResponse");
    	}
        
        //处理请求
        oCATD.parseResponse();        

        return oCATD;
    }
    
    
    //这里是AysncTask处理的列表式progress
    @Override
    public int onConnect()
    {
    	return 0;
    }
    
    @Override
    public int onDisonnect()
    {
    	return 0;
    }
    
    @Override
    public int onProgress(CarrefourAsyncTaskData oData)
    {
        publishProgress(oData);
        
        return 0;
    }
    
    @Override
    public int onFail(CarrefourAsyncTaskData oData)
    {
    	return 0;
    }
    
    @Override
    public int onDone(CarrefourAsyncTaskData oData)
    {
    	publishProgress(oData);
        
        return 0;
    }
}
