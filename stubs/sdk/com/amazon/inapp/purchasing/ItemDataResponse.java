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

	private final ItemDataRequestStatus _status;
	private final Map<String, Item> _itemData;

	ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData) {
		_status = status;
		_itemData = itemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return _status;
	}

	public Map<String, Item> getItemData() {
		return _itemData;
	}
}
