/*
 * Exposes only two read accessors; parsing the text is left to whoever consumes the packet.
 */
package com.renrilin.setting;

/**
 * A setting as received: its key (the setting's name) and its raw text value.
 */
public interface ISettingPacket {

    String getKey();

    String getValue();
}
