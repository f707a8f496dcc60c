/*
 * Stand-in for Amazon in-app purchasing v1's answer to an item data request
 * (com.amazon.inapp.purchasing.ItemDataResponse): the requested items by SKU.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {

	public enum ItemDataRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String _requestId;
	private final ItemDataRequestStatus _status;
	private final Map<String, Item> _itemData;

	ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData) {
		_requestId = requestId;
		_status = status;
		_itemData = itemData;
	}

	public String getRequestId() {
		return _requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return _status;
	}

	public Map<String, Item> getItemData() {
		return _itemData;
	}
}
