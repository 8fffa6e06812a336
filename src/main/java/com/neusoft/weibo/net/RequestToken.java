/*
 * A Token subclass built directly from a server response string.
 */
package com.neusoft.weibo.net;

/**
 * Request Token
 * 
 * 
 */
public class RequestToken extends Token {

    public RequestToken(String response) {
        super(response);

    }
}
