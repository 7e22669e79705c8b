/*
 * Stores and reads circle member records in the SQLite table circleMember through Room. The
 * constructor builds two reusable pieces on the shared RoomDatabase. One is an insertion adapter
 * whose createQuery SQL and bind method together map each CircleResponseData to one row; the other
 * is a shared delete statement. insertAll and deleteCircleMembers each run in their own
 * transaction. getCircleMembers reads every row and rebuilds objects by finding each column's
 * index by name, so the read does not depend on column order.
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

import com.ralledor.mobile.tracker.data.response.CircleResponseData;

import java.util.ArrayList;
import java.util.List;

public final class CircleDAO_Impl implements CircleDAO {
    /**
     * Database that every statement, query and transaction in this class runs against; the adapter
     * and the delete statement are built on it too.
     */
    private final RoomDatabase __db;
    /**
     * Compiles the INSERT once and reuses it for every object in an insertAll list.
     */
    private final EntityInsertionAdapter<CircleResponseData> __insertionAdapterOfCircleResponseData;
    /**
     * Single compiled DELETE that deleteCircleMembers acquires per call and must release after
     * use.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteCircleMembers;

    public CircleDAO_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfCircleResponseData = new EntityInsertionAdapter<CircleResponseData>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // The fourteen placeholders follow this column order, and bind fills them with
                // matching 1-based indexes. OR REPLACE makes a row that clashes with a stored key
                // or unique value overwrite that row instead of failing.
                return "INSERT OR REPLACE INTO `circleMember` (`member_id`,`name`,`phone_number`,`country_code`,`latitude`,`longitude`,`geo_address`,`loc_time`,`battery`,`battery_status`,`wifi_ssid`,`carrier`,`status`,`sharing_allowed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, CircleResponseData circleResponseData) {
                if (circleResponseData.getMember_id() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, circleResponseData.getMember_id());
                }
                if (circleResponseData.getName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, circleResponseData.getName());
                }
                if (circleResponseData.getPhone_number() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, circleResponseData.getPhone_number());
                }
                if (circleResponseData.getCountry_code() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, circleResponseData.getCountry_code());
                }
                if (circleResponseData.getLatitude() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, circleResponseData.getLatitude());
                }
                if (circleResponseData.getLongitude() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, circleResponseData.getLongitude());
                }
                if (circleResponseData.getGeo_address() == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, circleResponseData.getGeo_address());
                }
                // loc_time has no null check and is always written as an integer value.
                supportSQLiteStatement.bindLong(8, circleResponseData.getLoc_time());
                if (circleResponseData.getBattery() == null) {
                    supportSQLiteStatement.bindNull(9);
                } else {
                    supportSQLiteStatement.bindString(9, circleResponseData.getBattery());
                }
                if (circleResponseData.getBattery_status() == null) {
                    supportSQLiteStatement.bindNull(10);
                } else {
                    supportSQLiteStatement.bindString(10, circleResponseData.getBattery_status());
                }
                if (circleResponseData.getWifi_ssid() == null) {
                    supportSQLiteStatement.bindNull(11);
                } else {
                    supportSQLiteStatement.bindString(11, circleResponseData.getWifi_ssid());
                }
                if (circleResponseData.getCarrier() == null) {
                    supportSQLiteStatement.bindNull(12);
                } else {
                    supportSQLiteStatement.bindString(12, circleResponseData.getCarrier());
                }
                if (circleResponseData.getStatus() == null) {
                    supportSQLiteStatement.bindNull(13);
                } else {
                    supportSQLiteStatement.bindString(13, circleResponseData.getStatus());
                }
                if (circleResponseData.getSharing_allowed() == null) {
                    supportSQLiteStatement.bindNull(14);
                } else {
                    supportSQLiteStatement.bindString(14, circleResponseData.getSharing_allowed());
                }
            }
        };
        this.__preparedStmtOfDeleteCircleMembers = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // There is no WHERE clause, so this empties the whole table.
                return "Delete from circleMember";
            }
        };
    }

    @Override // com.ralledor.mobile.tracker.db.dao.CircleDAO
    public void insertAll(List<CircleResponseData> list) {
        // Room throws here if the calling thread is inside a suspending transaction, where this
        // blocking call is not allowed.
        this.__db.assertNotSuspendingTransaction();
        // The whole list goes in one transaction: if any row fails, endTransaction rolls back the
        // rows already written, and a list of 100 members is committed once rather than 100 times.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfCircleResponseData.insert(list);
            // Success is marked only after every row is written; without this call endTransaction
            // would roll the rows back.
            this.__db.setTransactionSuccessful();
        } finally {
            // Runs even when insert throws, so the connection is never left inside an open
            // transaction.
            this.__db.endTransaction();
        }
    }

    @Override // com.ralledor.mobile.tracker.db.dao.CircleDAO
    public void deleteCircleMembers() {
        this.__db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released last in finally, so the shared statement
        // goes back for reuse even when the delete fails.
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteCircleMembers.acquire();
        this.__db.beginTransaction();
        try {
            // The row count from executeUpdateDelete is dropped; callers learn nothing about how
            // many members were removed.
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteCircleMembers.release(statement);
        }
    }

    @Override // com.ralledor.mobile.tracker.db.dao.CircleDAO
    public List<CircleResponseData> getCircleMembers() {
        // Takes a pooled query object with no arguments; it must be released after the cursor is
        // closed, which the finally block does.
        RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("Select * from circleMember", 0);
        this.__db.assertNotSuspendingTransaction();
        // false returns the cursor as it is rather than a copy, and null means there is no
        // cancellation signal.
        Cursor cursor = DBUtil.query(this.__db, roomQuery, false, null);
        try {
            // Indexes are found by column name and throw if a column is absent, so a renamed
            // column fails here instead of reading the wrong data.
            int memberIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "member_id");
            int nameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int phoneNumberColumn = CursorUtil.getColumnIndexOrThrow(cursor, "phone_number");
            int countryCodeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "country_code");
            int latitudeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
            int longitudeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
            int geoAddressColumn = CursorUtil.getColumnIndexOrThrow(cursor, "geo_address");
            int locTimeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "loc_time");
            int batteryColumn = CursorUtil.getColumnIndexOrThrow(cursor, "battery");
            int batteryStatusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "battery_status");
            int wifiSsidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "wifi_ssid");
            int carrierColumn = CursorUtil.getColumnIndexOrThrow(cursor, "carrier");
            int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int sharingAllowedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "sharing_allowed");
            // Sized by the row count so the list does not grow while filling; with no ORDER BY,
            // rows come in whatever order SQLite returns.
            ArrayList<CircleResponseData> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Constructor arguments follow the same order as the INSERT columns. getString
                // yields null for a NULL cell, while a NULL loc_time reads back as 0.
                arrayList.add(new CircleResponseData(cursor.getString(memberIdColumn), cursor.getString(nameColumn), cursor.getString(phoneNumberColumn), cursor.getString(countryCodeColumn), cursor.getString(latitudeColumn), cursor.getString(longitudeColumn), cursor.getString(geoAddressColumn), cursor.getLong(locTimeColumn), cursor.getString(batteryColumn), cursor.getString(batteryStatusColumn), cursor.getString(wifiSsidColumn), cursor.getString(carrierColumn), cursor.getString(statusColumn), cursor.getString(sharingAllowedColumn)));
            }
            return arrayList;
        } finally {
            // The cursor is closed before the query object goes back to the pool.
            cursor.close();
            roomQuery.release();
        }
    }
}
