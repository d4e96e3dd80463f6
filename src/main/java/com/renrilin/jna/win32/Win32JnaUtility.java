/*
 * Forwards Win32 calls to JNA's Kernel32 and Advapi32 instances or their Util helpers, one method
 * per call, with no state of its own. CreateFile, FindFirstFile, GetFileAttributes,
 * SetFileAttributes, GetDriveType and GetDiskFreeSpaceEx send their path through
 * resolveLongFilePath, which adds the \\?\ prefix once a path reaches 260 characters. The
 * security, account and named-pipe methods pass their strings on unchanged. Failures come back as
 * return values, so a caller that wants the reason calls GetLastError next, before any other Win32
 * call on the same thread.
 */
package com.renrilin.jna.win32;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinBase.OVERLAPPED;
import com.sun.jna.platform.win32.WinBase.SECURITY_ATTRIBUTES;
import com.sun.jna.platform.win32.WinBase.SYSTEM_INFO;
import com.sun.jna.platform.win32.WinBase.WIN32_FIND_DATA;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinNT.ACL;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinNT.LARGE_INTEGER;
import com.sun.jna.platform.win32.WinNT.PSID;
import com.sun.jna.platform.win32.WinNT.SECURITY_DESCRIPTOR;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;

/**
 * This class is a simple wrapper interface to our Win32 API calls. This class merely delegates to the
 * static JNA wrappers.
 */
public class Win32JnaUtility {

	/**
	 * Attribute bit masks, meant to be ANDed with the int that GetFileAttributes returns.
	 */
	public static final int FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS = 0x400000;
	public static final int FILE_ATTRIBUTE_OFFLINE = 0x1000;

	public boolean CloseHandle(final HANDLE hObject) {
		return Kernel32.INSTANCE.CloseHandle(hObject);
	}

	/**
	 * The path is passed through resolveLongFilePath first. On failure Windows returns
	 * INVALID_HANDLE_VALUE, which callers compare with equals against INVALID_HANDLE_VALUE().
	 */
	public HANDLE CreateFile(final String lpFileName, final int dwDesiredAccess, final int dwShareMode, final SECURITY_ATTRIBUTES lpSecurityAttributes, final int dwCreationDisposition, final int dwFlagsAndAttributes, final HANDLE hTemplateFile) {
		return Kernel32.INSTANCE.CreateFile(resolveLongFilePath(lpFileName), dwDesiredAccess, dwShareMode, lpSecurityAttributes, dwCreationDisposition, dwFlagsAndAttributes, hTemplateFile);
	}

	public HANDLE CreateFileMapping(final HANDLE hFile, final SECURITY_ATTRIBUTES lpAttributes, final int flProtect, final int dwMaximumSizeHigh, final int dwMaximumSizeLow, final String lpName) {
		return Kernel32.INSTANCE.CreateFileMapping(hFile, lpAttributes, flProtect, dwMaximumSizeHigh, dwMaximumSizeLow, lpName);
	}

	/**
	 * Windows writes into the raw output pointer, so a caller that passes a JNA Structure's
	 * pointer must call read() afterwards to see the fields.
	 */
	public boolean DeviceIoControl(final HANDLE hDevice, final int dwIoControlCode, final Pointer lpInBuffer, final int nInBufferSize, final Pointer lpOutBuffer, final int nOutBufferSize, final IntByReference lpBytesReturned, final Pointer lpOverlapped) {
		return Kernel32.INSTANCE.DeviceIoControl(hDevice, dwIoControlCode, lpInBuffer, nInBufferSize, lpOutBuffer, nOutBufferSize, lpBytesReturned, lpOverlapped);
	}

	public boolean FindClose(final HANDLE hFindFile) {
		return Kernel32.INSTANCE.FindClose(hFindFile);
	}

	/**
	 * The handle this returns must be released with FindClose, not CloseHandle. lpFindFileData
	 * must be large enough for a WIN32_FIND_DATA, which pointerToWIN32_FIND_DATA then lays over
	 * the same memory.
	 */
	public HANDLE FindFirstFile(final String lpFileName, final Pointer lpFindFileData) {
		return Kernel32.INSTANCE.FindFirstFile(resolveLongFilePath(lpFileName), lpFindFileData);
	}

	/**
	 * Releases LocalAlloc memory, such as the string from ConvertSidToStringSid or the security
	 * descriptor returned by GetNamedSecurityInfo.
	 */
	public void freeLocalMemory(final Pointer ptr) {
		Kernel32Util.freeLocalMemory(ptr);
	}

	/**
	 * The value is per thread and shows whatever Win32 call last failed on it, so read it right
	 * after the call in question.
	 */
	public int GetLastError() {
		return Kernel32.INSTANCE.GetLastError();
	}

	/**
	 * Native memory that JNA frees when the Memory object is garbage collected.
	 */
	public Memory getMemory(final int size) {
		return new Memory(size);
	}

	/**
	 * Returns a Win32 error code, where 0 means success, rather than a boolean. The owner, group
	 * and DACL pointers point into the descriptor returned through ppSecurityDescriptor, so use
	 * them before passing that descriptor to freeLocalMemory.
	 */
	public int GetNamedSecurityInfo(final String pObjectName, final int ObjectType, final int SecurityInfo, final PointerByReference ppsidOwner, final PointerByReference ppsidGroup, final PointerByReference ppDacl, final PointerByReference ppSacl, final PointerByReference ppSecurityDescriptor) {
		return Advapi32.INSTANCE.GetNamedSecurityInfo(pObjectName, ObjectType, SecurityInfo, ppsidOwner, ppsidGroup, ppDacl, ppSacl, ppSecurityDescriptor);
	}

	/**
	 * Also returns an error code, where 0 means success.
	 */
	public int SetNamedSecurityInfo(final String pObjectName, final int ObjectType, final int SecurityInfo, final Pointer ppsidOwner, final Pointer ppsidGroup, final Pointer ppDacl, final Pointer ppSacl) {
		return Advapi32.INSTANCE.SetNamedSecurityInfo(pObjectName, ObjectType, SecurityInfo, ppsidOwner, ppsidGroup, ppDacl, ppSacl);
	}

	public HANDLE INVALID_HANDLE_VALUE() {
		return WinBase.INVALID_HANDLE_VALUE;
	}

	/**
	 * Buffer sizes are in characters. If a buffer is too small the call returns false and updates
	 * cchName or cchReferencedDomainName to the size it needs, so a second call with larger arrays
	 * can succeed.
	 */
	public boolean LookupAccountSid(final String lpSystemName, final PSID Sid, final char[] lpName, final IntByReference cchName, final char[] ReferencedDomainName, final IntByReference cchReferencedDomainName, final PointerByReference peUse) {
		return Advapi32.INSTANCE.LookupAccountSid(lpSystemName, Sid, lpName, cchName, ReferencedDomainName, cchReferencedDomainName, peUse);
	}

	/**
	 * Returns null on failure, and the view must later go to UnmapViewOfFile. The offset must be a
	 * multiple of GetAllocationGranularity().
	 */
	public Pointer MapViewOfFile(final HANDLE hFileMappingObject, final int dwDesiredAccess, final int dwFileOffsetHigh, final int dwFileOffsetLow, final int dwNumberOfBytesToMap) {
		return Kernel32.INSTANCE.MapViewOfFile(hFileMappingObject, dwDesiredAccess, dwFileOffsetHigh, dwFileOffsetLow, dwNumberOfBytesToMap);
	}

	/**
	 * Returns -1, with every bit set, when the attributes cannot be read.
	 */
	public int GetFileAttributes(final String lpFileName) {
		return Kernel32.INSTANCE.GetFileAttributes(resolveLongFilePath(lpFileName));
	}

	public boolean GetFileInformationByHandleEx(final HANDLE hFile, final int FileInformationClass, final Pointer lpFileInformation, final DWORD dwBufferSize) {
		return Kernel32.INSTANCE.GetFileInformationByHandleEx(hFile, FileInformationClass, lpFileInformation, dwBufferSize);
	}

	public WIN32_FIND_DATA pointerToWIN32_FIND_DATA(final Pointer memory) {
		return new WIN32_FIND_DATA(memory);
	}

	/**
	 * The success flag from Windows is discarded.
	 */
	public void UnmapViewOfFile(final Pointer lpBaseAddress) {
		Kernel32.INSTANCE.UnmapViewOfFile(lpBaseAddress);
	}

	/**
	 * Returns INVALID_HANDLE_VALUE on failure. The name is used as given.
	 */
	public HANDLE CreateNamedPipe(final String lpName, final int dwOpenMode, final int dwPipeMode, final int nMaxInstances, final int nOutBufferSize,
			final int nInBufferSize, final int nDefaultTimeOut, final SECURITY_ATTRIBUTES lpSecurityAttributes) {
		return Kernel32.INSTANCE.CreateNamedPipe(lpName, dwOpenMode, dwPipeMode, nMaxInstances, nOutBufferSize, nInBufferSize, nDefaultTimeOut, lpSecurityAttributes);
	}

	/**
	 * If a client connects between CreateNamedPipe and this call, Windows returns false with
	 * ERROR_PIPE_CONNECTED, and the pipe is connected all the same.
	 */
	public boolean ConnectNamedPipe(final HANDLE hNamedPipe, final OVERLAPPED lpOverlapped) {
		return Kernel32.INSTANCE.ConnectNamedPipe(hNamedPipe, lpOverlapped);
	}

	/**
	 * The byte array serves as the native buffer, so nNumberOfBytesToRead must not exceed
	 * lpBuffer.length. lpNumberOfBytesRead reports how many bytes arrived.
	 */
	public boolean ReadFile(final HANDLE hFile, final byte[] lpBuffer, final int nNumberOfBytesToRead, final IntByReference lpNumberOfBytesRead,
			final OVERLAPPED lpOverlapped) {
		return Kernel32.INSTANCE.ReadFile(hFile, lpBuffer, nNumberOfBytesToRead, lpNumberOfBytesRead, lpOverlapped);
	}

	public boolean WriteFile(final HANDLE hFile, final byte[] lpBuffer, final int nNumberOfBytesToWrite, final IntByReference lpNumberOfBytesWritten,
			final OVERLAPPED lpOverlapped) {
		return Kernel32.INSTANCE.WriteFile(hFile, lpBuffer, nNumberOfBytesToWrite, lpNumberOfBytesWritten, lpOverlapped);
	}

	public boolean FlushFileBuffers(final HANDLE hFile) {
		return Kernel32.INSTANCE.FlushFileBuffers(hFile);
	}

	/**
	 * Disconnecting discards data the client has not yet read, so call FlushFileBuffers first when
	 * the client must receive everything written.
	 */
	public boolean DisconnectNamedPipe(final HANDLE hNamedPipe) {
		return Kernel32.INSTANCE.DisconnectNamedPipe(hNamedPipe);
	}

	/**
	 * This follows the same two-call pattern as LookupAccountSid, except that cbSid counts bytes.
	 */
	public boolean LookupAccountName(final String lpSystemName, final String lpAccountName, final PSID Sid, final IntByReference cbSid,
			final char[] ReferencedDomainName, final IntByReference cchReferencedDomainName, final PointerByReference peUse) {
		return Advapi32.INSTANCE.LookupAccountName(lpSystemName, lpAccountName, Sid, cbSid, ReferencedDomainName, cchReferencedDomainName, peUse);
	}

	public int GetLengthSid(final PSID pSid) {
		return Advapi32.INSTANCE.GetLengthSid(pSid);
	}

	/**
	 * nAclLength is the ACL header size plus getAceSize(GetLengthSid(sid)) for each entry, rounded
	 * up with alignOnDWORD.
	 */
	public boolean InitializeAcl(final ACL pAcl, final int nAclLength, final int dwAclRevision) {
		return Advapi32.INSTANCE.InitializeAcl(pAcl, nAclLength, dwAclRevision);
	}

	public boolean AddAccessAllowedAce(final ACL pAcl, final int dwAceRevision, final int AccessMask, final PSID pSid) {
		return Advapi32.INSTANCE.AddAccessAllowedAce(pAcl, dwAceRevision, AccessMask, pSid);
	}

	public boolean InitializeSecurityDescriptor(final SECURITY_DESCRIPTOR pSecurityDescriptor, final int dwRevision) {
		return Advapi32.INSTANCE.InitializeSecurityDescriptor(pSecurityDescriptor, dwRevision);
	}

	/**
	 * Call InitializeSecurityDescriptor first. The descriptor refers to pDacl rather than holding
	 * a copy of it, so the ACL must stay alive while the descriptor is in use.
	 */
	public boolean SetSecurityDescriptorDacl(final SECURITY_DESCRIPTOR pSecurityDescriptor, final boolean bDaclPresent, final ACL pDacl, final boolean bDaclDefaulted) {
		return Advapi32.INSTANCE.SetSecurityDescriptorDacl(pSecurityDescriptor, bDaclPresent, pDacl, bDaclDefaulted);
	}

	public boolean IsValidSid(final PSID pSid) {
		return Advapi32.INSTANCE.IsValidSid(pSid);
	}

	/**
	 * The resulting string is allocated with LocalAlloc and is released with freeLocalMemory.
	 */
	public boolean ConvertSidToStringSid(final PSID Sid, final PointerByReference StringSid) {
		return Advapi32.INSTANCE.ConvertSidToStringSid(Sid, StringSid);
	}

	public int getAceSize(final int sidLength) {
		return Advapi32Util.getAceSize(sidLength);
	}

	public int alignOnDWORD(final int cbAcl) {
		return Advapi32Util.alignOnDWORD(cbAcl);
	}

	/**
	 * Leaves the data in the pipe. lpBytesAvail shows how much a following ReadFile could take.
	 */
	public boolean PeekNamedPipe(final HANDLE hNamedPipe, final byte[] lpBuffer, final int nBufferSize, final IntByReference lpBytesRead,
			final IntByReference lpTotalBytesAvail, final IntByReference lpBytesLeftThisMessage) {
		return Kernel32.INSTANCE.PeekNamedPipe(hNamedPipe, lpBuffer, nBufferSize, lpBytesRead, lpTotalBytesAvail, lpBytesLeftThisMessage);
	}

	/**
	 * Returned as a long because the Win32 DWORD is unsigned.
	 */
	public long GetCurrentProcessId() {
		return Kernel32.INSTANCE.GetCurrentProcessId();
	}

	public boolean SetFileAttributes(final String lpFileName, final int fileAttributes) {
		return Kernel32.INSTANCE.SetFileAttributes(resolveLongFilePath(lpFileName), new DWORD(fileAttributes));
	}

	public boolean AddAce(final ACL pAcl, final int dwAceRevision, final int dwStartingAceIndex, final Pointer pAceList, final int nAceListLength) {
		return Advapi32.INSTANCE.AddAce(pAcl, dwAceRevision, dwStartingAceIndex, pAceList, nAceListLength);
	}

	/**
	 * Offsets passed to MapViewOfFile must be multiples of this value. For example, with a
	 * granularity of 65536, reaching offset 100000 means mapping from 65536 and skipping 34464
	 * bytes.
	 */
	public int GetAllocationGranularity() {
		final SYSTEM_INFO si = new SYSTEM_INFO();
		Kernel32.INSTANCE.GetSystemInfo(si);
		return si.dwAllocationGranularity.intValue();
	}

	/**
	 * Resolves a long file path to support file paths longer than 260 characters
	 */
	public String resolveLongFilePath(final File file) {
		// The path is made absolute before its length is measured, so a short relative name can
		// still cross the limit.
		return resolveLongFilePath(file.getAbsolutePath());
	}

	/**
	 * Resolves a long file path to support file paths longer than 260 characters
	 */
	private String resolveLongFilePath(String absolutePath) {
		// MAX_PATH is 260 and includes the terminating NUL. A 259-character path passes unchanged,
		// while a 260-character one gets the prefix.
		if (absolutePath.length() < 260) { return absolutePath; }
		absolutePath = getPrefixedFilePath(absolutePath);
		return absolutePath;
	}

	/**
	 * Unlike resolveLongFilePath, this adds the prefix whatever the path's length.
	 */
	public String getPrefixedFilePath(final File file) {
		return getPrefixedFilePath(file.getAbsolutePath());
	}

	private String getPrefixedFilePath(String absolutePath) {
		// "\\?\C:\x" stays as it is, "\\server\share\f" becomes "\\?\UNC\server\share\f", and
		// "C:\dir\f" becomes "\\?\C:\dir\f". With the prefix, Windows skips its own path parsing,
		// so the path needs backslashes rather than forward slashes.
		if (absolutePath.startsWith("\\\\?\\")) {
			// already prefixed
		} else if (absolutePath.startsWith("\\\\")) {
			// in-computer UNC path
			absolutePath = "\\\\?\\UNC\\" + absolutePath.substring(2);
		} else {
			// regular
			absolutePath = "\\\\?\\" + absolutePath;
		}
		return absolutePath;
	}

	/**
	 * The ACL reads memory owned by the security descriptor that GetNamedSecurityInfo returned, so
	 * it is valid only until that descriptor is freed.
	 */
	public ACL getACLfromDACLPtr(final PointerByReference ppDacl) {
		return new ACL(ppDacl.getValue());
	}

	/**
	 * Returns a pseudo-handle for the current process, which does not need CloseHandle.
	 */
	public HANDLE GetCurrentProcess() {
		return Kernel32.INSTANCE.GetCurrentProcess();
	}

	/**
	 * Expects a root path with a trailing backslash, such as "C:\".
	 */
	public int GetDriveType(final String lpRootPathName) {
		return Kernel32.INSTANCE.GetDriveType(resolveLongFilePath(lpRootPathName));
	}

	/**
	 * lpFreeBytesAvailable counts only what the calling user may use under quotas, and it can be
	 * smaller than lpTotalNumberOfFreeBytes.
	 */
	public boolean GetDiskFreeSpaceEx(final String lpDirectoryName, final LARGE_INTEGER lpFreeBytesAvailable, final LARGE_INTEGER lpTotalNumberOfBytes, final LARGE_INTEGER lpTotalNumberOfFreeBytes) {
		return Kernel32.INSTANCE.GetDiskFreeSpaceEx(resolveLongFilePath(lpDirectoryName), lpFreeBytesAvailable, lpTotalNumberOfBytes, lpTotalNumberOfFreeBytes);
	}
}
