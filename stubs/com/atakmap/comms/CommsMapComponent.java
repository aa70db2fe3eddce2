// Stand-in for the host: its comms component, receiving CoT XML over UDP on loopback.
package com.atakmap.comms;

import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.log.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives CoT XML datagrams on 127.0.0.1 at the port in the system property
 * host.cot.receivePort and hands each parsed event, one at a time on its receive thread, to the
 * receive callback of every registered logger. Without the property nothing is received.
 */
public class CommsMapComponent {

    private static final String TAG = "CommsMapComponent";

    private static CommsMapComponent instance;

    private final List<b> loggers = new CopyOnWriteArrayList<>();

    private CommsMapComponent() {
    }

    /** The component, made on the first call (which also starts receiving when the port is set). */
    public static synchronized CommsMapComponent c() {
        if (instance == null) {
            instance = new CommsMapComponent();
            String port = System.getProperty("host.cot.receivePort");
            if (port != null) {
                instance.startReceiving(Integer.parseInt(port));
            }
        }
        return instance;
    }

    /** Registers a logger. */
    public void a(b logger) {
        loggers.add(logger);
    }

    /** Unregisters a logger. */
    public void b(b logger) {
        loggers.remove(logger);
    }

    private void startReceiving(int port) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            Log.e(TAG, "Could not listen for CoT on port " + port, e);
            return;
        }
        Thread thread = new Thread(() -> receive(socket), "cot-receive");
        thread.setDaemon(true);
        thread.start();
        Log.i(TAG, "Listening for CoT on 127.0.0.1:" + port);
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                Log.e(TAG, "CoT receive failed", e);
                return;
            }
            String xml = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            CotEvent event = CotEvent.parse(xml);
            if (event == null) {
                continue;
            }
            String link = "udp://" + packet.getAddress().getHostAddress() + ":" + packet.getPort();
            for (b logger : loggers) {
                logger.a(event, event.getUID(), link);
            }
        }
    }
}
