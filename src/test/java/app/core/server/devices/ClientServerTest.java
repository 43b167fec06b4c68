package app.core.server.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.utilities.Pref;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Discovery: any datagram to the UDP port is answered with ClientInfo's JSON. */
class ClientServerTest {

    @Test
    void answersAnyDatagramWithClientInfo() throws Exception {
        int udpPort;
        // Binding port 0 finds a free UDP port, which is released before the server takes it.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            udpPort = probe.getLocalPort();
        }
        // Must be set before start(), because the server reads its UDP port from this preference.
        Pref.getInstance().setString("udpPort", "" + udpPort);
        ClientServer server = new ClientServer();
        server.start();
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(5000);
            byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
            client.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), udpPort));
            // DatagramSocket.receive truncates an answer longer than this 4096-byte buffer.
            byte[] buffer = new byte[4096];
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            client.receive(answer);
            // Only the received length is decoded, not the whole buffer.
            JSONObject json = new JSONObject(new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8));
            // "up" carries the UDP port and "wp" the main server port.
            assertEquals(udpPort, json.getInt("up"));
            assertEquals(Pref.getInstance().getPort(), json.getInt("wp"));
        } finally {
            server.close();
            // Setting null drops the override, and the default UDP port applies again.
            Pref.getInstance().setString("udpPort", null);
        }
    }
}
