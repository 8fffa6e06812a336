/*
 * Downloads images into files, limiting how many requests run at once by comparing m_iActiveSum
 * with C_ACTIVE_SUM_MAX. execute either reports a file that already has content or queues a {data,
 * listener} pair in a static list. executeLoop drains that list, skipping items whose file has
 * appeared, creating an empty target file, and starting an AsyncHttpClient GET with a handler from
 * createHandler. The handler re-encodes the bytes as PNG into the file and calls the listener. Its
 * onFinish starts the next queued item and releases the slot, and failures delete the file and
 * requeue while retries remain.
 */
package com.neusoft.carrefour.net.imagetask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CarrefourImageTask {
	private static final boolean LOG = false;
	private static final String TAG = "CarrefourImageTask";
	/**
	 * A new download is started from execute only while m_iActiveSum is below this.
	 */
	private static final int C_ACTIVE_SUM_MAX = 3;

	/**
	 * imagetask call object interface
	 */
	public interface ICarrefourImageTaskListener {
		public void OnImageDownloadStatusChanged(CarrefourImageTaskData oData);
	}

	/**
	 * Counts requests started in executeLoop whose onFinish has not yet run; incremented just
	 * before each GET, decremented in onFinish.
	 */
	private static int m_iActiveSum = 0;
	/**
	 * Each entry is a two-element array {CarrefourImageTaskData, listener}, shared by every caller
	 * and touched only through addOrRemove.
	 */
	private static ArrayList<Object[]> m_oQueue = new ArrayList<Object[]>();

	/**
	 * A non-empty file already on disk is reported at once through the handler without a download;
	 * otherwise the item goes to the tail of the queue. Returns false only for null oData or a null
	 * handler.
	 */
	public static boolean execute(CarrefourImageTaskData oData, ICarrefourImageTaskListener oListener) {
		boolean bRet = false;
		ImageHttpResponseHandler oHandler = null;

		if(null != oData) {
			if(oData.isExist()) {
				oHandler = createHandler(oData, oListener);
				if(null != oHandler) {
					if(oData.DEBUG) {
						Log.d(TAG, ("execute Debug|index="+oData.getIndex()+",sendSuccessMessage"));
					}
					// The result is set before the message so the listener sees isResultOk true;
					// the message carries no bytes, so onSuccess only calls back.
					oData.setResult(true);
					oHandler.sendSuccessMessage();
					bRet = true;
				} else
					Log.e(TAG, ("execute Debug|index="+oData.getIndex()+",oHandler null"));
			} else {
				if(oData.DEBUG) {
					Log.d(TAG, ("execute Debug|index="+oData.getIndex()+",add"));
				}	
				addOrRemove(false, new Object[] {oData, oListener});
				bRet = true;
			}

		}

		// Even a call that only reported an existing file pumps the queue while a slot is free.
		if(C_ACTIVE_SUM_MAX > m_iActiveSum)
			executeLoop();

		return bRet;

	}

	// A non-null oObj is queued (at the head if bHead); a null oObj takes the head of the queue.
	private synchronized static Object[] addOrRemove(boolean bHead, Object[] oObj) {
		Object[] oRet = (Object[]) null;

		if(null != oObj) {
			if(bHead) m_oQueue.add(0, oObj);
			else m_oQueue.add(oObj);
		} else {
			if(m_oQueue.size() > 0)
				oRet = m_oQueue.remove(0);
		}

		return oRet;
	}
	private static void executeLoop() {
		Object[] oObject = null;
		CarrefourImageTaskData oData = null;
		ICarrefourImageTaskListener oListener = null;
		ImageHttpResponseHandler oHandler = null;
		AsyncHttpClient oClient = null;
		// Pops items until one needs a download; items whose file already has content are reported
		// and skipped, so one call can work through several.
		for (;;) {
			oObject = addOrRemove(false, null);

			if(null == oObject) return;

			oData = null;
			oListener = null;

			if(2 == oObject.length) {
				oData = (CarrefourImageTaskData) oObject[0];
				oListener = (ICarrefourImageTaskListener) oObject[1];
			}

			if(null == oData) {
				Log.e(TAG, ("executeLoop Error|index="+oData.getIndex()+",oData null"));
				continue;
			}

			oHandler = createHandler(oData, oListener);
			if(null == oHandler) {
				Log.e(TAG, ("executeLoop Error|index="+oData.getIndex()+",oHandler null"));
				return;
			}

			if(oData.isExist()) {
				if(oData.DEBUG) {
					Log.d(TAG, ("executeLoop Debug|index="+oData.getIndex()+",sendSuccessMessage"));
				}
				oData.setResult(true);
				oHandler.sendSuccessMessage();
			} else {
				// The empty file makes the parent directories exist, yet isExist still treats it
				// as absent because its length is 0. If creation fails, the listener is called
				// with the result left unchanged and the next item is tried.
				if(!oData.createNewFile()) {
					Log.e(TAG, ("executeLoop Error|index="+oData.getIndex()+",createNewFile fail"));
					oHandler.sendSuccessMessage();
					continue;
				}
				// Leaving the loop here keeps oData and oHandler pointing at the item to download.
				break;
			}
		}

		if(oData.DEBUG) {
			Log.d(TAG, ("executeLoop Debug|index="+oData.getIndex()+",get image"));
		}

		// Counted before the request starts so a following execute sees the slot as taken.
		m_iActiveSum++;
		oClient = new AsyncHttpClient();
		oClient.get(oData.getUrl(), oHandler);

	}

	private static ImageHttpResponseHandler createHandler(final CarrefourImageTaskData oData, final ICarrefourImageTaskListener oListener) {
		ImageHttpResponseHandler oRet = null;

		if(null != oData) {
			// Each handler closes over its own oData and oListener, so a retry requeues the same
			// data object.
			oRet = new ImageHttpResponseHandler() {

				private void callback(CarrefourImageTaskData oCarrefourImageTaskData) {
					// Listener exceptions are caught so the handler's own logging and cleanup
					// still run.
					if(null != oListener) {
						try {
							
							oListener.OnImageDownloadStatusChanged(oCarrefourImageTaskData);
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				@Override
				public void onSuccess(byte[] fileData) {

					if(null != fileData && (0 != fileData.length)) {
						if(oData.DEBUG) {
							Log.d(TAG, ("onSuccess Enter|index="+oData.getIndex())+",sFile="+oData.getFile().getAbsolutePath());
						}
						BufferedOutputStream bos = null;
						Bitmap bitmap = null;
						try {
							bos = new BufferedOutputStream(new FileOutputStream(oData.getFile()));
							// The bytes are decoded and written again as PNG rather than saved
							// raw; Android ignores the quality value 80 for PNG.
							bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
							bitmap.compress(Bitmap.CompressFormat.PNG,
									80, bos);
							bos.flush();
							bos.close();
							bos = null;

							bitmap.recycle();
							bitmap = null;
							oData.setResult(true);
						} catch(Exception e) {
							e.printStackTrace();
							oData.getFile().delete();
						}
						if(null != bos)
							try {
								bos.close();
							} catch(Exception e) {
								e.printStackTrace();
							}

						if(null != bitmap && !bitmap.isRecycled())
							try {
								bitmap.recycle();
							} catch(Exception e) {
								e.printStackTrace();
							}

						callback(oData);
						if(oData.DEBUG) {
							Log.d(TAG, ("onSuccess Leave|index="+oData.getIndex()));
						}
					} else
						callback(oData);
				}

				@Override
				public void onStart() {
					super.onStart();
					if(oData.DEBUG) {
						Log.d(TAG, ("onStart Debug|index="+oData.getIndex()));
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					if(oData.DEBUG) {
						Log.d(TAG, ("onFinish Debug|index="+oData.getIndex())+",m_iActiveSum="+m_iActiveSum);
					}

					// executeLoop does not check the limit here, so each finished request starts
					// at most one queued item before its own slot is released.
					executeLoop();
					m_iActiveSum -= 1;
				}

				@Override
				public void onFailure(Throwable thr, String sResponse) {
					super.onFailure(thr, sResponse);
					String sUrl = null;
					if(null != oData.getFile() && oData.getFile().exists())
						oData.getFile().delete();
					sUrl = oData.getUrl();
					// With the default try count of 0 the first failure goes straight to the
					// listener; a requeued item waits for a later executeLoop run.
					if(oData.decTryTimes()) {
						Log.e(TAG, ("onFailure|index="+oData.getIndex())+",add self,sUrl="+sUrl+",Throwable="+thr);
						addOrRemove(false, new Object[] {oData, oListener});
					} else {
						Log.e(TAG, ("onFailure|index="+oData.getIndex())+",callback,sUrl="+sUrl+",Throwable="+thr);
						callback(oData);
					}

				}

			};
		}

		return oRet;
	}

	/**
	 * Accepts only image/png and image/jpeg responses.
	 */
	private static class ImageHttpResponseHandler extends BinaryHttpResponseHandler {

		private static final boolean ILOG = false;
		private static final String ITAG = "ImageHttpResponseHandler";

		private static final String[] CONTENT_TYPES = new String[] { "image/png", "image/jpeg" };

		public ImageHttpResponseHandler() {
			super(CONTENT_TYPES);
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}

		// The binary handler reports failures in this form; the task handles them in
		// onFailure(Throwable, String).
		@Override
		public void onFailure(Throwable thr, byte[] binaryData) {
			onFailure(thr, (String) null);
		}

		// Connection failures arrive with a String body, which the binary handler's message
		// handling can't read; they go on in the binary form.
		@Override
		protected void sendFailureMessage(Throwable thr, String sResponse) {
			super.sendFailureMessage(thr, (byte[]) null);
		}

		/**
		 * Reports success with status -1 and no body, which routes to onSuccess's empty-data
		 * branch.
		 */
		public void sendSuccessMessage() {
			super.sendSuccessMessage(-1, (byte[]) null);
		}
	}
}
