package com.neusoft.weibo.net;

/**
 * Stand-in for the Sina Weibo Android SDK v1 class Token: an OAuth token and its secret.
 */
public class Token {
	private String mToken = "";
	private String mTokenSecret = "";

	/** Parses a response of the form "oauth_token=...&oauth_token_secret=...". */
	public Token(String response) {
		for (String sPair : response.split("&")) {
			int i = sPair.indexOf('=');
			if (i < 0) {
				continue;
			}
			String sKey = sPair.substring(0, i);
			if ("oauth_token".equals(sKey) || "access_token".equals(sKey)) {
				mToken = sPair.substring(i + 1);
			} else if ("oauth_token_secret".equals(sKey)) {
				mTokenSecret = sPair.substring(i + 1);
			}
		}
	}

	public Token(String token, String secret) {
		mToken = token;
		mTokenSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public String getSecret() {
		return mTokenSecret;
	}
}
