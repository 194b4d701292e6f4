/*
 * Callbacks a driver uses to deliver received bytes and connection-state changes.
 */
package com.example.zicox.cpcl;

public interface IprinterListen {

    void onReceiveData(byte[] data,int length);

    void onBluetoothState(ConnectStateEnum state);
}
