/*
 * Custom list row that displays one calendar-store entry. The constructor inflates the row layout
 * once, and loadData fills in the title, icon and price from a model. If the icon is in the
 * service's cache it is used directly; otherwise a new CacheHelper downloads it, and its callback
 * only applies the image if the row still shows that item. Calendar entries show a price or a
 * purchased label from the billing helper, which is skipped when Globals.amazon is set. Other
 * entries show a navigation arrow instead. The public service and iabHelper fields must be
 * assigned before loadData reaches the code that reads them.
 */
package com.selrevel.weekcalfree.widgets.listview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrevel.weekcalfree.R;
import com.selrevel.weekcalfree.billing.googleplay.InAppPurchase;
import com.selrevel.weekcalfree.billing.googleplay.InAppPurchaseHelper;
import com.selrevel.weekcalfree.helpers.CacheHelper;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.helpers.Localization;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreCalendarModel;
import com.selrevel.weekcalfree.models.calendarstore.CalendarStoreDefaultModel;
import com.selrevel.weekcalfree.services.CalendarStoreService;
import com.telnetro.utils.DisplayUtils;

import java.io.File;

@SuppressLint("ViewConstructor")
public class CalendarStoreListViewRow extends RelativeLayout {
	/**
	 * Billing helper queried by SKU for calendar entries; it is only read when Globals.amazon is
	 * false.
	 */
	public InAppPurchaseHelper iabHelper;
	/**
	 * Supplies the shared cache lookup and the expiration value passed when a new icon download is
	 * written to cache.
	 */
	public CalendarStoreService service;
	
	/**
	 * Set to true when an icon download starts, and back to false in either the success or the
	 * error callback.
	 */
	private boolean						_loading					= false;
	private RelativeLayout				_row						= null;
	private CalendarStoreDefaultModel	_item						= null;
	private TextView					_title						= null;
	private InAppPurchaseHelper			_iabHelper					= null;
	private TextView					_price						= null;
	private ImageView					_icon						= null;
	private Context						_context;
	
	public CalendarStoreListViewRow(Context context) {
		super(context);
		_context = context;
		LayoutInflater vi = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then attached below with explicit MATCH_PARENT params so the
		// row fills this layout.
		_row = (RelativeLayout) vi.inflate(R.layout.calendarstore_row, null);
		_title = (TextView) _row.findViewById(R.id.calendar_store_title);
		_icon = (ImageView) _row.findViewById(R.id.calender_store_icon);
		_price = (TextView) _row.findViewById(R.id.calendar_store_price);
		addView(_row, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	public void loadData(CalendarStoreDefaultModel item) {
		loadData(item, false);
	}
	
	/**
	 * When fromasync is true, the call is ignored unless no item is bound yet or the incoming item
	 * equals the bound one; with fromasync false the row always rebinds. Example: a row showing A
	 * receives an async load for B and stays on A.
	 */
	public void loadData(CalendarStoreDefaultModel item, boolean fromasync) {
		if (_item == null || _item.equals(item) || !fromasync) {
			_item = item;
			boolean isCalendar = (item.getClass().equals(CalendarStoreCalendarModel.class));
			boolean hasimage = false;
			_title.setText(item.title);
			// Clears the old icon first, so a reused row never shows the previous item's image
			// while loading or when the new item has none.
			_icon.setImageDrawable(null);
			
			// A URL of ten characters or fewer counts as no image, so hasimage stays false and
			// calendar entries hide the icon.
			if (item.imageURL.length() > 10) {
				hasimage = true;
				if (service.getCacheHelper().isCached(item.imageURL)) {
					_icon.setImageBitmap(DisplayUtils.getBitmapFromFile(service.getCacheHelper().getCache(item.imageURL)));
				}
				else {
					// A download only sets the icon while the row is still bound to its item.
					final CalendarStoreDefaultModel boundItem = item;
					// Each download gets its own helper and listener, each capturing its own
					// boundItem.
					CacheHelper ch = new CacheHelper(getContext());
					_loading = true;
					ch.setOnCacheHelperListener(new CacheHelper.OnCacheHelperListener() {
						
						@Override
						public void onCacheReady(File file) {
							_loading = false;
							if (boundItem.equals(_item)) {
								_icon.setImageBitmap(DisplayUtils.getBitmapFromFile(file));
							}
						}
						
						@Override
						public void onCacheError(Exception e) {
							_loading = false;
						}
					});
					ch.writeCache(item.imageURL, service.getExpirationFromDepth());
				}
			}
			if (isCalendar) {
				CalendarStoreCalendarModel model = (CalendarStoreCalendarModel) item;
				InAppPurchase iapp = null;
				if (!Globals.amazon) {
					iapp = iabHelper.getInAppPurchaseFromSKU(model.sku);
					_price.setVisibility(View.VISIBLE);
				}
				// Calendar entries never show the arrow, and their icon is shown only when an
				// image URL was found.
				findViewById(R.id.calendar_store_arrow).setVisibility(View.GONE);
				_icon.setVisibility(!hasimage ? View.GONE : View.VISIBLE);
				
				if (!Globals.amazon) {
					// A null purchase record (unknown SKU) falls through to the model's price
					// string.
					if (iapp != null && iapp.purchased) {
						_price.setText(_context.getString(R.string.calendar_purchased).toUpperCase(Localization.getLocale()));
					}
					else {
						_price.setText(model.price);
					}
				}
			}
			else {
				// Non-calendar entries hide the price, show the arrow and always show the icon,
				// even if it stays empty.
				_price.setVisibility(View.GONE);
				findViewById(R.id.calendar_store_arrow).setVisibility(View.VISIBLE);
				_icon.setVisibility(View.VISIBLE);
			}
		}
	}
}
