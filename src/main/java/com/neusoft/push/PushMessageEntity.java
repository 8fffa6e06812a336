/*
 * Holds one pushed message's content together with local bookkeeping: read state, notification id,
 * server sync and floating display. compareTo gives the banner order. The fixed serialVersionUID
 * keeps serialized forms compatible while fields are unchanged.
 */
package com.neusoft.push;

import java.io.Serializable;

/**
 * 要推送的消息实体
 ***********************************
 *
 */
public class PushMessageEntity implements Serializable, Comparable<PushMessageEntity>{
    private static final long serialVersionUID = 1L;
    /** 消息类型 */
    public String messageType = "";
    /** 消息文本 */
    public String message = "";
    /** 消息对象 */
    public String object = "";
    
    public long inTime;
    /** 消息是否已经被打开查看 */
    public boolean isNew = true;
    /** 消息通知的Id */
    public int notifyId = -1;
    /** 是否已经和服务器同步 */
    public boolean isSyncWithServer = false;
    /** 消息同步之后，服务器分配的Id */
    public String messageOfLocalId;

    /** 消息有效期 */
    public String validDate = "";

    public String msg_id = "";
    
    /** 是否在屏幕上以浮标的形式显示过消息  */
    public boolean isFloatShowed = false;

    /**
     * 用于横幅显示的排序
     * */
    @Override
    public int compareTo(PushMessageEntity another) {
        int ret;
        // Unread messages sort before read ones. Within the same read state, a larger inTime comes
        // first. For example, two new messages with inTime 200 and 100 sort as 200 then 100, and
        // equal inTime returns 0.
        if (isNew && !another.isNew) {
            ret = -1;
        }else if (!isNew && another.isNew){
            ret = 1;
        }else {
            if (inTime > another.inTime) {
                ret = -1;
            }else{
                if (inTime < another.inTime) {
                    ret = 1;
                }else{
                    ret = 0;
                }
            }
        }

        return  ret;
    }

}
