package app.bridge.handler;

import android.content.Context;
import android.text.TextUtils;

import com.gibb.App;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The one link to the control server, or to the local endpoint: a TCP connection carrying lines
 * of JSON. Each line received names an action, {"action":"WakeUp"} runs WakeUpAction.
 */
public class ServerConnector {
    private static ServerConnector instance;

    private Socket socket;

    private ServerConnector() {
    }

    public static synchronized ServerConnector getInstance(Context context) {
        if (instance == null) {
            instance = new ServerConnector();
        }
        return instance;
    }

    /** Connects as the run mode says. */
    public void prepare() {
        if (AppConfig.getInstance().isServerMode()) {
            reconnect();
        } else if (AppConfig.getInstance().isLocalMode()) {
            connectLocal();
        }
    }

    public void reconnect() {
        AppSettings settings = AppSettings.getInstance();
        if (TextUtils.isEmpty(settings.getServerHost())) {
            ScriptLogger.log("e", "没有设置服务器地址");
            return;
        }
        connect(new InetSocketAddress(settings.getServerHost(), settings.getServerPort()));
    }

    public void connectLocal() {
        connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), AppSettings.getInstance().getLocalPort()));
    }

    public synchronized void resetLocal() {
        FileUtils2.closeQuietly(socket);
        socket = null;
    }

    public boolean isOnline() {
        Socket current = socket;
        return current != null && current.isConnected() && !current.isClosed();
    }

    /** Sends one line; false when offline or the write fails. */
    public synchronized boolean send(String line) {
        if (!isOnline()) {
            return false;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (Exception e) {
            resetLocal();
            return false;
        }
    }

    private void connect(InetSocketAddress address) {
        resetLocal();
        final Socket connection = new Socket();
        try {
            connection.connect(address, 5000);
        } catch (Exception e) {
            FileUtils2.closeQuietly(connection);
            ScriptLogger.log("e", "连接服务器失败: " + address + " " + e.getMessage());
            return;
        }
        synchronized (this) {
            socket = connection;
        }
        ScriptLogger.log("i", "已连接服务器: " + address);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLines(connection);
            }
        }, "server-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLines(Socket connection) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    final BaseAction action = actionFor(line);
                    App.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            action.execute();
                        }
                    });
                }
            }
        } catch (Exception e) {
            DebugLog.log("ServerConnector", "read ended: " + e);
        }
        synchronized (this) {
            if (socket == connection) {
                resetLocal();
            }
        }
    }

    /** "<action>Action" of this package; DefaultAction for a name that has none. */
    static BaseAction actionFor(String line) {
        try {
            JSONObject object = new JSONObject(line);
            Class<?> type = Class.forName(ServerConnector.class.getPackage().getName() + "." + object.optString("action") + "Action");
            if (PluginAction.class.isAssignableFrom(type)) {
                return (BaseAction) type.getConstructor(JSONObject.class).newInstance(object);
            }
        } catch (Exception e) {
            DebugLog.log("ServerConnector", "unknown command: " + line);
        }
        return new DefaultAction();
    }
}
