/*
 * Runs EdrDriver directly against PrinterStub: start() reports Connecting then Connected to the
 * listener, plain and async writes reach the stub in order, and disconnect() reports NoConnect
 * both to the listener and through getConnectState().
 */
package com.example.zicox.cpcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EdrDriverTest {

    @Test
    public void rawLink() throws Exception {
        PrinterStub stub = new PrinterStub();
        QueueListener listener = new QueueListener();
        EdrDriver driver = new EdrDriver(listener);
        driver.setbluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        assertEquals(ConnectStateEnum.NoConnect, driver.getConnectState());
        driver.start();
        assertEquals(ConnectStateEnum.Connecting, listener.nextState());
        assertEquals(ConnectStateEnum.Connected, listener.nextState());
        assertEquals(ConnectStateEnum.Connected, driver.getConnectState());

        driver.write(new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, stub.waitFor(2));
        // Only the first 2 of the 3 bytes are sent, so the stub then holds 1 2 3 4.
        driver.writeASync(new byte[]{3, 4, 5}, 2);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, stub.waitFor(4));
        // The stub answers only status requests, so nothing is waiting and readmsg gives null.
        assertNull(driver.readmsg(10));

        driver.disconnect();
        assertEquals(ConnectStateEnum.NoConnect, listener.nextState());
        assertEquals(ConnectStateEnum.NoConnect, driver.getConnectState());
    }
}
