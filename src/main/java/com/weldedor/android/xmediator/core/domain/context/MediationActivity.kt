/*
 * Starts a short-lived activity and lets a coroutine suspend until that activity is visible.
 * createAndWait stores the continuation and then starts the activity. onStart resumes the caller
 * with the activity as its Context and finishes it at once. The most recently created instance
 * stays reachable through instance even after it finishes.
 */
package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class MediationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This reference is kept after finish(), and instance returns it until another
        // MediationActivity is created.
        leakedInstance = this
    }

    override fun onStart() {
        super.onStart()
        continuation?.resume(this)
        // Cleared after resuming so that a later onStart does not resume the same continuation a
        // second time.
        continuation = null
        finish()
    }

    companion object {

        private var leakedInstance: MediationActivity? = null
        private var continuation: CancellableContinuation<Context>? = null
        val instance: Activity? get() = leakedInstance

        // Suspends until the started activity reaches onStart
        suspend fun createAndWait(context: Context) {
            suspendCancellableCoroutine<Context> {
                // Stored before the activity is started, so onStart can find it.
                continuation = it
                create(context)
            }
        }

        private fun create(context: Context) {
            XMediatorLogger.debug(
                Category.mediationActivity,
            ) { "Creating MediationActivity" }
            val intent = Intent(context, MediationActivity::class.java)
            context.startActivity(intent)
        }
    }
}
