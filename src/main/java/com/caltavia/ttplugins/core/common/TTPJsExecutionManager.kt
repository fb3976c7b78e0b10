package com.caltavia.ttplugins.core.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

/**
 * Runs a floor algorithm's JavaScript file on Rhino, off the main thread, and answers each call
 * on the main looper with the function's result as text (JSON for objects), or "" when the file
 * or the function can't run.
 */
class TTPJsExecutionManager {

    private var source: String? = null
    private var executor: ExecutorService? = null

    /** [workers] calls may run at once, each on its own JS context. */
    fun initialize(activity: Activity, algorithmPath: String, workers: Int) {
        destroy()
        source = runCatching { File(algorithmPath).readText() }
            .onFailure { Log.e(TAG, "initialize: can't read $algorithmPath: ${it.message}") }
            .getOrNull()
        executor = Executors.newFixedThreadPool(maxOf(1, workers))
    }

    /** Each argument is passed to the function as the JS value of its JSON text. */
    fun call(function: String, args: List<Any>, callback: (String) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        val script = source
        val worker = executor
        if (worker == null) {
            main.post { callback("") }
            return
        }
        worker.execute {
            val result = run(script, function, args)
            main.post { callback(result) }
        }
    }

    fun destroy() {
        executor?.shutdown()
        executor = null
    }

    private fun run(script: String?, function: String, args: List<Any>): String {
        if (script == null) return ""
        val cx = Context.enter()
        return try {
            // Interpreted, as Android can't load the bytecode Rhino would generate.
            cx.optimizationLevel = -1
            val scope: Scriptable = cx.initStandardObjects()
            cx.evaluateString(scope, script, "algorithm", 1, null)
            val fn = scope.get(function, scope) as? Function ?: return ""
            val jsArgs = args.map { cx.evaluateString(scope, "(" + it.toString() + ")", "argument", 1, null) }
            when (val result = fn.call(cx, scope, scope, jsArgs.toTypedArray())) {
                null, is Undefined -> ""
                is CharSequence -> result.toString()
                else -> NativeJSON.stringify(cx, scope, result, null, null).toString()
            }
        } catch (e: Exception) {
            Log.e(TAG, "call: $function failed: ${e.message}")
            ""
        } finally {
            Context.exit()
        }
    }

    companion object {
        private const val TAG = "TTPJsExecutionManager"
    }
}
