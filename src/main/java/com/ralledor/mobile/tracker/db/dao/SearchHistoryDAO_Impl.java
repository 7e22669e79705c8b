/*
 * Saves and lists the phone-number lookup history in historyFindNumberTable through Room. The
 * constructor builds an insertion adapter and a shared delete statement on the given RoomDatabase.
 * insert writes one HistoryFindNumberEntity per call in its own transaction, clearHistory empties
 * the table, and getHistory reads all rows with the newest time first. time, lat and lon may be
 * missing: bind writes them as NULL, and getHistory turns NULL back into null rather than 0.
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

import com.ralledor.mobile.tracker.db.entity.HistoryFindNumberEntity;

import java.util.ArrayList;
import java.util.List;

public final class SearchHistoryDAO_Impl implements SearchHistoryDAO {
    /**
     * Database that owns every statement and transaction in this class.
     */
    private final RoomDatabase __db;
    /**
     * Compiled INSERT that is reused across insert calls.
     */
    private final EntityInsertionAdapter<HistoryFindNumberEntity> __insertionAdapterOfHistoryFindNumberEntity;
    /**
     * DELETE statement shared across clearHistory calls; each call acquires it and then releases
     * it.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearHistory;

    public SearchHistoryDAO_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfHistoryFindNumberEntity = new EntityInsertionAdapter<HistoryFindNumberEntity>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // The fifteen placeholders follow this column order, and bind fills them with the
                // same 1-based indexes. OR REPLACE overwrites a stored row whose key or unique
                // value clashes, instead of failing.
                return "INSERT OR REPLACE INTO `historyFindNumberTable` (`_id`,`name`,`type`,`firstName`,`lastName`,`time`,`numberCountryCodeISO`,`number`,`image`,`address`,`carrier`,`education`,`relationShip`,`lat`,`lon`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, HistoryFindNumberEntity historyFindNumberEntity) {
                // A null _id binds NULL, so the stored key is left to the table; a set _id is
                // written through its int value.
                if (historyFindNumberEntity.get_id() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindLong(1, historyFindNumberEntity.get_id().intValue());
                }
                if (historyFindNumberEntity.getName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, historyFindNumberEntity.getName());
                }
                if (historyFindNumberEntity.getType() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, historyFindNumberEntity.getType());
                }
                if (historyFindNumberEntity.getFirstName() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, historyFindNumberEntity.getFirstName());
                }
                if (historyFindNumberEntity.getLastName() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, historyFindNumberEntity.getLastName());
                }
                // time is a boxed Long and may be null; a null goes in as NULL, not 0.
                if (historyFindNumberEntity.getTime() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindLong(6, historyFindNumberEntity.getTime().longValue());
                }
                if (historyFindNumberEntity.getNumberCountryCodeISO() == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, historyFindNumberEntity.getNumberCountryCodeISO());
                }
                if (historyFindNumberEntity.getNumber() == null) {
                    supportSQLiteStatement.bindNull(8);
                } else {
                    supportSQLiteStatement.bindString(8, historyFindNumberEntity.getNumber());
                }
                if (historyFindNumberEntity.getImage() == null) {
                    supportSQLiteStatement.bindNull(9);
                } else {
                    supportSQLiteStatement.bindString(9, historyFindNumberEntity.getImage());
                }
                if (historyFindNumberEntity.getAddress() == null) {
                    supportSQLiteStatement.bindNull(10);
                } else {
                    supportSQLiteStatement.bindString(10, historyFindNumberEntity.getAddress());
                }
                if (historyFindNumberEntity.getCarrier() == null) {
                    supportSQLiteStatement.bindNull(11);
                } else {
                    supportSQLiteStatement.bindString(11, historyFindNumberEntity.getCarrier());
                }
                if (historyFindNumberEntity.getEducation() == null) {
                    supportSQLiteStatement.bindNull(12);
                } else {
                    supportSQLiteStatement.bindString(12, historyFindNumberEntity.getEducation());
                }
                if (historyFindNumberEntity.getRelationShip() == null) {
                    supportSQLiteStatement.bindNull(13);
                } else {
                    supportSQLiteStatement.bindString(13, historyFindNumberEntity.getRelationShip());
                }
                // lat and lon are stored as floating-point values through bindDouble, or as NULL
                // when missing.
                if (historyFindNumberEntity.getLat() == null) {
                    supportSQLiteStatement.bindNull(14);
                } else {
                    supportSQLiteStatement.bindDouble(14, historyFindNumberEntity.getLat().doubleValue());
                }
                if (historyFindNumberEntity.getLon() == null) {
                    supportSQLiteStatement.bindNull(15);
                } else {
                    supportSQLiteStatement.bindDouble(15, historyFindNumberEntity.getLon().doubleValue());
                }
            }
        };
        this.__preparedStmtOfClearHistory = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "Delete from historyFindNumberTable";
            }
        };
    }

    @Override // com.ralledor.mobile.tracker.db.dao.SearchHistoryDAO
    public void insert(HistoryFindNumberEntity historyFindNumberEntity) {
        this.__db.assertNotSuspendingTransaction();
        // Writes one entity per call, each in its own transaction; a failed insert rolls back and
        // commits nothing.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfHistoryFindNumberEntity.insert(historyFindNumberEntity);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override // com.ralledor.mobile.tracker.db.dao.SearchHistoryDAO
    public void clearHistory() {
        this.__db.assertNotSuspendingTransaction();
        // Acquired before beginTransaction and released in finally after endTransaction, so the
        // statement goes back for reuse even if the delete throws.
        SupportSQLiteStatement statement = this.__preparedStmtOfClearHistory.acquire();
        this.__db.beginTransaction();
        try {
            // The DELETE has no WHERE clause, so every history row is removed.
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClearHistory.release(statement);
        }
    }

    @Override // com.ralledor.mobile.tracker.db.dao.SearchHistoryDAO
    public List<HistoryFindNumberEntity> getHistory() {
        // In descending order SQLite puts NULL times last, because it ranks NULL below every
        // number; rows with equal times come in no set order.
        RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("Select * from historyFindNumberTable ORDER BY time DESC", 0);
        this.__db.assertNotSuspendingTransaction();
        // The cursor is returned as it is rather than a copy, with no cancellation signal.
        Cursor cursor = DBUtil.query(this.__db, roomQuery, false, null);
        try {
            // Name lookups throw if the table lacks one of these columns.
            int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int nameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int firstNameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "firstName");
            int lastNameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lastName");
            int timeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int countryCodeIsoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "numberCountryCodeISO");
            int numberColumn = CursorUtil.getColumnIndexOrThrow(cursor, "number");
            int imageColumn = CursorUtil.getColumnIndexOrThrow(cursor, "image");
            int addressColumn = CursorUtil.getColumnIndexOrThrow(cursor, "address");
            int carrierColumn = CursorUtil.getColumnIndexOrThrow(cursor, "carrier");
            int educationColumn = CursorUtil.getColumnIndexOrThrow(cursor, "education");
            int relationShipColumn = CursorUtil.getColumnIndexOrThrow(cursor, "relationShip");
            int latColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lat");
            int lonColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lon");
            // Capacity is set from the row count, so the list never grows during the loop.
            ArrayList<HistoryFindNumberEntity> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // The isNull checks keep a missing time, lat or lon as null; getLong or getDouble
                // on a NULL cell would give 0 instead. Text columns need no check, because
                // getString already returns null for NULL.
                HistoryFindNumberEntity historyFindNumberEntity = new HistoryFindNumberEntity(cursor.getString(nameColumn), cursor.getString(typeColumn), cursor.getString(firstNameColumn), cursor.getString(lastNameColumn), cursor.isNull(timeColumn) ? null : Long.valueOf(cursor.getLong(timeColumn)), cursor.getString(countryCodeIsoColumn), cursor.getString(numberColumn), cursor.getString(imageColumn), cursor.getString(addressColumn), cursor.getString(carrierColumn), cursor.getString(educationColumn), cursor.getString(relationShipColumn), cursor.isNull(latColumn) ? null : Double.valueOf(cursor.getDouble(latColumn)), cursor.isNull(lonColumn) ? null : Double.valueOf(cursor.getDouble(lonColumn)));
                // _id is not a constructor argument, so it is set afterwards; a NULL id stays
                // null.
                historyFindNumberEntity.set_id(cursor.isNull(idColumn) ? null : Integer.valueOf(cursor.getInt(idColumn)));
                arrayList.add(historyFindNumberEntity);
            }
            return arrayList;
        } finally {
            // The cursor closes first, then the query object goes back to the pool; neither may be
            // used after this.
            cursor.close();
            roomQuery.release();
        }
    }
}
