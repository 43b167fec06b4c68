package app.core.server;

import app.core.connection.multi.ConnectionManager;
import app.core.logging.Logger;
import app.core.messages.AppClosingEvent;
import app.core.utilities.Pref;
import app.http.EventBus;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The device server: TCP on Pref.getPort() on every interface; each accepted connection is
 * served by ConnectionManager on its own thread. The port is bound in the constructor, so a
 * port held by another process shows as an IOException there. Closes on AppClosingEvent (AppShutdown.stop()).
 */
public class SocketServer extends Thread {

    private final ServerSocket serverSocket;

    public SocketServer() throws IOException {
        this(Pref.getInstance().getPort(), "SocketServer");
    }

    protected SocketServer(int port, String name) throws IOException {
        super(name);
        // Daemon, so this thread does not keep the JVM running at exit.
        setDaemon(true);
        serverSocket = new ServerSocket(port);
        // Registered only after a successful bind, so a failed constructor leaves no subscriber
        // behind.
        EventBus.get().register(this);
        Logger.getInstance().info("Connection", name + " listening on port " + port);
    }

    @Override
    public void run() {
        // close() ends this loop: accept() throws, and the closed socket skips the log and stops
        // the loop.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // One thread per connection, so a slow device does not hold up accepting others.
                Thread handler = new Thread(() -> ConnectionManager.getInstance().serve(socket), getName() + " connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // The exception caused by close() is expected and not logged.
                if (!serverSocket.isClosed()) {
                    Logger.getInstance().error("Connection", getName() + " accept failed: " + e.getMessage());
                }
            }
        }
    }

    /** Stops accepting connections and frees the port. */
    @Subscribe
    public void onAppClosing(AppClosingEvent event) {
        close();
    }

    public void close() {
        EventBus.get().unregister(this);
        try {
            serverSocket.close();
        } catch (IOException e) {
            Logger.getInstance().warning("Connection", getName() + " close failed: " + e.getMessage());
        }
    }
}
