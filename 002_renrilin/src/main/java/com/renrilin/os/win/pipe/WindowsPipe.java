package com.renrilin.os.win.pipe;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.pipe.IPipe;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A duplex Windows named pipe "\\.\pipe\<name>" for one client. Its DACL lets the given user read and write it, and
 * the local system and administrators do anything.
 */
public class WindowsPipe implements IPipe {

    private static final Logger log = LoggerFactory.getLogger(WindowsPipe.class);

    private static final String LOCAL_SYSTEM_SID = "S-1-5-18";
    private static final String ADMINISTRATORS_SID = "S-1-5-32-544";
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final int ACL_SIZE = 1024;
    private static final int SECURITY_DESCRIPTOR_SIZE = 64;

    private final String userName;
    private final String pipePath;
    private final AtomicBoolean waitingForConnect = new AtomicBoolean(false);
    private volatile boolean closed = false;
    private WinNT.HANDLE handle;
    // referenced by the security attributes, so kept alive as long as the pipe
    private WinNT.ACL acl;
    private WinNT.SECURITY_DESCRIPTOR securityDescriptor;

    public WindowsPipe(String userName, String pipeName) {
        this.userName = userName;
        this.pipePath = "\\\\.\\pipe\\" + pipeName;
    }

    @Override
    public void init() throws IOException {
        WinBase.SECURITY_ATTRIBUTES attributes = securityAttributes();
        handle = Kernel32.INSTANCE.CreateNamedPipe(pipePath, WinBase.PIPE_ACCESS_DUPLEX,
                WinBase.PIPE_TYPE_BYTE | WinBase.PIPE_READMODE_BYTE | WinBase.PIPE_WAIT | WinBase.PIPE_REJECT_REMOTE_CLIENTS, 1,
                BUFFER_SIZE, BUFFER_SIZE, 0, attributes);
        if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
            throw new IOException("CreateNamedPipe failed for " + pipePath + ": " + Kernel32Util.getLastErrorMessage());
        }
        log.debug("Created {} for {}", pipePath, userName);
        closed = false;
    }

    private WinBase.SECURITY_ATTRIBUTES securityAttributes() throws IOException {
        acl = new WinNT.ACL(ACL_SIZE);
        if (!Advapi32.INSTANCE.InitializeAcl(acl, ACL_SIZE, WinNT.ACL_REVISION)
                || !allow(WinNT.GENERIC_READ | WinNT.GENERIC_WRITE, new WinNT.PSID(Advapi32Util.getAccountByName(userName).sid))
                || !allow(WinNT.GENERIC_ALL, new WinNT.PSID(Advapi32Util.convertStringSidToSid(LOCAL_SYSTEM_SID)))
                || !allow(WinNT.GENERIC_ALL, new WinNT.PSID(Advapi32Util.convertStringSidToSid(ADMINISTRATORS_SID)))) {
            throw new IOException("Failed to build the access list for " + userName + ": " + Kernel32Util.getLastErrorMessage());
        }
        securityDescriptor = new WinNT.SECURITY_DESCRIPTOR(SECURITY_DESCRIPTOR_SIZE);
        if (!Advapi32.INSTANCE.InitializeSecurityDescriptor(securityDescriptor, WinNT.SECURITY_DESCRIPTOR_REVISION)
                || !Advapi32.INSTANCE.SetSecurityDescriptorDacl(securityDescriptor, true, acl, false)) {
            throw new IOException("Failed to build the security descriptor: " + Kernel32Util.getLastErrorMessage());
        }
        WinBase.SECURITY_ATTRIBUTES attributes = new WinBase.SECURITY_ATTRIBUTES();
        attributes.dwLength = new WinDef.DWORD(attributes.size());
        attributes.lpSecurityDescriptor = securityDescriptor.getPointer();
        attributes.bInheritHandle = false;
        return attributes;
    }

    private boolean allow(int access, WinNT.PSID sid) {
        return Advapi32.INSTANCE.AddAccessAllowedAce(acl, WinNT.ACL_REVISION, access, sid);
    }

    @Override
    public void waitForConnection() throws IOException {
        if (!waitingForConnect.compareAndSet(false, true)) {
            throw new IllegalStateException("waitForConnection called twice");
        }
        try {
            boolean connected = Kernel32.INSTANCE.ConnectNamedPipe(handle, null)
                    || Kernel32.INSTANCE.GetLastError() == WinError.ERROR_PIPE_CONNECTED;
            // close() connects a client of its own to unblock this wait
            if (closed) {
                throw new IOException("Pipe closed while waiting for connection");
            }
            if (!connected) {
                throw new IOException("ConnectNamedPipe failed for " + pipePath + ": " + Kernel32Util.getLastErrorMessage());
            }
        } finally {
            waitingForConnect.set(false);
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (closed) {
            throw new IOException("Pipe is closed");
        }
        IntByReference read = new IntByReference();
        if (!Kernel32.INSTANCE.ReadFile(handle, buffer, buffer.length, read, null)) {
            int error = Kernel32.INSTANCE.GetLastError();
            if (error == WinError.ERROR_BROKEN_PIPE) {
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
        if (!Kernel32.INSTANCE.WriteFile(handle, buffer, buffer.length, written, null)) {
            throw new IOException("WriteFile failed for " + pipePath + ": " + Kernel32Util.getLastErrorMessage());
        }
        return written.getValue();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (handle == null) {
            return;
        }
        if (waitingForConnect.get()) {
            WinNT.HANDLE client = Kernel32.INSTANCE.CreateFile(pipePath, WinNT.GENERIC_READ | WinNT.GENERIC_WRITE, 0, null,
                    WinNT.OPEN_EXISTING, 0, null);
            if (client != null && !WinBase.INVALID_HANDLE_VALUE.equals(client)) {
                Kernel32.INSTANCE.CloseHandle(client);
            }
        }
        Kernel32.INSTANCE.DisconnectNamedPipe(handle);
        Kernel32.INSTANCE.CloseHandle(handle);
        handle = null;
    }
}
