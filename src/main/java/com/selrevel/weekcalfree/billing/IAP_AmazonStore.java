/*
 * Implements the billing interface for the Amazon store, starting purchases through
 * PurchasingManager and keeping ownership locally. A purchase request's id is stored with its SKU
 * in UserData. Ownership is read from the hasBought column of the local calendars table, looked up
 * by SKU. Subscription state comes from a boolean in SharedPreferences named after the current
 * user. addPurchaseToDatabase marks the row for the static sku field, so that field must be set
 * before it is called, and each database method closes its connection in a finally block.
 */
package com.selrevel.weekcalfree.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.selrevel.weekcalfree.billing.amazonstore.UserData;
import com.selrevel.weekcalfree.helpers.Globals;
import com.selrevel.weekcalfree.interfaces.BillingInterface;
import com.telnetro.io.DatabaseHelper;

public class IAP_AmazonStore implements BillingInterface{

    private String currentUser;
    /**
     * Static, so it is shared by every instance, and it is the only input addPurchaseToDatabase
     * uses to pick the row to update.
     */
    public static String sku;

    @Override
    public void buyPurchase(String sku) {
        // The returned request id is saved together with the SKU in UserData, which pairs that
        // request with the item it was for.
        String requestId = PurchasingManager.initiatePurchaseRequest(sku);
            UserData.storeRequestId(requestId, sku);
    }

    @Override
    public void buySubscription() {

    }

    @Override

    public boolean checkPurchased(String sku) {

        // check the calendars table

        boolean isPurchased = false;
        DatabaseHelper db = new DatabaseHelper(Globals.calendarStoreActivity);
        db.openDataBase();
        try {

            // This check only logs; if the column is missing, the query below throws and the catch
            // turns that into false.
            if(!db.hasColumn("calendars", "hasBought")) {
                Log.i("weekcal", "calendars.hasColumn: "+"hasBought"+", does not exist");
            }

            Cursor cur = db.getResults("SELECT hasBought FROM calendars WHERE calendarPurchaseSKU=\"" + escapeSqlValue(sku) + "\"");
            // If no row matches the SKU, reading from the empty cursor throws, so an unknown SKU
            // is reported as not purchased rather than failing.
            cur.moveToFirst();
            // Only the exact text "1" counts as bought; any other stored value, such as "0", gives
            // false.
            if(cur.getString(cur.getColumnIndex("hasBought")).equals("1")){
                isPurchased = true;
            }
            else{
                isPurchased = false;
            }
            cur.close();

        }
        catch (Exception e) {

            Log.d("dit is de binnenkomende sku", sku);
            isPurchased = false;

        } finally {
            // Runs on both success and failure, so the database connection is released even when
            // the lookup throws.
            db.close();
        }

        Log.d("isPurchased",""+ isPurchased);
        Log.d("isPurchased", sku);

        return isPurchased;
    }

    @Override

    public boolean checkSubscription(String sku) {
        // The preferences file is named by the current user id, so each user has their own flag; a
        // missing key reads as false.
        SharedPreferences settings = getSharedPreferencesForCurrentUser();
        boolean isSubscribed = settings.getBoolean("hasSubscription", false);
        return isSubscribed;
    }

    private SharedPreferences getSharedPreferencesForCurrentUser() {
        SharedPreferences settings = Globals.calendarStoreActivity.getSharedPreferences(UserData.getCurrentUser(), Context.MODE_PRIVATE);
        return settings;
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        SharedPreferences settings = getSharedPreferencesForCurrentUser();
        SharedPreferences.Editor editor = settings.edit();
        return editor;
    }

    public void addPurchaseToDatabase(){

        DatabaseHelper db = new DatabaseHelper(Globals.calendarStoreActivity);

        db.openDataBase();

        try{

            // If sku is still null, escapeSqlValue returns null and the concatenation puts the
            // text null inside the quotes, so the update matches no row for a real SKU.
            db.query("UPDATE calendars SET hasBought = 1 WHERE calendarPurchaseSKU=\"" + escapeSqlValue(sku) + "\"");

            Log.d("weekcal", "het is gelukt");

        } catch (Exception e)
        {
            Log.d("weekcal", "het is niet gelukt");
        } finally {
            db.close();
        }
    }

    // doubles the quote characters so the value stays inside its quoted SQL literal
    private static String escapeSqlValue(String value) {
        // Example: the value a"b becomes a""b, which SQL reads back as a"b inside the literal;
        // null is passed through unchanged.
        return value == null ? null : value.replace("\"", "\"\"");
    }

}
