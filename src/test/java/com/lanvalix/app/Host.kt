package com.lanvalix.app

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanvalix.app.logging.LogsDatabase
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays the parts that the Android host and the Dart side play in the app: WorkManager's start,
 * the database that Flutter creates, MainActivity's launch and calls on the method channels.
 */
object Host {
    /**
     * Read on each use, since Robolectric gives every test a new application.
     */
    val context: Application get() = RuntimeEnvironment.getApplication()

    /** WorkManager as the host starts it, running work as it is enqueued. */
    fun startWorkManager() {
        // SynchronousExecutor runs work on the enqueuing thread, so work without a delay or
        // constraint has ended by the time enqueue returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** Robolectric's clock starts in 1970; the framework's calendars read it. */
    fun alignClock() = SystemClock.setCurrentTimeMillis(System.currentTimeMillis())

    /** Creates baran_database.sqlite from the shipped schema, where AppSqliteHelper opens it. */
    fun createDatabase(): SQLiteDatabase {
        // filesDir.parent is the app's data folder, so the file lands in databases/, where
        // Context.getDatabasePath looks.
        val file = File(context.filesDir.parent, "databases/baran_database.sqlite")
        file.parentFile!!.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        // Statements are split at every ';', so the schema must have none inside a string, trigger
        // body or comment.
        val schema = Host::class.java.getResource("/db/baran_database_schema.sql")!!.readText()
        // Only whole lines starting with -- are dropped; a -- after code stays and goes to execSQL
        // with its statement.
        schema.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
            .split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { db.execSQL(it) }
        return db
    }

    /** Launches MainActivity, which registers the plugins; LogsDatabase is opened anew in this test's files. */
    fun launch(): ActivityController<MainActivity> {
        // Clears the helper cached in the LogsDatabase object, so it opens again on this test's
        // files and not a previous test's.
        LogsDatabase::class.java.getDeclaredField("helper").apply { isAccessible = true }.set(LogsDatabase, null)
        // setup() runs create, start and resume, so the engine and its plugins exist when this
        // returns.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Sends [method] on [channel] as the Dart side does and waits for the answer. */
    fun call(activity: MainActivity, channel: String, method: String, args: Map<String, Any?>? = null): Answer =
        send(activity, channel, method, args).await()

    /** Sends the call without waiting, for an answer that comes later (an activity result). */
    fun send(activity: MainActivity, channel: String, method: String, args: Map<String, Any?>? = null): Answer =
        Answer().also { activity.flutterEngine.dartExecutor.send(channel, MethodCall(method, args), it) }

    /**
     * Includes finished and cancelled requests, so counts see every request still kept under the
     * tag.
     */
    fun workInfos(tag: String): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosByTag(tag).get()

    /** Lets the work under [tag] that waits on a delay or a constraint run, and waits for it to end. */
    fun runWaiting(tag: String): List<WorkInfo?> {
        // startWorkManager must run first; without it the driver is null and !! throws.
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Only ENQUEUED work can wait on a delay or constraint; running or finished work is left
        // as it is.
        val waiting = workInfos(tag).filter { it.state == WorkInfo.State.ENQUEUED }
        waiting.forEach {
            // Both are set, since a request may wait on either.
            driver.setAllConstraintsMet(it.id)
            driver.setInitialDelayMet(it.id)
        }
        return waiting.map { awaitFinished(it.id) }
    }

    /**
     * Every request under the tag; those already finished return at once.
     */
    fun awaitAll(tag: String): List<WorkInfo?> = workInfos(tag).map { awaitFinished(it.id) }

    /** Waits for the work to end; null when it was replaced (and so removed) meanwhile. */
    fun awaitFinished(id: UUID): WorkInfo? {
        // A 20-second bound. On timeout, the last unfinished info is returned without an error, so
        // callers must check the state.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            val info = WorkManager.getInstance(context).getWorkInfoById(id).get()
            if (info == null || info.state.isFinished || System.currentTimeMillis() > deadline) return info
            // Lets main-thread posts run while waiting.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /**
     * Every argument is bound as its toString text, and null as null.
     */
    fun rows(db: SQLiteDatabase, sql: String, vararg args: Any?): List<List<Any?>> =
        db.rawQuery(sql, args.map { it?.toString() }.toTypedArray()).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { i ->
                when (c.getType(i)) {
                    android.database.Cursor.FIELD_TYPE_NULL -> null
                    // Integers come back as Long and reals as Double, so expected rows must use
                    // 1L, not 1.
                    android.database.Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    android.database.Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                    else -> c.getString(i)
                }
            } else null }.toList()
        }
}

/** The answer to one channel call, as the Dart side receives it. */
class Answer : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false
    /**
     * Flutter expects exactly one answer per call; tests check this as answers == 1.
     */
    var answers = 0
    /** Flutter refuses an answer given off the main thread; the Dart future then never completes. */
    private var offMainThread = false
    /**
     * Released by the first answer. Later answers still count but wake no one.
     */
    private val latch = CountDownLatch(1)

    override fun success(result: Any?) { value = result; answered() }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode; this.errorMessage = errorMessage; answered()
    }
    override fun notImplemented() { notImplemented = true; answered() }

    private fun answered() {
        // Recorded here and checked in await, since throwing on the plugin's thread would not
        // reach the test.
        if (Looper.myLooper() != Looper.getMainLooper()) offMainThread = true
        answers++; latch.countDown()
    }

    /** Waits up to [timeoutMs], running the main looper, since some plugins answer on the main thread. */
    fun await(timeoutMs: Long = 20_000): Answer {
        // After the timeout it returns even with no answer; value is then null and answers 0.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Idles the main looper before each short wait, so answers posted to the main thread
            // are delivered.
            ShadowLooper.idleMainLooper()
            if (latch.await(10, TimeUnit.MILLISECONDS)) break
        }
        // Checked even after a timeout, so an answer given off the main thread always fails the
        // test.
        check(!offMainThread) { "answered off the main thread" }
        return this
    }
}
