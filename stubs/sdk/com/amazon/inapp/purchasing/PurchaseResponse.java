/*
 * Stand-in for Amazon in-app purchasing v1's answer to a purchase request
 * (com.amazon.inapp.purchasing.PurchaseResponse). The stand-in only ever answers FAILED.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus {
		SUCCESSFUL, ALREADY_ENTITLED, FAILED
	}

	private final String _requestId;
	private final PurchaseRequestStatus _status;

	PurchaseResponse(String requestId, PurchaseRequestStatus status) {
		_requestId = requestId;
		_status = status;
	}

	public String getRequestId() {
		return _requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return _status;
	}
}
