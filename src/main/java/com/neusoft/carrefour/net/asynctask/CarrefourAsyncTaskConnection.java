/*
 * Sends one request descriptor to the server over HTTPS and streams the reply into a temporary
 * local file, storing that file's path back on the descriptor for later parsing. sendRequest
 * installs a default TLS socket factory, then form-encodes and gzips the descriptor's name/value
 * pairs and posts them with device, client and shop headers. It then copies the reply, unzipped if
 * needed, to disk. The result is set to 2 at the start and to 1 only after the whole body is
 * written, and anything still open after a failure is closed before returning.
 */
package com.neusoft.carrefour.net.asynctask;

import android.os.Build;
import android.util.Log;

import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.FileUtil;
import com.neusoft.carrefour.util.GZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;

/**
 * CarrefourAsyncTask的连接类
 * 负责连接服务器并接收数据保存到本地文件中
 * 
 */
public class CarrefourAsyncTaskConnection
{
	private static final boolean LOG = false;
	private static final String  TAG = "CarrefourAsyncTaskConnection";
	
	/**
	 * Connect timeout in milliseconds; the read timeout is this value multiplied by the
	 * descriptor's factor.
	 */
	private static final int TIME_OUT    = 20000;
	
    public CarrefourAsyncTaskConnection()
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

	private ICarrefourAsyncTaskConnectionListener m_oConnectionListener = null;
	
	/**
	 * Callbacks a connection can report to; CarrefourAsyncTask implements them and forwards
	 * progress and completion through publishProgress.
	 */
	public interface ICarrefourAsyncTaskConnectionListener
	{
	    int onConnect();
	    int onDisonnect();
	    int onProgress(CarrefourAsyncTaskData oData);
		int onFail(CarrefourAsyncTaskData oData);
	    int onDone(CarrefourAsyncTaskData oData);
	}
	public final ICarrefourAsyncTaskConnectionListener getConnectionListener()
    {
		return m_oConnectionListener;
    }

    public final void setConnectionListener(ICarrefourAsyncTaskConnectionListener oConnectionListener)
    {
    	m_oConnectionListener = oConnectionListener;
    }
	
	//连接Carrefour App Server
	public int sendRequest(CarrefourAsyncTaskData oData)
	{
		if (oData.DEBUG)
    	{
    		Log.d(TAG, "sendRequest Enter|oData=" + oData);
    	}
		
		HttpsURLConnectionSet();

   		oData.setResult(2);
   		
   		// Tags the request with the device MAC and the current time, so the debug log lines and
   		// the debug_id header can be matched.
   		String debug_id = DeviceInfo.getMacAddress() + "_" + System.currentTimeMillis();
   		byte[] entitydata = null;
   		
		//拼写参数(字节化并压缩)
		List<NameValuePair> oParams = oData.getNameValues();
    	if (oParams != null)
		{
	    	// Builds name=value pairs joined by "&", e.g. a=1 and b="x y" give "a=1&b=x+y". Values
	    	// are URL-encoded in the platform default charset while names are left as is, and the
	    	// text is then gzipped as the request body.
	    	String s = "";
	    	NameValuePair oNameValuePair = null;
    		try
			{
				for (int i = 0; i < oParams.size(); i++)
				{
					if (i != 0)
					{
						s += "&";
					}
					
					oNameValuePair = oParams.get(i);
					s += oNameValuePair.getName() + "=" + URLEncoder.encode(oNameValuePair.getValue());
				}
    			
    			entitydata = GZipUtils.compress(s.getBytes());
    		}
    		catch (Exception e)
			{
				e.printStackTrace();
				
				if (oData.DEBUG)
            	{
        			Log.w(TAG, "sendRequest Leave|params " + oNameValuePair + "is null");
            	}
        		
				// An encoding or compression failure returns the current result, 2, without
				// contacting the server.
				return oData.getResult();
			}
    		
			if (oData.DEBUG)
        	{
				// The debug log rebuilds the query without URL encoding, so it shows the raw
				// values.
				s = "";
				for (int i = 0; i < oParams.size(); i++)
				{
					if (i != 0)
					{
						s += "&";			
					}
							
					s += oParams.get(i).getName() + "=" + oParams.get(i).getValue();
				}
				
        		Log.w(TAG, "sendRequest Debug|Debug_Id=" + debug_id + ",requestId=" + oData.getIndex() + ",addr=" + oData.getUrl() + "?" + s);	
            }
		}

		HttpsURLConnection oURLConnection   = null;
    	OutputStream oOutputStream = null;
    	InputStream  oInputStream  = null;
		
		try
		{
	    	//联网请求
	    	String addr = oData.getUrl();
	    	// The cast requires an https address; any other scheme throws, is caught below and
	    	// leaves the result at 2.
	    	oURLConnection = (HttpsURLConnection)new URL(addr).openConnection();
            
		    oURLConnection.setRequestProperty("debug_id", debug_id);    
		    
		    oURLConnection.setRequestProperty("client_os", "android");    
		    oURLConnection.setRequestProperty("os_version", Build.VERSION.RELEASE);    
		    oURLConnection.setRequestProperty("phone_model", Build.MODEL);    
		    oURLConnection.setRequestProperty("mac", DeviceInfo.getMacAddress());    
		    oURLConnection.setRequestProperty("clientversion", AppData.getClientVersion());
		    oURLConnection.setRequestProperty("appchannel", AppData.getAppChannel());
		    oURLConnection.setRequestProperty("os_language", Locale.getDefault().getLanguage());
			try {
				// The current shop id header falls back to "10" when there is no user, when the
				// user's shop id is null or empty, or when reading it throws.
				if (UserData.getUserInfo() != null) {
					if (UserData.getUserInfo().shop_id != null
							&& !UserData.getUserInfo().shop_id.equals("")) {
						oURLConnection.setRequestProperty("curShopId", UserData.getUserInfo().shop_id);	
					}else{
						oURLConnection.setRequestProperty("curShopId", "10");					
					}
				}else {
					oURLConnection.setRequestProperty("curShopId", "10");
				}
			} catch (Exception e) {
				e.printStackTrace();
				oURLConnection.setRequestProperty("curShopId", "10");
			}

			oURLConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
	        oURLConnection.setRequestProperty("Accept-Encoding", "gzip");
	        oURLConnection.setRequestProperty("Content-Encoding", "gzip");
		    
		    if (entitydata != null)
	        {
		    	oURLConnection.setRequestProperty("Content-Length", String.valueOf(entitydata.length));
	        }
		    
		    oURLConnection.setRequestMethod("POST");     
		    oURLConnection.setDoOutput(true);    
		    oURLConnection.setDoInput(true);
		    
		    oURLConnection.setConnectTimeout(TIME_OUT);
		    // For example, a factor of 3 gives a 60000 ms read timeout, and a factor of 0 means no
		    // read timeout.
		    oURLConnection.setReadTimeout(TIME_OUT * oData.getReadTimeout());

		    oURLConnection.addRequestProperty("SSO_USERID_ESBREWRITE", "ESBRWCONTENTVALUE_USERID");
		    
		    oURLConnection.connect();
			
		    oOutputStream = oURLConnection.getOutputStream();
		    
            if (entitydata != null)
            {
            	oOutputStream.write(entitydata);
            }
            
            // The request body is fully sent and its stream closed before the response is read;
            // nulling the stream keeps the cleanup below from closing it twice.
            oOutputStream.flush();
            oOutputStream.close();
            oOutputStream = null;
            
		    //写入本地临时文件
		    String cacheFileName = oData.getSavedFile();
		    // The temporary name adds the request index and start time to the saved file name,
		    // e.g. saved file "list" with index 5 becomes "list.tmp.5.<millis>" in the cache
		    // directory, which keeps requests with different indexes or start times apart.
		    String tmpCacheFileName = AddressUtil.getCacheDocDirectoryPath() + "/" + cacheFileName+ ".tmp."+ oData.getIndex() + "." + System.currentTimeMillis(); 
		    File file = new File(tmpCacheFileName);
		    if (file.exists()==true)
		    {
		    	file.delete();
		    }
		    
		    file.createNewFile();
		    
		    // The path is recorded before the body is read, so after a failed download it points
		    // at an empty or partial file while the result stays 2.
		    oData.setCachedFile(tmpCacheFileName);
		    
		    //有些需要使用GZip解压
		    if(oURLConnection.getContentEncoding() != null && oURLConnection.getContentEncoding().contains("gzip"))
            {
		    	oInputStream = new GZIPInputStream(oURLConnection.getInputStream());
            	
            }
		    else
            {
            	oInputStream = oURLConnection.getInputStream();
            }
            oOutputStream = new FileOutputStream(file, false);
            
            byte b[] = new byte[8192];
            int j = 0;
            // Copies in 8 KB chunks until read returns -1; a zero-length read writes nothing and
            // the loop continues.
            do
            {
                j = oInputStream.read(b);
                if(j > 0)
                {
                	oOutputStream.write(b, 0, j);
                }
            }while(j >= 0);
            
            // 关闭输出流
            oOutputStream.close();
            oOutputStream = null;
            // 关闭输入流
            oInputStream.close();
            oInputStream = null;
          
            //关闭连接
            oURLConnection.disconnect();
            // Each resource is nulled once released, so the cleanup section only touches what an
            // exception left open.
            oURLConnection = null;
            
            //最后置成功 
            oData.setResult(1);

       		if (oData.DEBUG)
            {
        		Log.d(TAG, "sendRequest Debug|Debug_Id=" + debug_id + ",requestId=" + oData.getIndex() +  ",file=" + FileUtil.readFile(oData.getCachedFile()));
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (oData.DEBUG)
        {
    		Log.d(TAG, "sendRequest Debug|free");
        }
		
		// Cleanup runs after both success and a caught failure; close or disconnect errors are
		// only printed.
		if (oOutputStream != null)
		{
			try
			{
				oOutputStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if (oInputStream != null)
		{
			try
			{
				oInputStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if (oURLConnection != null)
		{
			try
			{
				oURLConnection.disconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	
   		if (oData.DEBUG)
        {
			Log.d(TAG, "sendRequest Leave|iRet=" + oData.getResult());
        }
		
        return oData.getResult();          
		
	}
	
    /**
     * Creates a TLS context with null key and trust managers, so the platform defaults are used,
     * and installs its socket factory as the process-wide default for HttpsURLConnections opened
     * later. If the context cannot be created, the existing default stays in place.
     */
    private static void HttpsURLConnectionSet()
    {
        SSLContext sslContext = null;
        try     
        {
        	sslContext = SSLContext.getInstance("TLS"); 
        	//使用系统默认的证书校验
            sslContext.init(null, null, new SecureRandom());
        }
        catch (GeneralSecurityException gse)
        {  
        	gse.printStackTrace();
        }
    	
    	if (sslContext != null)
    	{
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory()); 
    	}
    }
}
