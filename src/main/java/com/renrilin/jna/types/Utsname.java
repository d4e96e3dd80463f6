/*
 * Immutable holder for five uname fields: system name, node name, release, version and machine,
 * each taken from its own fixed-length native slot.
 */
package com.renrilin.jna.types;

/**
 * The names uname(2) reports for the running system.
 */
public class Utsname {

	private final String sysname;
	private final String nodename;
	private final String release;
	private final String version;
	/**
	 * Hardware identifier, such as x86_64 or arm64.
	 */
	private final String machine;

	public Utsname(String sysname, String nodename, String release, String version, String machine) {
		this.sysname = sysname;
		this.nodename = nodename;
		this.release = release;
		this.version = version;
		this.machine = machine;
	}

	public String getSysname() {
		return sysname;
	}

	public String getNodename() {
		return nodename;
	}

	public String getRelease() {
		return release;
	}

	public String getVersion() {
		return version;
	}

	public String getMachine() {
		return machine;
	}
}
