/*
 * Classifies a Windows path by its kind of reparse point, with OTHER for kinds not listed.
 */
package com.renrilin.jna.win32;

/**
 * Kind of Windows reparse point found by ReparsePointUtility.
 */
public enum ReparsePointType {
	NOT_A_REPARSE_POINT, MOUNT_POINT, SYMLINK, OTHER
}
