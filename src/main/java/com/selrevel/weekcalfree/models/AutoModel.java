/*
 * Maps one stored rule row to fields and back: createFromCursor reads the five named columns from
 * the cursor's current row, and getContentValues writes four of them back for storage. TYPE_COLOR
 * and TYPE_ICON are the two type strings this class defines.
 */
package com.selrevel.weekcalfree.models;

import android.content.ContentValues;
import android.database.Cursor;

public class AutoModel {
    public static final String TYPE_COLOR = "color";
    public static final String TYPE_ICON = "icon";

    public static String AUTO_SQL_ID = "_id";
    public static String AUTO_SQL_WHEN = "autoWhen";
    public static String AUTO_SQL_CONTAINS = "autoQuery";
    public static String AUTO_SQL_TYPE = "autoType";
    public static String AUTO_SQL_VALUE = "autoValue";

    public long id;
    public String when;
    public String contains;
    public String type;
    public String value;

    /**
     * Reads the cursor's current row, which must carry all five columns; a missing column gives
     * index -1, and the read from that index fails.
     */
    public static AutoModel createFromCursor(Cursor cursor) {
        AutoModel model = new AutoModel();
        model.id = cursor.getLong(cursor.getColumnIndex(AUTO_SQL_ID));
        model.when = cursor.getString(cursor.getColumnIndex(AUTO_SQL_WHEN));
        model.contains = cursor.getString(cursor.getColumnIndex(AUTO_SQL_CONTAINS));
        model.type = cursor.getString(cursor.getColumnIndex(AUTO_SQL_TYPE));
        model.value = cursor.getString(cursor.getColumnIndex(AUTO_SQL_VALUE));

        return model;
    }

    public String toString() {
        return "<AutoModel> "+this.type+", when: "+this.when+", contains: "+this.contains+", value: "+this.value;
    }

    /**
     * Leaves out id, so the values hold only the four data columns and no _id.
     */
    public ContentValues getContentValues() {
        ContentValues vals = new ContentValues();
        vals.put(AUTO_SQL_CONTAINS, contains);
        vals.put(AUTO_SQL_WHEN, when);
        vals.put(AUTO_SQL_TYPE, type);
        vals.put(AUTO_SQL_VALUE, value);

        return vals;
    }

}
