/*
 * Turns the driver's callbacks into two queues that a test polls in arrival order: one for connect
 * states and one for received data.
 */
package com.example.zicox.cpcl;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues what EdrDriver's thread reports, for a test to wait on.
 */
class QueueListener implements IprinterListen {
    final BlockingQueue<ConnectStateEnum> states = new LinkedBlockingQueue<>();
    final BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();

    @Override
    public void onReceiveData(byte[] data, int length) {
        // Keeps only the first length bytes, so a test can compare the reply exactly.
        this.data.add(Arrays.copyOf(data, length));
    }

    @Override
    public void onBluetoothState(ConnectStateEnum state) {
        states.add(state);
    }

    ConnectStateEnum nextState() throws InterruptedException {
        // Gives null after 5 s instead of blocking, so a missing state fails the assert rather
        // than hanging.
        return states.poll(5, TimeUnit.SECONDS);
    }
}
