/*
 * Runs a Callable with impersonation enabled on the current thread through ImpersonationLibrary,
 * and disables it in a finally block whether the call returns or throws. The one-argument form
 * wraps every exception in RuntimeException, including its own IllegalStateException for a failed
 * enable. The two-argument form lets exceptions of the given class through unchanged, rethrows a
 * cause of that class, and wraps anything else.
 */
package com.renrilin.os.file

import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.win.io.ImpersonationLibrary
import java.util.Arrays
import java.util.concurrent.Callable

object Impersonation {
	private val log: Logger = LoggerFactory.getLogger(Impersonation::class.java)

	@JvmStatic
	fun <T> impersonate(item: Callable<T>): T {
		try {
			if(!ImpersonationLibrary.INSTANCE.EnableImpersonationInCurrentThread()) {
				log.error("Could not impersonate current thread.  Callstack: ${Arrays.toString(Thread.currentThread().stackTrace)}")
				throw IllegalStateException("Could not impersonate current thread.")
			}
			return item.call()
		} catch(e: Exception) {
			throw RuntimeException(e)
		} finally {
			// Runs even when enabling failed, so Disable follows every Enable attempt.
			ImpersonationLibrary.INSTANCE.DisableImpersonationInCurrentThread()
		}
	}

	@JvmStatic
	fun <T, E: Exception> impersonate(exceptionClass: Class<E>, item: Callable<T>): T {
		try {
			if(!ImpersonationLibrary.INSTANCE.EnableImpersonationInCurrentThread()) {
				log.error("Could not impersonate current thread.  Callstack: ${Arrays.toString(Thread.currentThread().stackTrace)}")
				throw IllegalStateException("Could not impersonate current thread.")
			}
			return item.call()
		} catch(e: Exception) {

			// An exceptionClass instance, subclasses included, is rethrown as is; anything else
			// takes the unwrapping path.
			return if(exceptionClass.isInstance(e)) {
				throw e;
			} else {
				// Example: with IOException requested, a wrapper whose cause is an IOException
				// rethrows that IOException, while an IllegalStateException that has no cause
				// becomes a RuntimeException.
				if(e.cause != null) throw castException(exceptionClass, e.cause!!) else throw RuntimeException(e)
			}
		} finally {
			ImpersonationLibrary.INSTANCE.DisableImpersonationInCurrentThread()
		}
	}

	private fun <E : Exception> castException(exceptionClass: Class<E>, throwable: Throwable): E {
		try {
			// The given throwable is the cause of the caught exception; a mismatch is wrapped in
			// RuntimeException.
			return exceptionClass.cast(throwable)
		} catch(e: ClassCastException) {
			throw RuntimeException(throwable)
		}
	}
}
