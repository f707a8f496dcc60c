/*
 * Stand-in for Amazon in-app purchasing v1's answer to a user id request
 * (com.amazon.inapp.purchasing.GetUserIdResponse).
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	public enum GetUserIdRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final GetUserIdRequestStatus _status;
	private final String _userId;

	GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
		_status = status;
		_userId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return _status;
	}

	public String getUserId() {
		return _userId;
	}
}
