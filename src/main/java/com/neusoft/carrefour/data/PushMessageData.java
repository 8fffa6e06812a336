/*
 * Stores push messages as one serialized list in a file under the push directory, and acts on
 * them. getMessage and saveMessage read and overwrite that whole file. readMessage loads the file,
 * marks one message read, writes it back and reports the read time to the server through an
 * asynchronous task. handlePushMessage turns a message type into an activity launch, then marks
 * the message read and broadcasts "ReadMessage". The shopping-list helpers split a payload of list
 * id, target name and modify time, match it against local shopping lists, and drop messages older
 * than the local copy.
 */
package com.neusoft.carrefour.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.ShoppingListEntity;
import com.neusoft.carrefour.logic.SetPushMessageReadedLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.ui.ADVDetailActivity;
import com.neusoft.carrefour.ui.DMProductListActivity;
import com.neusoft.carrefour.ui.ProductDetailActivity;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.push.PushMessageEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/*****************************************************************************
 * プログラム詳細
 * 1. 目的: Manage push message.
 *****************************************************************************
 */

public class PushMessageData {
    
    private static final String TAG = "PushNotificationView";
    private static final boolean LOG = false;
    
    /**
     * These type codes are compared with PushMessageEntity.messageType; handlePushMessage opens a
     * screen only for types 2 through 6.
     */
    public static final String PUSH_PRODUCT_LIST = "2";
    public static final String PUSH_PRODUCT_INFO = "3";
    public static final String PUSH_ADV_INFO = "4";
    public static final String PUSH_URL = "5";
    public static final String PUSH_AREA_PRODUCT_ID = "6";
    
    /**
     * Shopping-list types: parseSyncMessageEntity changes a list for types 8 through 11, while
     * handlePushMessage takes no action for 7 or 8.
     */
    public static final String PUSH_SHOPPING_SHARE = "7";
    public static final String PUSH_SHOPPING_SYNC = "8";
    public static final String PUSH_SHOPPING_SYNC_CANCEL = "9";
    public static final String PUSH_SHOPPING_SYNC_LOCK = "10";
    public static final String PUSH_SHOPPING_SYNC_DELETE = "11";

    /**
     * Never null, because the setter maps both null and an empty argument to the empty string.
     */
    private static String mTimeStamp_messageCenter = "";
 
    public static void setMessageCenterTimeStamp(String aTimeStamp) {
        if((null == aTimeStamp) || (0 == aTimeStamp.length())){
            mTimeStamp_messageCenter = "";
        }else{
            mTimeStamp_messageCenter = aTimeStamp;
        }
    }
    
    public static String getMessageCenterTimeStamp() {
        return mTimeStamp_messageCenter;
    }
    
    /**
     * Counts the entries whose isNew flag is set; the list must not be null.
     */
    public static int getNewMessageNum(ArrayList<PushMessageEntity> mPushMessageList){
        int messageNum = 0;
        Iterator<PushMessageEntity> it = mPushMessageList.iterator();
        while (it.hasNext()) {
            PushMessageEntity entity = it.next();
            if(entity.isNew)
                messageNum++;
        }
        
        return messageNum;
    }
    
    /**
     * 获取推送消息内容
     * 
     * @return 推送消息列表
     */
    public static ArrayList<PushMessageEntity> getMessage(boolean upMenuStatus) {
        // This empty list is returned as is when the file is absent or reading fails, so those
        // cases give an empty list rather than an exception.
        ArrayList<PushMessageEntity> messageList = new ArrayList<PushMessageEntity>();

        String mPushFilePath = AddressUtil.getPushDirectoryPath() + "/push";
        File pushFile = new File(mPushFilePath);
        if (!pushFile.exists()) {
            return messageList;
        }

        FileInputStream freader = null;
        ObjectInputStream objectInputStream = null;

        try {
            freader = new FileInputStream(mPushFilePath);
            objectInputStream = new ObjectInputStream(freader);
            // This is an unchecked cast; a file holding an object of another type fails here, and
            // the exception is caught and logged.
            messageList = (ArrayList<PushMessageEntity>) objectInputStream
                    .readObject();

            // Nulling freader after a successful close keeps the cleanup below from closing it
            // twice; the object stream is still closed there.
            freader.close();
            freader = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on both success and failure, closing whichever streams are still open.
        if (objectInputStream != null) {
            try {
                objectInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (freader != null) {
            try {
                freader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return messageList;
    }
    /**
     * 保存推送消息的内容
     * 
     * @param list
     */
    public static void saveMessage(ArrayList<PushMessageEntity> list) {

        FileOutputStream outStream = null;
        ObjectOutputStream objectOutputStream = null;

        try {
            // Uses the same path as getMessage and replaces the whole file, so callers pass the
            // complete list, not only new entries.
            String mPushFilePath = AddressUtil.getPushDirectoryPath() + "/push";
            outStream = new FileOutputStream(mPushFilePath);
            objectOutputStream = new ObjectOutputStream(outStream);
            objectOutputStream.writeObject(list);
            // Each stream is nulled after closing, so the cleanup below only acts when writing
            // failed partway.
            objectOutputStream.close();
            objectOutputStream = null;

            outStream.close();
            outStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (objectOutputStream != null) {
            try {
                objectOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (outStream != null) {
            try {
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * 读取推送消息
     * 
     * @param localId
     *            需要读取的消息的本地ID
     * @return 推送消息列表
     */
    public static ArrayList<PushMessageEntity> readMessage(String localId) {

        // Works on a fresh copy read from the file, so a PushMessageEntity held by the caller is
        // not changed.
        ArrayList<PushMessageEntity> messageList = getMessage(false);

        Iterator<PushMessageEntity> it = messageList.iterator();
        boolean updateStatus = false;
        while (it.hasNext()) {
            PushMessageEntity entity = it.next();
            // Only the first entry with this local id is handled.
            if (entity.messageOfLocalId.equals(localId)) {
                // The server is told only on the first read; an entry that is already read is left
                // as it is and no request is sent.
                if (entity.isNew) {
                    entity.isNew = false;
                    markShoppingPushMessage(entity.msg_id);
                }

                updateStatus = true;
                break;
            }
        }

        // The file is rewritten whenever the id matched, even if the entry was already read; an
        // unknown id leaves the file untouched.
        if (updateStatus) {
            saveMessage(messageList);
        }

        return messageList;
    }

    /**
     * 标识推送消息
     * 
     * @param msgId
     *            需要标识的消息ID
     */
    public static void markShoppingPushMessage(String msgId) {
        SetPushMessageReadedLogic oSetPushMessageReadedLogic = new SetPushMessageReadedLogic();
        oSetPushMessageReadedLogic.setMsgId(msgId);

        // The read time comes from the device's local clock, in the pattern yyyy-MM-dd HH:mm:ss.
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String readTime = formatter.format(date);
        oSetPushMessageReadedLogic.setReadTime(readTime);

        // Runs off the caller's thread and gives the caller no result; on a "200" status, only the
        // response parse is run.
        CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
            @Override
            protected void onPostExecute(CarrefourAsyncTaskData result) {
                SetPushMessageReadedLogic getLogic = (SetPushMessageReadedLogic) result;

                if ("200".equals(getLogic.getResponseStatus())) {
                    getLogic.isResponseParseOk();
                }
            }
        };
        CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
        oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask,
                oSetPushMessageReadedLogic);   
    }
    
    public static void handlePushMessage(Context context,
            PushMessageEntity entity) {
        // A message with no type is ignored entirely and is not marked read.
        if (entity == null || entity.messageType == null
                || entity.messageType.equals("")) {
            return;
        }

        Intent intent = null;
        // Each type opens its own screen, passing entity.object as the id and a PushType extra
        // that differs per type.
        if (entity.messageType.equals(PUSH_PRODUCT_INFO)) {

            intent = new Intent(context, ProductDetailActivity.class);
            intent.putExtra("PushType", 41);
            intent.putExtra("PushAdvId", entity.object);
        } else if (entity.messageType.equals(PUSH_PRODUCT_LIST)) {
            intent = new Intent(context, DMProductListActivity.class);
            intent.putExtra("PushType", 42);
            intent.putExtra("PushAdvId", entity.object);
            // An empty message text falls back to the recommend_product string as the screen
            // title.
            if (entity.message != null && !entity.message.equals("")) {
                intent.putExtra("StartActivityTitle", entity.message);
            } else {
                intent.putExtra("StartActivityTitle", context.getResources()
                        .getString(R.string.recommend_product));
            }
        } else if (entity.messageType.equals(PUSH_ADV_INFO)) {
            intent = new Intent(context, ADVDetailActivity.class);
            intent.putExtra("PushType", 43);
            intent.putExtra("PushAdvId", entity.object);

        } else if (entity.messageType.equals(PUSH_URL)) {
            // entity.object is treated as a URI and handed to whatever app handles ACTION_VIEW for
            // it.
            Uri uri = Uri.parse(entity.object);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra("PushType", 45);
        } else if (entity.messageType.equals(PUSH_AREA_PRODUCT_ID)) {
            intent = new Intent(context, DMProductListActivity.class);
            intent.putExtra("PushType", 44);
            intent.putExtra("PushAdvId", entity.object);
            intent.putExtra("zone", true);
            if (entity.message != null && !entity.message.equals("")) {
                intent.putExtra("StartActivityTitle", entity.message);
            } else {
                intent.putExtra("StartActivityTitle", context.getResources()
                        .getString(R.string.recommend_product));
            }
        } else if (entity.messageType.equals(PUSH_SHOPPING_SHARE)) {
            // no activity is started for shopping list messages
        } else if (entity.messageType.equals(PUSH_SHOPPING_SYNC)) {
            // no activity is started for shopping list messages
        }

        // With no intent, as for types 7 through 11 or unknown types, nothing is launched, but the
        // read marking below still runs.
        if (intent != null) {
            // When the user is not logged in, a toast is shown and the method returns before
            // marking, so the message stays new.
            if (!UserData.isLogin()) {

                Toast.makeText(context,
                        context.getResources().getString(R.string.netwrok_error), Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra("StartActivityType", 24);
            intent.putExtra("PushMsgId", entity.msg_id);

            // A launch failure, such as no app able to open the URL, is logged, and the message is
            // still marked read.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (entity.isNew) {
            // mark readed
            if (entity.msg_id == null || entity.msg_id.equals("")) {
                // Without a server id, the message is neither marked read in the file nor
                // broadcast.
                return;
            }

            // Marks the stored copy by its local id; the entity argument itself keeps isNew set.
            readMessage(entity.messageOfLocalId);

            // send notification
            Intent msgIntent = new Intent();
            // The broadcast carries only an action and no extras, so receivers must reload the
            // file to see the change.
            msgIntent.setAction("ReadMessage");
            context.sendBroadcast(msgIntent);
        }
    }
    
    /**
     * The payload format is listId[,targetName[,modifyTime]]; for example, "L1,x,T" gives id "L1"
     * and time "T". Returns the index of that list among the lists from
     * getShoppingListsFromLocalWithoutDelete, or -1.
     */
    public static int getShoppingListPosition(PushMessageEntity msg) {
        int index = -1;

        if ((msg.object == null) || (msg.object.equals(""))) {
            return index;
        }

        String[] strSplit = msg.object.split(",");

        // String.split drops trailing empty strings, so a payload of only commas, such as ",",
        // yields length 0 and ends here.
        if (strSplit.length < 1) {
            return index;
        }

        String shoppingListId = strSplit[0];

        String modifyTime = "";
        // With fewer than three fields, the time stays empty, its parse fails below, and the match
        // is returned without a time check.
        if (strSplit.length > 2) {
            modifyTime = strSplit[2];
        }

        ShoppingListEntity entity;
        ArrayList<ShoppingListEntity> lists = ShoppingData.Instance()
                .getShoppingListsFromLocalWithoutDelete();
        for (int i = 0; i < lists.size(); i++) {
            entity = lists.get(i);
            if (entity.id.equals(shoppingListId)) {
                try {
                    SimpleDateFormat df = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    Date local = df.parse(entity.serverModifyTime);
                    Date server = df.parse(modifyTime);
                    // A push older than the local server modify time is stale and reported as -1;
                    // equal times still match.
                    if (server.before(local)) {
                        return -1;
                    }
                } catch (ParseException e) {
                    // A parse failure skips the staleness check rather than rejecting the message.
                    e.printStackTrace();
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses the payload the same way as getShoppingListPosition but searches
     * getShoppingListsDataFromLocal. Returns the matched list with its fields updated for the sync
     * type, or null when the payload is empty, the id is absent or the push is stale.
     */
    public static ShoppingListEntity parseSyncMessageEntity(
            PushMessageEntity msg) {

        if ((msg.object == null) || (msg.object.equals(""))) {
            return null;
        }

        String[] strSplit = msg.object.split(",");

        if (strSplit.length < 1) {
            return null;
        }

        String shoppingListId = strSplit[0];

        String targetName = "";
        if (strSplit.length > 1) {
            // The target name is used only for PUSH_SHOPPING_SYNC.
            targetName = strSplit[1];
        }

        String modifyTime = "";
        if (strSplit.length > 2) {
            modifyTime = strSplit[2];
        }

        ShoppingListEntity entity;
        ArrayList<ShoppingListEntity> lists = ShoppingData.Instance()
                .getShoppingListsDataFromLocal();
        for (int i = 0; i < lists.size(); i++) {
            entity = lists.get(i);
            if (entity.id.equals(shoppingListId)) {
                try {
                    SimpleDateFormat df = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    Date local = df.parse(entity.serverModifyTime);
                    Date server = df.parse(modifyTime);
                    if (server.before(local)) {

                        return null;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Fields are set on the object taken from ShoppingData's list, and nothing is
                // written back here.
                if (msg.messageType.equals(PUSH_SHOPPING_SYNC)) {
                    entity.targetShareName = targetName;
                    // Sync makes the list type "3", marks it syncing and sets it to be downloaded.
                    entity.shoppingListType = "3";
                    entity.syncStatus = ShoppingListEntity.LIST_STATUS_SYNCING;
                    entity.status = ShoppingListEntity.LIST_STATUS_DOWNLOAD;                
                } else if (msg.messageType.equals(PUSH_SHOPPING_SYNC_LOCK)) {
                    // lock
                    entity.syncStatus = ShoppingListEntity.LIST_STATUS_LOCKED;
                    entity.status = ShoppingListEntity.LIST_STATUS_DOWNLOAD;
                } else if (msg.messageType.equals(PUSH_SHOPPING_SYNC_CANCEL)
                        || msg.messageType.equals(PUSH_SHOPPING_SYNC_DELETE)) {
                    // Cancel and delete differ only in the cancelOrDelete code; both turn the list
                    // back into an unsynced type "1" list waiting to upload.
                    if (msg.messageType.equals(PUSH_SHOPPING_SYNC_CANCEL)) {
                        // cancel
                        entity.cancelOrDelete = 42;
                    } else {
                        // delete
                        entity.cancelOrDelete = 43;
                    }

                    // Makes name and rename equal: an empty rename takes the name, and otherwise
                    // the name takes the rename.
                    if (entity.rename == null || entity.rename.equals("")) {
                        entity.rename = entity.name;
                    } else {
                        entity.name = entity.rename;
                    }
                    // 设置为我的清单
                    entity.shoppingListType = "1";
                    entity.syncStatus = ShoppingListEntity.LIST_STATUS_NO_SYNC;
                    entity.status = ShoppingListEntity.LIST_STATUS_READY_TO_UPLOAD;
                } else {
                    // do nothing
                }

                // Any other type, including PUSH_SHOPPING_SHARE, returns the match unchanged.
                return entity;
            }
        }

        return null;

    }

}
