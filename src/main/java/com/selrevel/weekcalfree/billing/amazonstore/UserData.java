package com.selrevel.weekcalfree.billing.amazonstore;

import java.util.HashMap;

/**
 * What the Amazon store told us: the signed-in user and the sku of each purchase request still
 * waiting for its answer.
 */
public class UserData {

	/** The user until the store has told who is signed in. */
	private static final String NO_USER = "amazon_no_user";

	private static String _currentUser = NO_USER;
	private static final HashMap<String, String> _requestSkus = new HashMap<String, String>();

	public static void init() {
		_currentUser = NO_USER;
		_requestSkus.clear();
	}

	/**
	 * The signed-in user; the purchases of each user are kept in preferences under this name.
	 */
	public static String getCurrentUser() {
		return _currentUser;
	}

	static void setCurrentUser(String user) {
		_currentUser = user == null ? NO_USER : user;
	}

	public static void storeRequestId(String requestId, String sku) {
		_requestSkus.put(requestId, sku);
	}

	/**
	 * The sku a purchase request was for, once: the answer to a request comes only once.
	 */
	static String removeRequestId(String requestId) {
		return _requestSkus.remove(requestId);
	}
}
