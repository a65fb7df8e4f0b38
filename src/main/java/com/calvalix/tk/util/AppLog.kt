/*
 * Thin wrappers over android.util.Log that put one fixed prefix before every tag, so all of the
 * app's lines can be filtered together.
 */
package com.calvalix.tk.util

import android.util.Log

/** Log lines under one tag prefix. */
object AppLog {
    fun d(tag: String, msg: String) {
        Log.d("TT/$tag", msg)
    }

    fun i(tag: String, msg: String) {
        Log.i("TT/$tag", msg)
    }

    fun w(tag: String, msg: String, e: Throwable? = null) {
        Log.w("TT/$tag", msg, e)
    }

    fun e(tag: String, msg: String, e: Throwable? = null) {
        Log.e("TT/$tag", msg, e)
    }
}
