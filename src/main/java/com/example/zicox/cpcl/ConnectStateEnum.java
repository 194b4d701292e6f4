/*
 * Link states a driver reports, from NoConnect through Connecting to Connected.
 */
package com.example.zicox.cpcl;

public enum ConnectStateEnum {
    NoConnect,
    Connecting,
    Connected
}
