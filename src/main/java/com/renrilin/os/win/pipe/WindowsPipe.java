/*
 * Serves one local client over a Windows named pipe. init builds a DACL for the user, the local
 * system and the administrators, and creates the pipe with it. waitForConnection then blocks until
 * a client opens the pipe, and read and write move bytes. close may be called from another thread
 * while a wait is in progress: it sets closed, opens a client of its own to release
 * ConnectNamedPipe, then disconnects and releases the handle. The closed flag and the connect-wait
 * flag are the state the threads share.
 */
package com.renrilin.os.win.pipe;

import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.pipe.IPipe;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A duplex Windows named pipe "\\.\pipe\<name>" for one client, through the Win32 wrapper. Its DACL lets the given
 * user read and write it, and the local system and administrators do anything.
 */
public class WindowsPipe implements IPipe {

    private static final Logger log = LoggerFactory.getLogger(WindowsPipe.class);

    /**
     * Well-known SIDs of the local system account and the Administrators group.
     */
    private static final String LOCAL_SYSTEM_SID = "S-1-5-18";
    private static final String ADMINISTRATORS_SID = "S-1-5-32-544";
    /**
     * The in and out buffer sizes passed to CreateNamedPipe, 65536 bytes each.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Bytes for the security descriptor, passed to InitializeSecurityDescriptor.
     */
    private static final int SECURITY_DESCRIPTOR_SIZE = 64;

    private final Win32JnaUtility win32 = new Win32JnaUtility();
    private final String userName;
    private final String pipePath;
    /**
     * True while a thread is inside ConnectNamedPipe. close reads it to know whether it must
     * connect a client to release that thread.
     */
    private final AtomicBoolean waitingForConnect = new AtomicBoolean(false);
    /**
     * Volatile so a thread blocked in waitForConnection sees close's write once it is released.
     */
    private volatile boolean closed = false;
    private WinNT.HANDLE handle;
    // referenced by the security attributes, so kept alive as long as the pipe
    private WinNT.ACL acl;
    /**
     * Held in a field for the same reason as acl: the attributes point into its native memory.
     */
    private WinNT.SECURITY_DESCRIPTOR securityDescriptor;

    public WindowsPipe(String userName, String pipeName) {
        this.userName = userName;
        this.pipePath = "\\\\.\\pipe\\" + pipeName;
    }

    @Override
    public void init() throws IOException {
        WinBase.SECURITY_ATTRIBUTES attributes = securityAttributes();
        // One instance only, so a second server with the same name fails here. Remote clients are
        // refused, and the waits block. The timeout of 0 means the system default.
        handle = win32.CreateNamedPipe(pipePath, WinBase.PIPE_ACCESS_DUPLEX,
                WinBase.PIPE_TYPE_BYTE | WinBase.PIPE_READMODE_BYTE | WinBase.PIPE_WAIT | WinBase.PIPE_REJECT_REMOTE_CLIENTS, 1,
                BUFFER_SIZE, BUFFER_SIZE, 0, attributes);
        if (handle == null || win32.INVALID_HANDLE_VALUE().equals(handle)) {
            throw new IOException("CreateNamedPipe failed for " + pipePath + ": " + Kernel32Util.formatMessage(win32.GetLastError()));
        }
        log.debug("Created {} for {}", pipePath, userName);
        // Cleared so that a pipe reopened after close accepts reads and writes again.
        closed = false;
    }

    private WinBase.SECURITY_ATTRIBUTES securityAttributes() throws IOException {
        WinNT.PSID user = lookupAccount(userName);
        WinNT.PSID system = new WinNT.PSID(Advapi32Util.convertStringSidToSid(LOCAL_SYSTEM_SID));
        WinNT.PSID admins = new WinNT.PSID(Advapi32Util.convertStringSidToSid(ADMINISTRATORS_SID));
        // The ACL size is the header plus one allowed-ACE per SID, rounded up to a DWORD boundary
        // as InitializeAcl requires.
        int aclSize = new WinNT.ACL().size();
        for (WinNT.PSID sid : new WinNT.PSID[] { user, system, admins }) {
            aclSize += win32.getAceSize(win32.GetLengthSid(sid));
        }
        aclSize = win32.alignOnDWORD(aclSize);
        acl = new WinNT.ACL(aclSize);
        // The user may only read and write, while the system and administrators get GENERIC_ALL.
        // The first failing step stops the chain, and GetLastError then describes that step.
        if (!win32.InitializeAcl(acl, aclSize, WinNT.ACL_REVISION)
                || !win32.AddAccessAllowedAce(acl, WinNT.ACL_REVISION, WinNT.GENERIC_READ | WinNT.GENERIC_WRITE, user)
                || !win32.AddAccessAllowedAce(acl, WinNT.ACL_REVISION, WinNT.GENERIC_ALL, system)
                || !win32.AddAccessAllowedAce(acl, WinNT.ACL_REVISION, WinNT.GENERIC_ALL, admins)) {
            throw new IOException("Failed to build the access list for " + userName + ": " + Kernel32Util.formatMessage(win32.GetLastError()));
        }
        securityDescriptor = new WinNT.SECURITY_DESCRIPTOR(SECURITY_DESCRIPTOR_SIZE);
        // The DACL is marked present and not defaulted, so exactly this list controls access to
        // the pipe.
        if (!win32.InitializeSecurityDescriptor(securityDescriptor, WinNT.SECURITY_DESCRIPTOR_REVISION)
                || !win32.SetSecurityDescriptorDacl(securityDescriptor, true, acl, false)) {
            throw new IOException("Failed to build the security descriptor: " + Kernel32Util.formatMessage(win32.GetLastError()));
        }
        WinBase.SECURITY_ATTRIBUTES attributes = new WinBase.SECURITY_ATTRIBUTES();
        attributes.dwLength = new WinDef.DWORD(attributes.size());
        attributes.lpSecurityDescriptor = securityDescriptor.getPointer();
        // Child processes do not inherit the pipe handle.
        attributes.bInheritHandle = false;
        return attributes;
    }

    /** The account's SID: a first call gives the sizes, the second fills the buffers. */
    private WinNT.PSID lookupAccount(String accountName) throws IOException {
        IntByReference sidSize = new IntByReference(0);
        IntByReference domainSize = new IntByReference(0);
        PointerByReference use = new PointerByReference();
        // Buffers are null on this call, so it fails and only fills in the sizes; its result is
        // ignored.
        win32.LookupAccountName(null, accountName, null, sidSize, null, domainSize, use);
        // At least one byte is allocated, so a zero size never gives an empty buffer.
        WinNT.PSID sid = new WinNT.PSID(Math.max(sidSize.getValue(), 1));
        // One extra char for the terminator of the domain name.
        char[] domain = new char[domainSize.getValue() + 1];
        if (!win32.LookupAccountName(null, accountName, sid, sidSize, domain, domainSize, use) || !win32.IsValidSid(sid)) {
            throw new IOException("Failed to look up user " + accountName + ": " + Kernel32Util.formatMessage(win32.GetLastError()));
        }
        return sid;
    }

    @Override
    public void waitForConnection() throws IOException {
        // Only one thread may wait at a time, and a second concurrent call is rejected at once.
        if (!waitingForConnect.compareAndSet(false, true)) {
            throw new IllegalStateException("waitForConnection called twice");
        }
        try {
            // ERROR_PIPE_CONNECTED means a client opened the pipe before this call, which also
            // counts as connected.
            boolean connected = win32.ConnectNamedPipe(handle, null) || win32.GetLastError() == WinError.ERROR_PIPE_CONNECTED;
            // close() connects a client of its own to unblock this wait
            if (closed) {
                // Checked before the result: the client close opens makes the connect succeed, and
                // that connection must not be reported as real.
                throw new IOException("Pipe closed while waiting for connection");
            }
            if (!connected) {
                throw new IOException("ConnectNamedPipe failed for " + pipePath + ": " + Kernel32Util.formatMessage(win32.GetLastError()));
            }
        } finally {
            // Cleared on every exit, so a later call may wait again.
            waitingForConnect.set(false);
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (closed) {
            throw new IOException("Pipe is closed");
        }
        IntByReference read = new IntByReference();
        if (!win32.ReadFile(handle, buffer, buffer.length, read, null)) {
            int error = win32.GetLastError();
            if (error == WinError.ERROR_BROKEN_PIPE) {
                // A broken pipe means the client closed its end, reported as end of stream as
                // IPipe asks.
                return -1;
            }
            throw new IOException("ReadFile failed for " + pipePath + ": " + Kernel32Util.formatMessage(error));
        }
        return read.getValue();
    }

    @Override
    public int write(byte[] buffer) throws IOException {
        if (closed) {
            throw new IOException("Pipe is closed");
        }
        IntByReference written = new IntByReference();
        // The flush makes the write fail as well when flushing fails, and it returns only once the
        // client has read what was written.
        if (!win32.WriteFile(handle, buffer, buffer.length, written, null) || !win32.FlushFileBuffers(handle)) {
            throw new IOException("WriteFile failed for " + pipePath + ": " + Kernel32Util.formatMessage(win32.GetLastError()));
        }
        return written.getValue();
    }

    @Override
    public void close() throws IOException {
        // Set first, so that a waiter released by the dummy client sees it and throws.
        closed = true;
        // Returns early when init never succeeded or close already ran, so a second close does
        // nothing.
        if (handle == null) {
            return;
        }
        if (waitingForConnect.get()) {
            WinNT.HANDLE client = win32.CreateFile(pipePath, WinNT.GENERIC_READ | WinNT.GENERIC_WRITE, 0, null,
                    WinNT.OPEN_EXISTING, 0, null);
            // The dummy connection is closed at once, since it exists only to release
            // ConnectNamedPipe.
            if (client != null && !win32.INVALID_HANDLE_VALUE().equals(client)) {
                win32.CloseHandle(client);
            }
        }
        win32.DisconnectNamedPipe(handle);
        win32.CloseHandle(handle);
        // Cleared so that a later close returns early instead of releasing the handle again.
        handle = null;
    }
}
