/*
 * Runs the page's Bluetooth LE APIs end to end, from the activity's bridge down to Robolectric's
 * Bluetooth shadows, reading answers by call id and events by channel. Each test starts with scan
 * and connect permissions granted and the adapter enabled, and opens the adapter first.
 * BluetoothApis holds shared state: a broadcast receiver, connections, pending pair requests and
 * active apps. Closing the adapter or destroying the activity must release that state. tearDown
 * destroys the activity unless the test already did.
 */
package com.zenlavan.container.bridge.api

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import com.zenlavan.container.TestCapsule
import com.zenlavan.container.WebContainerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.UUID

/** The Bluetooth LE calls of the page, from the activity's bridge down to Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class BluetoothLeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private lateinit var controller: ActivityController<WebContainerActivity>
    /**
     * Set by the test that destroys the activity itself, so tearDown does not run the lifecycle
     * twice.
     */
    private var destroyed = false
    private var calls = 0

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        controller = TestCapsule.start()
    }

    @After
    fun tearDown() {
        if (!destroyed) controller.pause().stop().destroy()
    }

    /**
     * Ids have the form api-N. After a call that timed out, a test finds its later answer under
     * "$api-$calls".
     */
    private fun call(api: String, params: String = "{}", millis: Long = 5000): JSONObject? =
        TestCapsule.invoke(controller.get(), api, params, "$api-${++calls}", millis)

    private fun ok(api: String, params: String = "{}"): JSONObject {
        val answer = call(api, params)
        assertTrue("$api: $answer", answer!!.getBoolean("ok"))
        return answer.getJSONObject("data")
    }

    private fun fail(api: String, params: String = "{}"): JSONObject {
        val answer = call(api, params)
        assertFalse("$api: $answer", answer!!.getBoolean("ok"))
        return answer
    }

    /**
     * The data objects of every event on the channel, oldest first.
     */
    private fun events(channel: String) = TestCapsule.events(controller.get(), channel).map { it.getJSONObject("data") }

    /**
     * True while BluetoothApis.receiver is registered with the application.
     */
    private fun registered() = shadowOf(app).registeredReceivers.any { it.broadcastReceiver === BluetoothApis.receiver }

    /**
     * Advances the main looper's clock so delayed timeouts fire, then settles so their answers
     * arrive.
     */
    private fun later(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        TestCapsule.settle()
    }

    @Test
    fun adapterOpensReportsItsStateAndCloses() {
        // A disabled adapter fails to open with not available.
        shadowOf(adapter).setEnabled(false)
        assertEquals("openBluetoothAdapter:fail not available", fail("openBluetoothAdapter").getString("errMsg"))
        shadowOf(adapter).setEnabled(true)
        ok("openBluetoothAdapter")
        assertTrue(registered())
        val state = ok("getBluetoothAdapterState")
        assertTrue(state.getBoolean("available"))
        assertFalse(state.getBoolean("discovering"))

        // Turns the adapter off and sends the state broadcast; the page gets
        // bluetoothAdapterStateChange with available false.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        TestCapsule.settle()
        assertFalse(events("bluetoothAdapterStateChange").last().getBoolean("available"))

        // Closing unregisters the receiver, and the state query then fails with not init.
        ok("closeBluetoothAdapter")
        assertFalse(registered())
        assertEquals("getBluetoothAdapterState:fail not init", fail("getBluetoothAdapterState").getString("errMsg"))
    }

    @Test
    fun discoveryReportsEachFoundDeviceOnce() {
        ok("openBluetoothAdapter")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val device = adapter.getRemoteDevice(ADDRESS)
        // The result is queued before the scan starts, so starting discovery reports the device at
        // once.
        scanner.addScanResult(ScanResult(device, null, -60, 0))
        ok("startBluetoothDevicesDiscovery")
        val found = events("bluetoothDeviceFound").single().getJSONArray("devices").getJSONObject(0)
        assertEquals(ADDRESS, found.getString("deviceId"))
        assertEquals(-60, found.getInt("RSSI"))
        assertTrue(ok("getBluetoothAdapterState").getBoolean("discovering"))

        // Seen again: reported only to a scan that allows duplicates.
        scanner.scanCallbacks.single().onScanResult(1, ScanResult(device, null, -50, 1))
        TestCapsule.settle()
        assertEquals(1, events("bluetoothDeviceFound").size)
        // The restarted scan meets the same device again at once.
        ok("startBluetoothDevicesDiscovery", """{"allowDuplicatesKey":true}""")
        assertEquals(2, events("bluetoothDeviceFound").size)
        // A bad service UUID fails the call and leaves the running discovery as it was.
        val stateEvents = events("bluetoothAdapterStateChange").size
        fail("startBluetoothDevicesDiscovery", """{"services":["not-a-uuid"]}""")
        assertTrue(ok("getBluetoothAdapterState").getBoolean("discovering"))
        assertEquals(stateEvents, events("bluetoothAdapterStateChange").size)
        // The restarted scan allows duplicates, so seeing the device again makes three events.
        // getBluetoothDevices still lists it only once.
        scanner.scanCallbacks.single().onScanResult(1, ScanResult(device, null, -40, 2))
        TestCapsule.settle()
        assertEquals(3, events("bluetoothDeviceFound").size)
        assertEquals(1, ok("getBluetoothDevices").getJSONArray("devices").length())

        // Stopping removes the scan callback and sends a state event with discovering false.
        ok("stopBluetoothDevicesDiscovery")
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertFalse(events("bluetoothAdapterStateChange").last().getBoolean("discovering"))
    }

    @Test
    fun connectedDeviceAnswersGattCalls() {
        ok("openBluetoothAdapter")
        val device = adapter.getRemoteDevice(ADDRESS)
        // The interceptor makes the shadow report a connection as soon as the app connects, so
        // createBLEConnection succeeds.
        shadowOf(device).setGattConnectionInterceptor { shadowOf(it).notifyConnection(ADDRESS) }
        ok("createBLEConnection", """{"deviceId":"$ADDRESS"}""")
        assertTrue(events("BLEConnectionStateChange").single().getBoolean("connected"))
        val realGatt = shadowOf(device).bluetoothGatts.single()
        val gatt = shadowOf(realGatt)

        // One readable, writable and notifiable characteristic with a CCCD descriptor, holding
        // bytes 1,2.
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val ch = BluetoothGattCharacteristic(
            CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        ch.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        ch.setValue(byteArrayOf(1, 2))
        service.addCharacteristic(ch)
        // Makes the service appear when the app discovers services on this gatt.
        gatt.addDiscoverableService(service)
        // JSON fragments reused in the params below.
        val device0 = """"deviceId":"$ADDRESS""""
        val ids = """$device0,"serviceId":"$SERVICE","characteristicId":"$CHARACTERISTIC""""

        val services = ok("getBLEDeviceServices", "{$device0}").getJSONArray("services").getJSONObject(0)
        // UUIDs come back upper-case.
        assertEquals(SERVICE.toString().uppercase(), services.getString("uuid"))
        assertTrue(services.getBoolean("isPrimary"))
        val properties = ok("getBLEDeviceCharacteristics", """{$device0,"serviceId":"$SERVICE"}""")
            .getJSONArray("characteristics").getJSONObject(0).getJSONObject("properties")
        assertTrue(properties.getBoolean("read") && properties.getBoolean("notify"))
        // writeNoResponse is false because only PROPERTY_WRITE was set.
        assertFalse(properties.getBoolean("writeNoResponse"))

        // Values travel as Base64: AQI= is the bytes 1,2 set above. A read also emits
        // BLECharacteristicValueChange with the same value.
        assertEquals("AQI=", ok("readBLECharacteristicValue", "{$ids}").getString("value"))
        assertEquals("AQI=", events("BLECharacteristicValueChange").single().getString("value"))

        // AwQ= is bytes 3,4, which the shadow records as the latest write.
        ok("writeBLECharacteristicValue", """{$ids,"value":"AwQ="}""")
        assertArrayEquals(byteArrayOf(3, 4), gatt.latestWrittenBytes)

        // Enabling notification writes ENABLE_NOTIFICATION_VALUE to the descriptor, so that
        // becomes the latest write.
        gatt.allowCharacteristicNotification(ch)
        ok("notifyBLECharacteristicValueChange", """{$ids,"state":true}""")
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.latestWrittenBytes)
        // A change of byte 5 from the device reaches the page as BQ==, with the characteristic id
        // upper-case.
        gatt.gattCallback.onCharacteristicChanged(realGatt, ch, byteArrayOf(5))
        TestCapsule.settle()
        val changed = events("BLECharacteristicValueChange").last()
        assertEquals("BQ==", changed.getString("value"))
        assertEquals(CHARACTERISTIC.toString().uppercase(), changed.getString("characteristicId"))

        // setBLEMTU answers with the MTU and also emits BLEMTUChange.
        assertEquals(185, ok("setBLEMTU", """{$device0,"mtu":185}""").getInt("mtu"))
        assertEquals(185, events("BLEMTUChange").single().getInt("mtu"))
        gatt.setRssi(-42)
        assertEquals(-42, ok("getBLEDeviceRSSI", "{$device0}").getInt("RSSI"))

        // Closing closes the gatt and emits a disconnected event. Later GATT calls on that device
        // fail with errCode 10006.
        ok("closeBLEConnection", "{$device0}")
        assertTrue(gatt.isClosed)
        assertEquals(listOf(true, false), events("BLEConnectionStateChange").map { it.getBoolean("connected") })
        assertEquals(10006, fail("readBLECharacteristicValue", "{$ids}").getInt("errCode"))
    }

    @Test
    fun failedConnectionsAnswerWithTheirCodes() {
        ok("openBluetoothAdapter")
        // No answer from the device within the timeout.
        assertNull(call("createBLEConnection", """{"deviceId":"$ADDRESS","timeout":1000}""", 100))
        val silent = adapter.getRemoteDevice(ADDRESS)
        // Advancing 1000 ms fires the timeout: the call answers 10012, the gatt is closed and no
        // connection remains.
        later(1000)
        assertEquals(10012, TestCapsule.answer(controller.get(), "createBLEConnection-$calls")!!.getInt("errCode"))
        assertTrue(shadowOf(shadowOf(silent).bluetoothGatts.single()).isClosed)
        assertTrue(BluetoothApis.connections.isEmpty())

        // The device refuses.
        val refusing = adapter.getRemoteDevice(ADDRESS2)
        assertNull(call("createBLEConnection", """{"deviceId":"$ADDRESS2"}""", 100))
        // A disconnect with status 133 while connecting answers connection fail with 10003 and
        // leaves no connection for that device.
        shadowOf(refusing).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        TestCapsule.settle()
        val refused = TestCapsule.answer(controller.get(), "createBLEConnection-$calls")!!
        assertEquals("createBLEConnection:fail connection fail", refused.getString("errMsg"))
        assertEquals(10003, refused.getInt("errCode"))
        assertEquals(10006, fail("getBLEDeviceRSSI", """{"deviceId":"$ADDRESS2"}""").getInt("errCode"))
    }

    @Test
    fun pairingEndsWithTheBondBroadcastOrACode() {
        ok("openBluetoothAdapter")
        val device = adapter.getRemoteDevice(ADDRESS)
        // With createBond succeeding, the call stays pending until the bond broadcast for this
        // device arrives.
        shadowOf(device).setCreatedBond(true)
        assertNull(call("makeBluetoothPair", """{"deviceId":"$ADDRESS"}""", 100))
        app.sendBroadcast(
            Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
        )
        TestCapsule.settle()
        assertTrue(TestCapsule.answer(controller.get(), "makeBluetoothPair-$calls")!!.getBoolean("ok"))

        // When createBond fails, the call fails at once with 10003.
        shadowOf(adapter.getRemoteDevice(ADDRESS2)).setCreatedBond(false)
        assertEquals(10003, fail("makeBluetoothPair", """{"deviceId":"$ADDRESS2"}""").getInt("errCode"))

        shadowOf(adapter.getRemoteDevice(ADDRESS3)).setCreatedBond(true)
        // A started bond with no broadcast times out after 1000 ms with 10012 and leaves no
        // pending pair request.
        assertNull(call("makeBluetoothPair", """{"deviceId":"$ADDRESS3","timeout":1000}""", 100))
        later(1000)
        assertEquals(10012, TestCapsule.answer(controller.get(), "makeBluetoothPair-$calls")!!.getInt("errCode"))
        assertTrue(BluetoothApis.pairRequests.isEmpty())
    }

    @Test
    fun closingTheActivityReleasesEverything() {
        // Opens a connection, a scan and a pending pair, so destroy has all three to release.
        ok("openBluetoothAdapter")
        val device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setGattConnectionInterceptor { shadowOf(it).notifyConnection(ADDRESS) }
        ok("createBLEConnection", """{"deviceId":"$ADDRESS"}""")
        ok("startBluetoothDevicesDiscovery")
        shadowOf(adapter.getRemoteDevice(ADDRESS2)).setCreatedBond(true)
        assertNull(call("makeBluetoothPair", """{"deviceId":"$ADDRESS2"}""", 100))

        // Destroying the activity closes the gatt, stops the scan, empties BluetoothApis'
        // collections and unregisters the receiver.
        controller.pause().stop().destroy()
        destroyed = true
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.single()).isClosed)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(BluetoothApis.connections.isEmpty() && BluetoothApis.pairRequests.isEmpty() && BluetoothApis.activeApps.isEmpty())
        assertFalse(registered())
    }

    private companion object {
        /**
         * Separate addresses so each case within a test uses its own device.
         */
        const val ADDRESS = "AA:BB:CC:DD:EE:01"
        const val ADDRESS2 = "AA:BB:CC:DD:EE:02"
        const val ADDRESS3 = "AA:BB:CC:DD:EE:03"
        val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
