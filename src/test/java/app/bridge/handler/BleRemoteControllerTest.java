package app.bridge.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gibb.App;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-mdpi")
public class BleRemoteControllerTest {
    private static final UUID SERVICE = UUID.fromString("00001234-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("91721b02-11c1-409d-838c-e69c1187492a");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final List<byte[]> packets = new ArrayList<>();
    private final List<String> gattEvents = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BleRemoteController ble;
    private BluetoothGattDescriptor descriptor;
    private ShadowBluetoothGatt shadowGatt;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        adapter = ((BluetoothManager) App.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ble = new BleRemoteController(App.getContext());
    }

    /** Scans, answers with a device, and lets it connect with the command service. */
    private void connect() {
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(other, advertising("HID-2"), -40, 0L));
        scanner.addScanResult(new ScanResult(device, advertising("HID-1"), -40, 0L));
        assertEquals("", ble.startScan2("HID-1", true, 5000));
        assertTrue(scanner.getActiveScans().isEmpty());
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());

        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        BluetoothGatt gatt = shadowDevice.getBluetoothGatts().get(0);
        shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        descriptor = new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(descriptor);
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                gattEvents.add("services");
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                gattEvents.add("mtu:" + mtu);
                app.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
                packets.add(ch.getValue().clone());
                app.onCharacteristicWrite(gatt, ch, status);
            }
        });
        shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** Advertising data holding only a complete local name. */
    private static ScanRecord advertising(String name) {
        byte[] bytes = new byte[name.length() + 2];
        bytes[0] = (byte) (name.length() + 1);
        bytes[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, bytes, 2, name.length());
        return ScanRecord.parseFromBytes(bytes);
    }

    private List<JSONObject> commands() throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            assertTrue(packet.length <= 200);
            all.write(packet);
        }
        List<JSONObject> result = new ArrayList<>();
        String text = all.toString("UTF-8");
        assertTrue(text.endsWith("\n"));
        for (String line : text.split("\n")) {
            result.add(new JSONObject(line));
        }
        return result;
    }

    @Test
    public void scanConnectsToTheNamedDevice() {
        assertFalse(ble.hasDeviceName(null));
        connect();
        assertTrue(ble.isConnected());
        assertEquals("HID-1", ble.getDeviceName());
        assertTrue(ble.hasDeviceName(null));
        assertEquals(List.of("services", "mtu:247"), gattEvents);
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());

        ble.disconnect();
        assertFalse(ble.isConnected());
    }

    @Test
    public void scanNeedsBluetoothAndAName() {
        assertEquals("没有蓝牙设备名称", ble.startScan2(null, false, 100));
        shadowOf(adapter).setEnabled(false);
        assertEquals("蓝牙未开启", ble.startScan2("HID-1", true, 100));
        assertNull(ble.getDeviceName());
    }

    @Test
    public void commandsCarryTheScreenSizeAsJsonLines() throws Exception {
        assertEquals("设备未连接", ble.click(1, 2));
        connect();
        assertNull(ble.click(10, 20));
        assertNull(ble.swipe(1, 2, 3, 4, 50));
        assertEquals("不识别的按键字符", ble.sendKey("menu"));
        assertNull(ble.sendKey("back"));
        assertNull(ble.pressKey("ctrl", 4));
        assertNull(ble.pressKey("a", 5));
        ble.setLandscape(false);
        assertNull(ble.sendHomeButton());
        ble.setSquareScreen(true);
        assertNull(ble.reset());

        List<JSONObject> sent = commands();
        assertEquals(7, sent.size());
        assertEquals("{\"a\":\"ck\",\"x\":10,\"y\":20,\"w\":400,\"h\":800}", sent.get(0).toString());
        assertEquals(50, sent.get(1).getInt("dl"));
        assertEquals(2, sent.get(2).getInt("k"));
        assertEquals(2, sent.get(3).getInt("m"));
        assertFalse(sent.get(4).has("m"));
        assertEquals(800, sent.get(5).getInt("w"));
        assertEquals(400, sent.get(5).getInt("h"));
        assertEquals(400, sent.get(6).getInt("w"));
        assertEquals(400, sent.get(6).getInt("h"));
    }

    @Test
    public void longCommandsArriveWholeAcrossPackets() throws Exception {
        connect();
        String ssid = new String(new char[450]).replace('\0', 's');
        assertNull(ble.sendWifiConfig(ssid, "pw"));
        assertTrue(packets.size() >= 3);
        assertEquals(ssid, commands().get(0).getString("ssid"));

        packets.clear();
        assertNull(ble.multiTouch("[{\"action\":0,\"x\":1,\"y\":1},{\"action\":9},{\"action\":2,\"x\":2,\"y\":2},{\"action\":1,\"x\":3,\"y\":3}]", 5000));
        List<JSONObject> steps = commands();
        assertEquals(3, steps.size());
        assertEquals("td", steps.get(0).getString("a"));
        assertEquals("tm", steps.get(1).getString("a"));
        assertEquals("tu", steps.get(2).getString("a"));
    }

    @Test
    public void refusedWriteFailsAndBluetoothOffReleasesTheConnection() {
        connect();
        shadowGatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        assertEquals("发送失败", ble.doubleClick(1, 1));

        App.getContext().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ble.isConnected());
    }
}
