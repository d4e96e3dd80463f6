/*
 * Lets the running process read and change its own scheduling priority class and priority-boost
 * setting by calling four kernel32 functions through JNA. The constructor binds those functions to
 * a private interface, and a failed binding aborts construction, so every public method can rely
 * on the bound library. Each call first takes the current-process handle from the JNA utility and
 * passes it as the target process. The PriorityClass enum carries the raw DWORD for each class,
 * used in both directions: it is sent to SetPriorityClass and matched against what
 * GetPriorityClass returns.
 */
package com.renrilin.os.win.process;

import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef.BOOLByReference;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinNT.HANDLE;

public class ProcessThreadsApi {

    /**
     * Supplies the current-process handle and the last Win32 error code used by the calls below.
     */
    private final Win32JnaUtility jna = new Win32JnaUtility();

    /**
     * JNA maps these method names and signatures onto the kernel32 exports of the same names when
     * the library is loaded.
     */
    private interface _Library extends Library {
        public boolean SetProcessPriorityBoost(HANDLE process, boolean disablePriorityBoost);

        public boolean GetProcessPriorityBoost(HANDLE process, BOOLByReference disablePriorityBoost);

        public boolean SetPriorityClass(HANDLE process, DWORD priorityClass);

        public DWORD GetPriorityClass(HANDLE process);
    }

    public static enum PriorityClass {
        ABOVE_NORMAL_PRIORITY_CLASS(0x00008000), BELOW_NORMAL_PRIORITY_CLASS(0x00004000), HIGH_PRIORITY_CLASS(0x00000080), IDLE_PRIORITY_CLASS(0x00000040), NORMAL_PRIORITY_CLASS(0x00000020), PROCESS_MODE_BACKGROUND_BEGIN(
                0x00100000), PROCESS_MODE_BACKGROUND_END(0x00200000), REALTIME_PRIORITY_CLASS(0x00000100), UNKNOWN(-1);

        private final DWORD value;

        PriorityClass(final long value) {
            this.value = new DWORD(value);
        }

        public DWORD getValue() {
            return value;
        }

        /**
         * An overload taking DWORD rather than an override of Object.equals, so getFromDword
         * reaches it because its argument is statically typed DWORD.
         */
        public boolean equals(DWORD other) {
            return this.value.equals(other);
        }

        /**
         * Compares the value against each constant in turn; any value that matches none of them
         * yields UNKNOWN rather than null.
         */
        protected static PriorityClass getFromDword(DWORD value) {
            if (PriorityClass.ABOVE_NORMAL_PRIORITY_CLASS.equals(value)) {
                return PriorityClass.ABOVE_NORMAL_PRIORITY_CLASS;
            } else if (PriorityClass.BELOW_NORMAL_PRIORITY_CLASS.equals(value)) {
                return PriorityClass.BELOW_NORMAL_PRIORITY_CLASS;
            } else if (PriorityClass.HIGH_PRIORITY_CLASS.equals(value)) {
                return PriorityClass.HIGH_PRIORITY_CLASS;
            } else if (PriorityClass.IDLE_PRIORITY_CLASS.equals(value)) {
                return PriorityClass.IDLE_PRIORITY_CLASS;
            } else if (PriorityClass.NORMAL_PRIORITY_CLASS.equals(value)) {
                return PriorityClass.NORMAL_PRIORITY_CLASS;
            } else if (PriorityClass.PROCESS_MODE_BACKGROUND_BEGIN.equals(value)) {
                return PriorityClass.PROCESS_MODE_BACKGROUND_BEGIN;
            } else if (PriorityClass.PROCESS_MODE_BACKGROUND_END.equals(value)) {
                return PriorityClass.PROCESS_MODE_BACKGROUND_END;
            } else if (PriorityClass.REALTIME_PRIORITY_CLASS.equals(value)) {
                return PriorityClass.REALTIME_PRIORITY_CLASS;
            }
            return PriorityClass.UNKNOWN;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(ProcessThreadsApi.class);

    /**
     * Set only by the constructor.
     */
    private _Library processThreadApiLibrary;

    /**
     * Both Exception and UnsatisfiedLinkError are caught so that a missing DLL or export surfaces
     * as one checked Exception whose message carries the cause text.
     */
    public ProcessThreadsApi() throws Exception {
        try {
            processThreadApiLibrary = Native.loadLibrary("kernel32", _Library.class);
            log.info("Loaded ProcessThreadApi.");
        } catch (final Exception | UnsatisfiedLinkError e) {
            throw new Exception("Problem initializing ProcessThreadApi library - e=" + e);
        }
    }

    /**
     * The native function takes a "disable" flag, so the argument is inverted: passing true sends
     * false and turns boosting on.
     */
    public boolean setPriorityBoost(boolean enable) {
        HANDLE curProcess = jna.GetCurrentProcess();
        return processThreadApiLibrary.SetProcessPriorityBoost(curProcess, !enable);
    }

    public boolean getPriorityBoost() {
        HANDLE curProcess = jna.GetCurrentProcess();
        BOOLByReference disablePriorityBoost = new BOOLByReference();
        boolean result = processThreadApiLibrary.GetProcessPriorityBoost(curProcess, disablePriorityBoost);
        // On failure the error code is logged and false is returned, which callers cannot tell
        // apart from boosting being disabled.
        if (!result) {
            int error = jna.GetLastError();
            log.error("Issue calling Win32API GetProcessPriorityBoost to get value. error={}", error);
            return false;
        }
        //The API reports whether the boost is disabled, so the opposite is returned
        return !(disablePriorityBoost.getValue().booleanValue());
    }

    /**
     * Returns the native success flag unchanged and does not log failures.
     */
    public boolean setPriorityClass(PriorityClass priorityClass) {
        HANDLE curProcess = jna.GetCurrentProcess();
        return processThreadApiLibrary.SetPriorityClass(curProcess, priorityClass.getValue());
    }

    /**
     * The returned DWORD is mapped back to an enum constant, so an unrecognised value comes back
     * as UNKNOWN.
     */
    public PriorityClass getPriorityClass() {
        HANDLE curProcess = jna.GetCurrentProcess();
        DWORD result = processThreadApiLibrary.GetPriorityClass(curProcess);
        return PriorityClass.getFromDword(result);
    }
}
