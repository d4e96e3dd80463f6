/*
 * Loads the native library cpnative64 through JNA and exposes calls that switch impersonation on
 * or off for the current thread.
 */
package com.renrilin.os.win.io

import com.sun.jna.Library
import com.sun.jna.Native

interface ImpersonationLibrary : Library {

  companion object {
    @JvmStatic
    val INSTANCE: ImpersonationLibrary = Native.load("cpnative64", ImpersonationLibrary::class.java)
  }

  fun EnableImpersonationInCurrentThread(): Boolean
  fun DisableImpersonationInCurrentThread(): Boolean
}
