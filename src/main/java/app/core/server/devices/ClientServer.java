package app.core.server.devices;

import app.core.logging.Logger;
import app.core.messages.AppClosingEvent;
import app.core.utilities.Pref;
import app.diag.ClientInfo;
import app.http.EventBus;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Discovery server: UDP on Pref.getUdpPort(); answers any datagram with
 * ClientInfo.buildInfoJson(), so devices on the network can find this program.
 * Closes on AppClosingEvent (AppShutdown.stop()).
 */
public class ClientServer extends Thread {

    private final DatagramSocket socket;

    public ClientServer() throws SocketException {
        super("ClientServer");
        setDaemon(true);
        socket = new DatagramSocket(Pref.getInstance().getUdpPort());
        EventBus.get().register(this);
    }

    @Override
    public void run() {
        // One buffer is reused for every request. Longer datagrams are cut to 1024 bytes, and the
        // content is never read.
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                // Built per request, so every answer carries the current info.
                byte[] answer = ClientInfo.buildInfoJson().getBytes(StandardCharsets.UTF_8);
                // Sent back to the sender's address and port.
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    Logger.getInstance().error("MultipleConnection", "Client discovery failed: " + e.getMessage());
                }
            }
        }
    }

    @Subscribe
    public void onAppClosing(AppClosingEvent event) {
        close();
    }

    public void close() {
        EventBus.get().unregister(this);
        // Closing makes receive() throw, which ends run() without logging.
        socket.close();
    }
}
