/*
 * Keeps each member's location history in the userLocationHistory table through Room, with a bulk
 * insert, a full delete and two reads. The insertion adapter and the delete statement are built
 * once in the constructor and reused on the shared RoomDatabase. getLatestRecId returns the
 * highest recid saved for one member. getUserLocationHistory returns that member's points within a
 * ts range, newest first. Both reads bind their arguments to a pooled query and release it
 * together with the cursor.
 */
package com.ralledor.mobile.tracker.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralledor.mobile.tracker.data.response.LocationItem;

import java.util.ArrayList;
import java.util.List;

public final class LocationHistoryDAO_Impl implements LocationHistoryDAO {
    private final RoomDatabase __db;
    /**
     * Reused for every LocationItem in an insertAll list.
     */
    private final EntityInsertionAdapter<LocationItem> __insertionAdapterOfLocationItem;
    /**
     * Shared DELETE used only by deleteUserLocationHistory, acquired and released on each call.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteUserLocationHistory;

    public LocationHistoryDAO_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfLocationItem = new EntityInsertionAdapter<LocationItem>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite assigns the key for new rows. OR
                // REPLACE makes a row with an existing id replace the stored one.
                return "INSERT OR REPLACE INTO `userLocationHistory` (`id`,`member_id`,`recid`,`latitude`,`longitude`,`geo_address`,`ts`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, LocationItem locationItem) {
                supportSQLiteStatement.bindLong(1, locationItem.getId());
                if (locationItem.getMember_id() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, locationItem.getMember_id());
                }
                supportSQLiteStatement.bindLong(3, locationItem.getRecid());
                if (locationItem.getLatitude() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, locationItem.getLatitude());
                }
                if (locationItem.getLongitude() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, locationItem.getLongitude());
                }
                if (locationItem.getGeo_address() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, locationItem.getGeo_address());
                }
                if (locationItem.getTs() == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, locationItem.getTs());
                }
            }
        };
        this.__preparedStmtOfDeleteUserLocationHistory = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // There is no WHERE clause, so this removes the history of every member, not just
                // one.
                return "DELETE FROM userLocationHistory";
            }
        };
    }

    @Override // com.ralledor.mobile.tracker.db.dao.LocationHistoryDAO
    public void insertAll(List<LocationItem> list) {
        // Room throws if this blocking call runs inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // One transaction for the list, so a failing row discards every row in it.
            this.__insertionAdapterOfLocationItem.insert(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // com.ralledor.mobile.tracker.db.dao.LocationHistoryDAO
    public void deleteUserLocationHistory() {
        this.__db.assertNotSuspendingTransaction();
        // Released after endTransaction in finally, so the statement can be reused even after a
        // failed delete.
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteUserLocationHistory.acquire();
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteUserLocationHistory.release(statement);
        }
    }

    /**
     * Worked example: rows with recid 3, 7 and 5 for one member give 7. MAX over no matching rows
     * still yields one row holding NULL, which getInt reads as 0, so a member with no history gets
     * 0. A null memberId is bound as NULL, and member_id = NULL matches nothing, so it also gets
     * 0.
     */
    @Override // com.ralledor.mobile.tracker.db.dao.LocationHistoryDAO
    public int getLatestRecId(String memberId) {
        RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("SELECT MAX(recid) FROM userLocationHistory WHERE member_id = ?", 1);
        if (memberId == null) {
            roomQuery.bindNull(1);
        } else {
            roomQuery.bindString(1, memberId);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, roomQuery, false, null);
        try {
            // The 0 fallback covers a cursor that has no first row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            roomQuery.release();
        }
    }

    /**
     * Both ends of BETWEEN are inclusive: with from 100 and to 200, rows with ts 100 and ts 200
     * are both kept. A null memberId binds NULL, which no row equals, so the result is an empty
     * list. Rows come largest ts first.
     */
    @Override // com.ralledor.mobile.tracker.db.dao.LocationHistoryDAO
    public List<LocationItem> getUserLocationHistory(String memberId, long from, long to) {
        RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("Select * FROM userLocationHistory WHERE member_id = ? AND ts BETWEEN ? AND ? ORDER BY ts DESC", 3);
        if (memberId == null) {
            roomQuery.bindNull(1);
        } else {
            roomQuery.bindString(1, memberId);
        }
        roomQuery.bindLong(2, from);
        roomQuery.bindLong(3, to);
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, roomQuery, false, null);
        try {
            // Column indexes are looked up by name and throw if one is missing.
            int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int memberIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "member_id");
            int recidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "recid");
            int latitudeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
            int longitudeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
            int geoAddressColumn = CursorUtil.getColumnIndexOrThrow(cursor, "geo_address");
            int tsColumn = CursorUtil.getColumnIndexOrThrow(cursor, "ts");
            ArrayList<LocationItem> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // id is read as a long and recid as an int, matching how bind writes them; text
                // columns read as null when the cell is NULL.
                arrayList.add(new LocationItem(cursor.getLong(idColumn), cursor.getString(memberIdColumn), cursor.getInt(recidColumn), cursor.getString(latitudeColumn), cursor.getString(longitudeColumn), cursor.getString(geoAddressColumn), cursor.getString(tsColumn)));
            }
            return arrayList;
        } finally {
            // The cursor closes before the pooled query is released.
            cursor.close();
            roomQuery.release();
        }
    }
}
