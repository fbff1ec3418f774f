package app.bridge.handler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.gibb.App;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BleRemoteController {
    private static final UUID serviceUuid = UUID.fromString("00001234-0000-1000-8000-00805f9b34fb");
    private static final UUID characteristicUuid = UUID.fromString("91721b02-11c1-409d-838c-e69c1187492a");
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private ScanCallback scanCallback;
    private boolean scanning = false;
    private Thread watchdog = null;
    private boolean squareScreen = false;
    private int scanTimeoutMs = 30_000;
    private final Context context;
    private long lastHeartbeat = 0;
    private boolean landscape = true;
    // 每个分包的最大字节数
    private int mtuSize = 200;
    AtomicBoolean writeCompleted = new AtomicBoolean(true);
    AtomicBoolean writing = new AtomicBoolean(false);
    private AtomicBoolean sending = new AtomicBoolean(false);
    private final AtomicBoolean writeFailed = new AtomicBoolean(false);

    private boolean isReady()
    {
        return true;
    }

    private void closeGatt() {
        if(isReady())
            return;
        stopScan();
        if (gatt != null) {
            try {
                gatt.disconnect();
            } catch (Exception e) {
            }
            try {
                gatt.close();
            } catch (Exception e) {
            }

            gatt = null;
        }
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                // STATE_OFF releases the scan and connection. STATE_ON only logs and does not
                // reconnect.
                case BluetoothAdapter.STATE_OFF:
                    Log.d("Bluetooth", "蓝牙已关闭，准备清理资源...");
                    disconnect();
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d("Bluetooth", "蓝牙已开启，可以重新尝试连接");
                    break;
            }
        }
    };

    public BleRemoteController(Context context) {
        this.context = context;
        startWatchdog();
        // 注册蓝牙状态监听
        try {
            // If registration fails, it is ignored and the controller works without adapter state
            // updates.
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Exception ignored) {
        }
    }

    private void putScreenSize(JSONObject json) {
        int[] screen = ScreenUtils.getScreenSize(App.getContext());
        // w and h come from the first two entries. In landscape, w is always the smaller side. For
        // example, {2400, 1080} gives w=1080, h=2400, and {1080, 2400} gives the same. With
        // landscape off, the entries are sent in their original order.
        if (screen != null && screen.length > 0) {
            // Any exception leaves w and h partly or wholly unset, and the command is still sent.
            try {
                // Square mode sends the second entry as both sides.
                if (squareScreen) {
                    json.putOpt("w", screen[1]);
                    json.putOpt("h", screen[1]);
                } else if (!landscape) {
                    json.putOpt("w", screen[0]);
                    json.putOpt("h", screen[1]);
                } else {
                    if (screen[0] > screen[1]) {
                        json.putOpt("w", screen[1]);
                        json.putOpt("h", screen[0]);
                    } else {
                        json.putOpt("w", screen[0]);
                        json.putOpt("h", screen[1]);
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    // ================= 扫描设备 =================
    private void stopScan() {
        if (scanner != null) {
            Log.i("BleCommander", "停止扫描 UUID 的设备..." + this);
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception e) {
            }
        }
        scanner = null;
        scanning = false;
    }

    private void startWatchdog() {
        if (watchdog != null) {
            return;
        }

        watchdog = new Thread() {
            @Override
            public void run() {
                while (watchdog != null) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        };
        watchdog.start();
    }

    private ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results that arrive after the scan stopped are dropped.
                if (!scanning) {
                    return;
                }
                BluetoothDevice device = result.getDevice();
                Log.i("BleCommander", "发现目标设备: " + device.getAddress() + " 信号: " + result.getRssi() + "  " + device.getName());
                // The first matching result stops the scan before connecting, so one scan starts
                // at most one connection.
                stopScan();
                connectDevice(device);
            }
        };
    }

    private String sendCommand(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        // A null argument becomes an empty object, and every command carries the screen size.
        putScreenSize(json);
        return sendRaw(json.toString());
    }

    // ================= 连接设备 =================
    private void connectDevice(BluetoothDevice device) {
        Log.i("BleCommander", "正在发起连接: " + device.getAddress());
        // A previous connection is released before the new one replaces it.
        disconnect();
        // autoConnect is false, so this makes one direct attempt. From API 23, TRANSPORT_LE keeps
        // a dual-mode device on LE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, createGattCallback(), BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, createGattCallback());
        }

    }

    public BluetoothGattCallback createGattCallback() {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("BleCommander", "连接成功，开始发现服务... " + BleRemoteController.this);
                    try {
                        // High priority is requested before service discovery for shorter
                        // connection intervals. Failures are ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Exception e) {
                    }
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e("BleCommander", "连接断开 " + BleRemoteController.this);
                    try {
                        // Clears the controller's own reference rather than the callback argument.
                        // Until a new connection is made, isConnected reports false and sendRaw
                        // returns "设备未连接".
                        if (BleRemoteController.this.gatt != null)
                            BleRemoteController.this.gatt.disconnect();
                        if (BleRemoteController.this.gatt != null)
                            BleRemoteController.this.gatt.close();
                    } catch (Exception e) {
                    }

                    BleRemoteController.this.gatt = null;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService service = gatt.getService(serviceUuid);
                    // Without the service, notifications are not enabled and the MTU is not
                    // requested.
                    if (service == null) {
                        return;
                    }
                    Log.i("BleCommander", "服务已就绪，可以发送指令  " + service.getCharacteristic(characteristicUuid));
                    enableNotifications(gatt);
                    // An MTU of 247 leaves 244 bytes of write payload after the 3-byte ATT header,
                    // which is enough for a 200-byte packet.
                    try {
                        // 请求更大的 MTU
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            gatt.requestMtu(247);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                // This only logs. 23 is the default ATT MTU, and mtuSize is not changed here.
                if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
                    try {
                        Log.i("BleCommander", "MTU changed to " + mtu + ", payload mtuSize=" + mtuSize);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                if (characteristic.getValue() != null) {
                    try {
                        String heartBeat = new String(characteristic.getValue());
                        // A notification reading "po" in any letter case counts as a heartbeat and
                        // stamps lastHeartbeat.
                        if ("po".equalsIgnoreCase(heartBeat)) {
                            lastHeartbeat = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // A non-success status is picked up by writeChunks before it writes its next
                // packet, and by its final result check.
                if(status != BluetoothGatt.GATT_SUCCESS) {
                    writeFailed.set(true);
                }
                writeCompleted.set(true);
            }
        };
    }

    /** 分包发送，每包最多 mtuSize 字节，包间间隔 15 ms */

    private boolean writeChunks(BluetoothGattCharacteristic characteristic, String data) {

        try {

            // 末尾加\n结尾，以区分指令整体

            byte[] dataBytes = (data + "\n").getBytes();

            // Packet count rounds up. For example, a 450-byte payload plus the trailing newline is
            // 451 bytes, giving ceil(451 / 200) = 3 packets covering [0,200), [200,400) and
            // [400,451). Because of the newline, an empty string still sends one packet. mtuSize
            // stays 200 whatever MTU the peer negotiates.
            int packetLength = (int) Math.ceil((dataBytes.length) / (double) mtuSize);

            for (int i = 0; i < packetLength; i++) {
                // Checked before every packet, so clearing writing or a non-success status from
                // onCharacteristicWrite stops the remaining packets of this command.
                if(!writing.get()) return false;
                if(writeFailed.get()) return false;
                int startIndex = i * mtuSize;

                int endIndex = Math.min(startIndex + mtuSize, dataBytes.length);

                byte[] packet = Arrays.copyOfRange(dataBytes, startIndex, endIndex);

                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                characteristic.setValue(packet);

                boolean ok = gatt.writeCharacteristic(characteristic);

                if (!ok) {
                    // A rejected write is retried up to two more times, 15 ms apart, so one packet
                    // gets at most three attempts before the whole send is abandoned.
                    int retries = 2;
                    for (int r = 0; r < retries; r++) {
                        if(!writing.get()) break;
                        try {
                            Thread.sleep(15);
                        } catch (Exception ignored) {
                        }
                        ok = gatt.writeCharacteristic(characteristic);
                        if (ok) break;
                    }
                }

                if (ok) {
                    // The 15 ms gap is inserted only between packets, never after the last one.
                    if (i + 1 < packetLength) {
                        try {
                            Thread.sleep(15);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // 写失败：记录并退出
                    writeFailed.set(true);
                    writeCompleted.set(true);
                    return false;
                }
            }

            // A failure that onCharacteristicWrite reports after the last packet was queued is
            // seen here only if it has already arrived.
            return !writeFailed.get();

        } catch (Exception e) {

            e.printStackTrace();

            return false;

        }finally {
            // Runs on every exit path, including exceptions, so sending never stays set after a
            // send.
            sending.set(false);
        }

    }

    // ================= 发送 JSON =================
    synchronized public String sendRaw(String content) {
        // Returns null when every packet was accepted, otherwise a message. The method is
        // synchronized, so the packets of two commands are never interleaved.
        closeGatt();
        if (gatt == null) {
            return "设备未连接";
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) return "无法获取服务对象";

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) return "无法获取服务对象";

        // The flags are reset before each send, so a failure left from an earlier command does not
        // abort this one.
        sending.set(true);
        writeCompleted.set(true);
        writeFailed.set(false);
        writing.set(true);
        boolean sent = writeChunks(characteristic, content);
        writing.set(false);

        return sent ? null : "发送失败";
    }

    public boolean isConnected() {
        return isReady() && gatt != null;
    }

    public void setScanTimeout(int timeoutMillis) {
        this.scanTimeoutMs = timeoutMillis;
    }

    public String startScan2(String deviceName, boolean saveName, int timeoutMillis) {
        {
            // Reset so that heartbeats from an earlier connection don't count for the new one.
            lastHeartbeat = 0;
            // A scan already in progress returns "", the same value as a newly started scan.
            if (scanning) {
                return "";
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                return "蓝牙未开启";
            }
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = AppConfig.getInstance().getSettings().getBleDeviceName();
            }
            if (TextUtils.isEmpty(deviceName)) {
                scanning = false;
                return "没有蓝牙设备名称";
            }
            // When saveName is true, the name used for this scan is persisted to the app settings.
            if (saveName) {
                AppConfig.getInstance().getSettings().setBleDeviceName(deviceName);
                AppConfig.getInstance().save();
                 }

            // The filter matches the advertised device name exactly.
            ScanFilter filter = new ScanFilter.Builder()
                    .setDeviceName(deviceName)
                    .build();

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            Log.i("BleCommander", "正在扫描包含目标 UUID 的设备..." + deviceName);
            scanning = true;
            scanCallback = createScanCallback();
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);

            // 超时后停止扫描
            // The timeout runs on the main looper. If a result already stopped the scan, scanner
            // is null and this only resets scanning. A later scan's callback is left running.
            ScanCallback callback = scanCallback;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (scanCallback == callback) {
                    stopScan();
                }
            }, timeoutMillis);
        }
        return "";
    }

    public String disconnect() {
        // Stops the scan and releases the connection. It always returns null, even when nothing
        // was connected.
        lastHeartbeat = 0;
        stopScan();
        if (gatt != null) {
            Log.i("BleCommander", "stopConnect  " + gatt);
            try {
                gatt.disconnect();
            } catch (Exception ignored) {
            }
            try {
                gatt.close();
            } catch (Exception e) {

            }

            gatt = null;
        }
        return null;
    }

    public void enableNotifications(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) return;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        gatt.setCharacteristicNotification(characteristic, true);

        // Writing ENABLE_NOTIFICATION_VALUE to this descriptor is needed alongside
        // setCharacteristicNotification for the peer to start sending notifications.
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    public boolean hasDeviceName(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            uuid = AppConfig.getInstance().getSettings().getBleDeviceName();
        }
        return !TextUtils.isEmpty(uuid);
    }

    public String getDeviceName() {
        return AppConfig.getInstance().getSettings().getBleDeviceName();
    }

    public String sendKey(String key) {

        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "sk");
            Integer k = null;
            // Only home, back and recents map to 1, 2 and 3. Any other key returns an error
            // without sending anything.
            if ("home".equals(key)) {
                k = 1;
            } else if ("back".equals(key)) {
                k = 2;
            } else if ("recents".equals(key)) {
                k = 3;
            } else {
                return "不识别的按键字符";
            }
            json.putOpt("k", k);
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public String showOrHideWindow(boolean show) {

        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", show ? "shw" : "hhw");
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public String sendBackEvent() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "sbe");
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }


    public String sendHomeButton() {

        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "hbe");
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public String reset() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "rst");
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    /**
     * 接收一个 JSON 字符串，包含多步骤触摸流程，总耗时超过 timeoutMillis 时停止。
     * 支持动作：
     *   0: DOWN，其他参数：x, y, pointer（读取但不使用），delay（步间等待，ms，不大于 10 时按 15 ms）
     *   2: MOVE，其他参数同上
     *   1: UP，其他参数同上
     * 示例 JSON: [{"action":0,"pointer":1,"x":100,"y":200},{"action":2,"pointer":1,"x":150,"y":220},{"action":1,"pointer":1,"x":150,"y":220,"delay":50}]
     */
    public String multiTouch(String steps, int timeoutMillis) {
        // A null argument is treated as an empty array, which sends nothing and returns null.
        if (steps == null) steps = "[]";
        long startTs = android.os.SystemClock.uptimeMillis();

        try {
            org.json.JSONArray arr = new org.json.JSONArray(steps);
            for (int i = 0; i < arr.length(); i++) {
                // 如果总超时已到，停止执行遗留步骤
                long elapsed = android.os.SystemClock.uptimeMillis() - startTs;
                // The total limit is checked only before a step, so a step already started still
                // sends and sleeps. For example, with a 100 ms limit, a step starting at 90 ms
                // still runs in full.
                if (elapsed > timeoutMillis) {
                    return "multiTouch timeout";
                }

                org.json.JSONObject e = arr.optJSONObject(i);
                if (e == null) continue;
                int action = e.optInt("action", -1);
                int x = e.optInt("x", 0);
                int y = e.optInt("y", 0);
                int pointer = e.optInt("pointer", 1);
                int delay = e.optInt("delay", 0);

                String resp = null;
                if (action == MotionEvent.ACTION_DOWN) {
                    resp = touchDown(x, y);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    resp = touchMove(x, y);
                } else if (action == MotionEvent.ACTION_UP) {
                    resp = touchUp(x, y);
                } else {
                    // Unknown actions and non-object entries are skipped without sleeping.
                    continue;
                }

                // A delay of 10 or less becomes 15 ms. For example, 0 or 10 sleeps 15 ms and 50
                // sleeps 50 ms. The sleep happens before the step's result is checked, so a failed
                // step still waits.
                if (delay > 10) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception ignored) {
                    }
                } else {
                    try {
                        Thread.sleep(15);
                    } catch (Exception ignored) {
                    }
                }

                if (!TextUtils.isEmpty(resp)) return "multiTouch step failed idx=" + i;
            }
            return null;
        } catch (Exception e) {
            // Parse errors and other exceptions return their message in place of null.
            return e.getMessage();
        }
    }

    public String touchDown(int x, int y) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "td");
            json.putOpt("x", x);
            json.putOpt("y", y);
            return sendCommand(json);
        } catch (Exception ex) {
            String e2 = "异常:" + ex.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public String touchMove(int x, int y) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "tm");
            json.putOpt("x", x);
            json.putOpt("y", y);
            return sendCommand(json);
        } catch (Exception ex) {
            String e2 = "异常:" + ex.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public String touchUp(int x, int y) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "tu");
            json.putOpt("x", x);
            json.putOpt("y", y);
            return sendCommand(json);
        } catch (Exception ex) {
            String e2 = "异常:" + ex.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public String doubleClick(int x, int y) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "db");
            json.putOpt("x", x);
            json.putOpt("y", y);
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public String setSquareScreen(boolean square) {
        this.squareScreen = square;
        return null;
    }


    public String click(int x, int y) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "ck");
            json.putOpt("x", x);
            json.putOpt("y", y);
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public String press(int startX, int startY, int delay) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "pr");
            json.putOpt("x", startX);
            json.putOpt("y", startY);
            json.putOpt("dl", delay);
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public String swipe(int startX, int startY, int endX, int endY, int delay) {

        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "sw");
            json.putOpt("x", startX);
            json.putOpt("y", startY);
            json.putOpt("ex", endX);
            json.putOpt("ey", endY);
            json.putOpt("dl", delay);
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public String pressKey(String key, int scanCode) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "ky");
            Integer m = null;
            // m is added only for the listed modifier names. Any other key name sends just the
            // scan code c.
            if ("alt".equals(key)) {
                m = 1;
                json.putOpt("m", m);
            } else if ("ctrl".equals(key)) {
                m = 2;
                json.putOpt("m", m);
            } else if ("gui".equals(key)) {
                m = 3;
                json.putOpt("m", m);
            } else if ("r_ctrl".equals(key)) {
                m = 4;
                json.putOpt("m", m);
            } else if ("r_shift".equals(key)) {
                m = 5;
                json.putOpt("m", m);
            } else if ("shift".equals(key)) {
                m = 6;
                json.putOpt("m", m);
            }
            json.putOpt("c", scanCode);
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }

    public boolean setLandscape(boolean landscape) {
        this.landscape = landscape;
        return true;
    }

    public String sendWifiConfig(String ssid, String pwd) {

        JSONObject json = new JSONObject();
        try {
            json.putOpt("a", "wifi");
            {
                json.putOpt("ssid", ssid);
                json.putOpt("pwd", pwd);
            }
            return sendCommand(json);
        } catch (Exception e) {
            String e2 = "异常:" + e.getLocalizedMessage();
            return TextUtils.isEmpty(e2) ? "发送指令失败" : e2;
        }
    }
}
