/*
 * Keeps an ad-event history in an SQLite table and hands it back by ad type, or by ad type and ad
 * unit, through callbacks. Every write, delete and read is launched on one single-lane IO scope,
 * and writes and deletes also take the mutex, so jobs run one at a time in the order they were
 * asked. Each record takes its number from the shared counter, which the first queued job seeds,
 * and reads return rows sorted by that number. processFloorAdUnitsChanged clears a type's rows
 * when its stored unit count changes.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.adproviders.adHistoryCollector.TTPIAdHistoryCollector.AdHistoryRecord
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The ad history in the app's SQLite database, one row a load or show, read back by ad type and
 * by ad unit for the floor algorithms.
 */
class AdHistoryCollector(serviceMap: TTPServiceManager.ServiceMap) : TTPAdHistoryCollector, TTPIAdHistoryCollector {

    internal val dao: Dao
    /**
     * Holds the next record number. getAndIncrement gives each insert a distinct value, such as 5
     * and then 6, and that value is also the table's primary key.
     */
    internal val counter = AtomicLong(0)
    internal val mutex = Mutex()
    private val localStorage: TTPLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)
    // One at a time, in the order asked, so a read sees every record written before it.
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    init {
        val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        dao = Dao(appInfo.activity.applicationContext)
        // This is launched first on the single-lane scope, so the seed job runs before any record,
        // read or delete queued after construction.
        scope.launch { mutex.withLock { CounterSeedLambda(this@AdHistoryCollector)() } }
    }

    override fun getByAdType(adType: TTPAdType, callback: (TTPIAdHistoryCollector.AdHistoryResult) -> Unit) {
        scope.launch { GetByAdTypeLambda(this@AdHistoryCollector, adType, callback)() }
    }

    override fun getByAdType(adType: TTPAdType, adUnitKey: String, callback: (TTPIAdHistoryCollector.AdHistoryResult) -> Unit) {
        scope.launch { GetByAdTypeAndKeyLambda(this@AdHistoryCollector, adType, adUnitKey, callback)() }
    }

    override fun record(adType: TTPAdType, adUnitKey: String, event: String, revenue: Double) {
        scope.launch {
            mutex.withLock {
                // The ad type is stored by its enum ordinal, so reordering TTPAdType would make
                // stored rows answer for a different type. The timestamp is taken when the queued
                // job runs, not when record is called.
                dao.insert(counter.getAndIncrement(), adType.ordinal, adUnitKey, event, revenue, System.currentTimeMillis())
            }
        }
    }

    internal fun toHistoryResult(records: List<AdHistoryRecord>) = TTPIAdHistoryCollector.AdHistoryResult(records)

    /**
     * A history kept for another number of floor ad units doesn't fit the new algorithm, so the
     * ad type's history starts over when the number changes.
     */
    fun processFloorAdUnitsChanged(adType: TTPAdType, numUnits: Int) {
        val key = "floorAdUnits_" + adType.ordinal
        // The default is numUnits, so a type with no stored count is never cleared and the first
        // call only saves the number. With 3 stored and 4 passed, previous is 3, then 4 is saved
        // and the type's rows are deleted.
        val previous = localStorage.getInt(key, numUnits)
        localStorage.setInt(key, numUnits)
        if (previous != numUnits) {
            Log.d(TAG, "processFloorAdUnitsChanged:: adType=$adType units $previous -> $numUnits, history cleared")
            // The new count is saved at once, but the delete is queued, so reads queued before it
            // still see the old rows.
            scope.launch { mutex.withLock { dao.deleteByAdType(adType.ordinal) } }
        }
    }

    internal class Dao(context: Context) : SQLiteOpenHelper(context, "ttp_ad_history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE ad_history (counter INTEGER PRIMARY KEY, ad_type INTEGER NOT NULL, " +
                    "ad_unit_key TEXT NOT NULL, event TEXT NOT NULL, revenue REAL NOT NULL, timestamp INTEGER NOT NULL)"
            )
        }

        /**
         * At version 1 onUpgrade is never called, and the table has only the form onCreate gives
         * it.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        fun getMaxCounter(): Long? = readableDatabase.rawQuery("SELECT MAX(counter) FROM ad_history", null).use {
            // MAX over an empty table yields one row holding NULL, which this maps to null.
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }

        fun getByAdType(adType: Int): List<AdHistoryRecord> =
            query("ad_type = ?", arrayOf(adType.toString()))

        fun getByAdTypeAndKey(adType: Int, adUnitKey: String): List<AdHistoryRecord> =
            query("ad_type = ? AND ad_unit_key = ?", arrayOf(adType.toString(), adUnitKey))

        /**
         * Rows come back in ascending counter order, oldest first, and no match gives an empty
         * list. Cursor columns 0 to 4 follow the projection order and must stay in step with the
         * AdHistoryRecord constructor.
         */
        private fun query(selection: String, args: Array<String>): List<AdHistoryRecord> =
            readableDatabase.query(
                "ad_history", arrayOf("counter", "ad_unit_key", "event", "revenue", "timestamp"),
                selection, args, null, null, "counter"
            ).use { cursor ->
                val records = ArrayList<AdHistoryRecord>()
                while (cursor.moveToNext()) {
                    records.add(
                        AdHistoryRecord(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3), cursor.getLong(4))
                    )
                }
                records
            }

        fun insert(counter: Long, adType: Int, adUnitKey: String, event: String, revenue: Double, timestamp: Long) {
            val values = ContentValues()
            values.put("counter", counter)
            values.put("ad_type", adType)
            values.put("ad_unit_key", adUnitKey)
            values.put("event", event)
            values.put("revenue", revenue)
            values.put("timestamp", timestamp)
            // SQLiteDatabase.insert returns -1 rather than throwing when the row is rejected, for
            // example for a counter that already exists, so such a row is dropped without an
            // error.
            writableDatabase.insert("ad_history", null, values)
        }

        fun deleteByAdType(adType: Int) {
            writableDatabase.delete("ad_history", "ad_type = ?", arrayOf(adType.toString()))
        }
    }

    companion object {
        private const val TAG = "TTPAdHistoryCollectorImpl"
    }
}
