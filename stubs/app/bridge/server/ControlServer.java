package app.bridge.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the control server, for tries on this machine: it listens on loopback, takes one
 * device, sends it the command lines it is given and prints what the device reports.
 *
 * <pre>java stubs/app/bridge/server/ControlServer.java PORT '{"action":"WakeUp"}' ...</pre>
 */
public class ControlServer implements AutoCloseable {
    private final ServerSocket server;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private volatile Socket device;

    public ControlServer(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "control-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                device = socket;
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    received.add(line);
                }
            } catch (IOException e) {
                // the device or the server closed the connection
            } finally {
                device = null;
            }
        }
    }

    /** The connected device, waiting up to a minute for one. */
    private Socket awaitDevice() throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (device == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return device;
    }

    public void send(String line) throws IOException, InterruptedException {
        OutputStream out = awaitDevice().getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next line the device reported, or null after timeoutMillis. */
    public String take(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Drops the device's connection, as a server that goes down would. */
    public void dropDevice() throws IOException, InterruptedException {
        awaitDevice().close();
    }

    @Override
    public void close() throws IOException {
        Socket socket = device;
        if (socket != null) {
            socket.close();
        }
        server.close();
    }

    public static void main(String[] args) throws Exception {
        try (ControlServer server = new ControlServer(Integer.parseInt(args[0]))) {
            System.out.println("control server on port " + server.getPort());
            for (int i = 1; i < args.length; i++) {
                server.send(args[i]);
                System.out.println("sent: " + args[i]);
            }
            String line;
            while ((line = server.take(60_000)) != null) {
                System.out.println("device: " + line);
            }
        }
    }
}
