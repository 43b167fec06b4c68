package app.core.server;

import app.core.utilities.Pref;

import java.io.IOException;

/**
 * Windows only: takes devices on Pref.getWifiPort() as well, with the same handler as the
 * main socket server.
 */
public class MultiDeviceServer extends SocketServer {

    public MultiDeviceServer() throws IOException {
        // Same accept loop and shutdown as SocketServer; only the port and thread name differ.
        super(Pref.getInstance().getWifiPort(), "MultiDeviceServer");
    }
}
