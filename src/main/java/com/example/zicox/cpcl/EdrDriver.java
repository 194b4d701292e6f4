/*
 * Connects to a Bluetooth device over an RFCOMM socket, passes incoming bytes to an
 * IprinterListen, and accepts writes from any thread. run() must follow setbluetoothDevice. It
 * reports Connecting, then Connected or NoConnect, and then stays in the recv polling loop until
 * an error ends it. readmsg shares the input stream with that loop: while the ms_timeout field is
 * non-zero, recv stops reading so that readmsg gets the bytes. disconnect closes the streams and
 * the socket and always reports NoConnect to the listener.
 */
package com.example.zicox.cpcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class EdrDriver extends BaseDriver {
    /**
     * Serial Port Profile UUID, the service record that the RFCOMM socket connects to.
     */
    private final UUID uuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private IprinterListen printerListen;
    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set by run and disconnect, and recv loops only while it is Connected. getConnectState does
     * not read this field and asks the socket instead.
     */
    private ConnectStateEnum connectstate;
    /**
     * Written by the thread calling readmsg and read by the recv thread, hence volatile. Any
     * non-zero value pauses recv.
     */
    private volatile int ms_timeout;

    public EdrDriver(IprinterListen  listener) {
        this.printerListen = listener;
        ms_timeout = 0;
    }

    public void setbluetoothDevice(BluetoothDevice mbluetoothDevice) {
        this.bluetoothDevice = mbluetoothDevice;
    }

    private void connect(BluetoothDevice mbluetoothDevice) {
        // Discovery is cancelled first because an ongoing scan slows down or disturbs a socket
        // connect.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        try {
            bluetoothSocket = mbluetoothDevice
                    .createRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();
            inputStream = bluetoothSocket.getInputStream();
            outputStream = bluetoothSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // disconnect already sets NoConnect and reports it, and run checks that state to stop.
            disconnect();
            connectstate = ConnectStateEnum.NoConnect;
        }
    }

    @Override
    public void run() {
        super.run();
        connectstate = ConnectStateEnum.Connecting;
        printerListen.onBluetoothState(connectstate);
        connect(bluetoothDevice);
        // connection failed: NoConnect has already been reported
        if (connectstate == ConnectStateEnum.NoConnect) {
            return;
        }

        connectstate = ConnectStateEnum.Connected;
        printerListen.onBluetoothState(connectstate);

        recv();
    }

    /**
     * Reads only while ms_timeout is 0 and the stream has bytes, so the 20 ms loop yields the
     * stream to a pending readmsg. Any exception ends the loop.
     */
    private void recv() {
        while (bluetoothSocket != null
                && connectstate == ConnectStateEnum.Connected) {
            // Reads up to 1024 bytes per pass. A fresh array is made each pass, so the listener
            // may keep the one it receives.
            byte[] buffer = new byte[1024];
            int count = 0;
            try {
                // Checking available() first means read does not block and hold the stream while
                // readmsg wants it.
                if (ms_timeout == 0 && inputStream.available() > 0) {
                    if ((count = inputStream.read(buffer)) != -1) {
                        printerListen.onReceiveData(buffer, count);
                    }
                }
                // The sleep runs on every pass, even after data, so the loop reads at most about
                // 50 times a second.
                Thread.sleep(20);
            } catch (IOException e) {
                e.printStackTrace();
                if (connectstate == ConnectStateEnum.Connected)
                    disconnect();
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (connectstate == ConnectStateEnum.Connected)
                    disconnect();
                return;
            } catch (Exception e) {
                e.printStackTrace();

                if (connectstate == ConnectStateEnum.Connected)
                    disconnect();
                return;
            }
        }
    }

    /**
     * Polls every 20 ms for ms_timeout/20 tries, e.g. 1000 gives 50. Under 20 it returns null at
     * once. A failed read disconnects and returns null. Both exits reset ms_timeout so recv
     * resumes.
     */
    public byte[] readmsg(int ms_timeout) {
        // The parameter shadows the field, and writing this.ms_timeout is what pauses recv.
        this.ms_timeout = ms_timeout;
        byte[] buffer = null;
        for (int i = 0; i < ms_timeout / 20; i++) {
            try {
                // Once the stream exists, the first pass returns whatever input2byte yields; the
                // loop only waits while inputStream is still null.
                if (inputStream != null) {
                    buffer = input2byte(inputStream);
                    this.ms_timeout = 0;
                    return buffer;
                }
            } catch (Exception e) {
                e.printStackTrace();
                disconnect();
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.ms_timeout = 0;
        return null;
    }

    /**
     * Synchronized so that writes from writeASync threads do not interleave on the stream. Before
     * a connection, outputStream is null and the call does nothing.
     */
    public synchronized void write(byte[] data)
    {
        if (outputStream != null) {
            try {
                outputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                disconnect();
            }
        }
    }

    public synchronized void write(byte[] data, int length)
    {
        if (outputStream != null) {
            try {
                outputStream.write(data,0,length);
            } catch (IOException e) {
                e.printStackTrace();
                disconnect();
            }

        }
    }

    /**
     * Each call starts its own thread, so several calls may finish in any order, but write's lock
     * keeps each buffer whole.
     */
    public void writeASync(final byte[] data, final int length) {
        new Thread() {
            @Override
            public void run() {

                write(data,length);
            }
        }.start();
    }

    /**
     * Each close has its own try, so one failure does not skip the rest. It runs even when nothing
     * is open, and the listener is notified on every call.
     */
    public void disconnect() {
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            if (outputStream != null)
                outputStream.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            if (bluetoothSocket != null)
                bluetoothSocket.close();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        connectstate = ConnectStateEnum.NoConnect;
        printerListen.onBluetoothState(connectstate);
    }

    @Override
    public ConnectStateEnum getConnectState() {
        // The answer comes from the socket rather than from connectstate, so it can differ from
        // what the listener was last told.
        if(bluetoothSocket == null)
        {
            return ConnectStateEnum.NoConnect;
        }
        if (bluetoothSocket.isConnected()) {
            return ConnectStateEnum.Connected;
        } else {
            return ConnectStateEnum.NoConnect;
        }

    }

}
