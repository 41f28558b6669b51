/*
 * Bridges the page's Bluetooth LE calls to Android's adapter, scanner and GATT client for several
 * apps at once. handle checks that the app opened the adapter, asks for permission where needed,
 * then runs one API. Calls that wait on the device park a CompletableDeferred on the
 * GattConnection or PairRequest and suspend on it. resolvePending, rejectPending, deliverRead,
 * completeOperation and failPairing are the entry points that settle those deferreds and clear
 * them. Scan results go through emitScanResults into each app's BluetoothSession and out as events
 * through stateListener. closeAdapter undoes everything one app owns and unregisters the receiver
 * when no app is left.
 */
package com.zenlavan.container.bridge.api

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64
import com.zenlavan.container.TaskRunnable
import com.zenlavan.container.bridge.BridgeContext
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Bluetooth LE APIs of the page: adapter, discovery, GATT connections and pairing. The state is
 * shared by every open app and keyed by applicationId.
 */
object BluetoothApis {

    /**
     * The API names this object serves; handle answers every on/off name with null without
     * touching the adapter.
     */
    @JvmField
    val names: List<String> = listOf(
        "openBluetoothAdapter", "closeBluetoothAdapter", "getBluetoothAdapterState",
        "startBluetoothDevicesDiscovery", "stopBluetoothDevicesDiscovery", "getBluetoothDevices",
        "createBLEConnection", "closeBLEConnection", "getBLEDeviceServices", "getBLEDeviceCharacteristics",
        "readBLECharacteristicValue", "writeBLECharacteristicValue", "notifyBLECharacteristicValueChange",
        "setBLEMTU", "getBLEDeviceRSSI", "makeBluetoothPair",
        "onBluetoothAdapterStateChange", "offBluetoothAdapterStateChange",
        "onBluetoothDeviceFound", "offBluetoothDeviceFound",
        "onBLEConnectionStateChange", "offBLEConnectionStateChange",
        "onBLECharacteristicValueChange", "offBLECharacteristicValueChange",
        "onBLEMTUChange", "offBLEMTUChange",
    )

    /**
     * Main-looper handler for the connection and pairing timeouts; removeCallbacks needs the same
     * Runnable instance, which is why each timeout task is kept on its connection or request.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /** Keyed by [connectionKey]. */
    @JvmField
    val connections = ConcurrentHashMap<String, GattConnection>()

    /**
     * A second name for the same map, not a copy, so entries added or removed through either are
     * seen by both.
     */
    val gattConnections get() = connections

    /** Keyed by device address. */
    @JvmField
    val pairRequests = ConcurrentHashMap<String, PairRequest>()

    /** Apps with the adapter open. */
    @JvmField
    val activeApps: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Apps that are scanning. */
    @JvmField
    val discoveringKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * One BluetoothSession per applicationId, created by openBluetoothAdapter or
     * startBluetoothDevicesDiscovery and dropped by closeAdapter; emitScanResults drops results
     * for an app without one.
     */
    val appSessions = ConcurrentHashMap<String, BluetoothSession>()

    /** Called as (event, data). */
    @Volatile
    var stateListener: ((String, Any?) -> Any?)? = null

    /**
     * Context the receiver was registered on, so closeAdapter unregisters from that same one;
     * non-null means the receiver is registered, which makes openBluetoothAdapter register it only
     * once for all apps.
     */
    var receiverContext: Context? = null

    /**
     * A single receiver shared by every app; openBluetoothAdapter registers it for bond-state and
     * adapter-state broadcasts.
     */
    val receiver: BroadcastReceiver = SystemBroadcastReceiver(0)

    /**
     * Client characteristic configuration descriptor; notifyBLECharacteristicValueChange writes it
     * so the device starts or stops sending notifications or indications.
     */
    private val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Connections are per app and device, so two apps can each hold their own entry for one
     * device; app "a" with device "00:11:22:33:44:55" gives "a|00:11:22:33:44:55".
     */
    fun connectionKey(applicationId: String, deviceId: String) = "$applicationId|$deviceId"

    /**
     * Arguments come in (data, event) order but the listener takes (event, data); with no listener
     * set the event is dropped.
     */
    @JvmStatic
    fun emitEvent(data: Any?, event: String) {
        stateListener?.invoke(event, data)
    }

    /**
     * Reports the devices of [results] that are new since the adapter was opened, or all of them
     * with [keepAll]. Nothing is reported once the app stopped scanning.
     */
    @JvmStatic
    fun emitScanResults(key: String, results: List<ScanResult>, keepAll: Boolean) {
        // An app without a session, such as one closed while results were still arriving, gets
        // nothing.
        val session = appSessions[key] ?: return
        if (key !in discoveringKeys) return
        val found = ArrayList<JSONObject>()
        for (result in results) {
            val json = deviceToJson(result)
            // put returns the previous entry, so null marks a device first seen now; the stored
            // JSON is refreshed either way. With keepAll false, a device already found is updated
            // but not reported, so a batch of repeats emits no event at all.
            if (session.devices.put(result.device.address, json) == null || keepAll) {
                found.add(json)
            }
        }
        if (found.isNotEmpty()) {
            emitEvent(mapOf("devices" to found), "bluetoothDeviceFound")
        }
    }

    /**
     * The fields are cleared before the deferred completes, so a caller that complete resumes can
     * start its next gattCall without hitting the pending check.
     */
    fun resolvePending(conn: GattConnection, result: JSONObject) {
        val pending = conn.pending
        conn.pending = null
        conn.pendingApi = null
        pending?.complete(result)
    }

    /**
     * Does nothing when no call is pending, so every teardown path can call it without checking
     * first; the waiting caller receives an ErrorCodeException with code and msg.
     */
    fun rejectPending(code: Int, conn: GattConnection, msg: String) {
        val pending = conn.pending ?: return
        conn.pending = null
        conn.pendingApi = null
        pending.completeExceptionally(ErrorCodeException(code, msg))
    }

    /**
     * UUIDs are upper-cased like every other UUID this object reports, so the page can compare
     * them as strings.
     */
    fun servicesToJson(services: List<BluetoothGattService>): JSONObject {
        val list = JSONArray()
        for (service in services) {
            list.put(
                JSONObject()
                    .put("uuid", service.uuid.toString().uppercase())
                    .put("isPrimary", service.type == BluetoothGattService.SERVICE_TYPE_PRIMARY)
            )
        }
        return JSONObject().put("services", list)
    }

    fun notifyValueChange(conn: GattConnection, ch: BluetoothGattCharacteristic, value: ByteArray) {
        emitEvent(valueToJson(conn, ch, value), "BLECharacteristicValueChange")
    }

    /** A successful read is always emitted; it also settles a pending read. */
    fun deliverRead(conn: GattConnection, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        // Only a read started by readBLECharacteristicValue settles the pending call; a failed
        // read while nothing of that kind waits is dropped without any event.
        val reading = conn.pendingApi == "readBLECharacteristicValue"
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notifyValueChange(conn, ch, value)
            if (reading) {
                resolvePending(conn, valueToJson(conn, ch, value))
            }
        } else if (reading) {
            rejectPending(10008, conn, "system error")
        }
    }

    /**
     * Settles the pending call only if api started it, so a late callback meant for another
     * request leaves the current one waiting; success resolves with an empty object, any other
     * status rejects with 10008.
     */
    fun completeOperation(status: Int, conn: GattConnection, api: String) {
        if (conn.pendingApi != api) {
            return
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            resolvePending(conn, JSONObject())
        } else {
            rejectPending(10008, conn, "system error")
        }
    }

    /**
     * Removing the request first makes later calls for the same address return early, so a timeout
     * and a bond-state failure cannot both complete it; the timeout is cancelled so it does not
     * fire after the request is gone.
     */
    @JvmStatic
    fun failPairing(address: String, code: Int, msg: String) {
        val request = pairRequests.remove(address) ?: return
        request.timeoutTask?.let { handler.removeCallbacks(it) }
        request.deferred.completeExceptionally(ErrorCodeException(code, msg))
    }

    /** Stops the app's scan and forgets the devices it found. */
    fun clearBluetooth(context: Context, applicationId: String) {
        // The session itself is kept, only its scan stopped and its devices cleared;
        // discoveringKeys is cleared even when the app has no session.
        val session = appSessions[applicationId]
        if (session != null) {
            stopScan(context, session)
        }
        discoveringKeys.remove(applicationId)
        session?.devices?.clear()
    }

    suspend fun handle(bridge: BridgeContext, api: String, params: JSONObject): Any? {
        // Listener registration names are answered with null before any check, so they work even
        // before the adapter is opened.
        if (api.startsWith("on") || api.startsWith("off")) {
            return null
        }
        val appId = bridge.manifest.applicationId
        val context = bridge.activity().applicationContext
        // Every API but open and close needs openBluetoothAdapter to have run for this app, even
        // if the adapter was off at that time.
        if (api != "openBluetoothAdapter" && api != "closeBluetoothAdapter" && appId !in activeApps) {
            throw IllegalStateException("not init")
        }
        // Only the APIs that open the adapter, scan, connect or pair go through the bluetooth
        // permission check; reads and writes on an existing connection do not.
        if (api == "openBluetoothAdapter" || api == "startBluetoothDevicesDiscovery" ||
            api == "createBLEConnection" || api == "makeBluetoothPair"
        ) {
            bridge.permissionManager.requirePermission("bluetooth", api)
        }
        // A device without Bluetooth gives no manager or adapter, so adapter is null and adapterOn
        // false.
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val adapterOn = adapter != null && adapter.isEnabled
        // These three need a powered adapter, and their branches below rely on this check when
        // they use adapter!!.
        if ((api == "startBluetoothDevicesDiscovery" || api == "createBLEConnection" || api == "makeBluetoothPair") && !adapterOn) {
            throw IllegalStateException("not available")
        }
        return when (api) {
            "openBluetoothAdapter" -> {
                if (adapter == null) {
                    throw IllegalStateException("not available")
                }
                // The receiver is registered once, on the first app's application context, and
                // shared by every later app.
                if (receiverContext == null) {
                    receiverContext = context
                    val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                    context.registerReceiver(receiver, filter)
                }
                activeApps.add(appId)
                // getOrPut keeps an existing session, so opening twice does not lose devices
                // already found.
                appSessions.getOrPut(appId) { BluetoothSession() }
                // An adapter that is off still leaves the app open, so it hears the adapter come on.
                if (!adapterOn) {
                    throw IllegalStateException("not available")
                }
                JSONObject()
            }
            "closeBluetoothAdapter" -> {
                closeAdapter(context, appId)
                JSONObject()
            }
            "getBluetoothAdapterState" ->
                JSONObject().put("available", adapterOn).put("discovering", appId in discoveringKeys)
            "startBluetoothDevicesDiscovery" -> {
                val services = params.optJSONArray("services")
                // No filter list at all when no service is named: an empty list matches nothing.
                val filters = if (services == null || services.length() == 0) null else (0 until services.length()).map {
                    ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(services.getString(it))).build()
                }
                val session = appSessions.getOrPut(appId) { BluetoothSession() }
                // A repeated start replaces the previous scan, so one app never runs two scan
                // callbacks at once.
                stopScan(context, session)
                val callback = BluetoothScanCallback(appId, params.optBoolean("allowDuplicatesKey", false))
                session.scanCallback = callback
                // Results may arrive inside startScan, so the app counts as scanning first.
                discoveringKeys.add(appId)
                val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                // adapter is non-null here because the check above threw when adapterOn was false.
                adapter!!.bluetoothLeScanner.startScan(filters, settings, callback)
                emitEvent(mapOf("available" to true, "discovering" to true), "bluetoothAdapterStateChange")
                JSONObject()
            }
            "stopBluetoothDevicesDiscovery" -> {
                // Stopping when no scan runs still succeeds and still reports discovering false.
                appSessions[appId]?.let { stopScan(context, it) }
                discoveringKeys.remove(appId)
                emitEvent(mapOf("available" to adapterOn, "discovering" to false), "bluetoothAdapterStateChange")
                JSONObject()
            }
            "getBluetoothDevices" ->
                JSONObject().put("devices", JSONArray(appSessions[appId]?.devices?.values ?: emptyList<JSONObject>()))
            "createBLEConnection" -> {
                val deviceId = params.getString("deviceId")
                val device = remoteDevice(adapter!!, deviceId)
                val key = connectionKey(appId, deviceId)
                // A connected entry makes the call succeed at once; an entry still connecting
                // fails with 10008 rather than starting a second connection.
                val existing = connections[key]
                if (existing != null) {
                    if (existing.connected) {
                        return JSONObject()
                    }
                    throw ErrorCodeException(10008, "system error")
                }
                val deferred = CompletableDeferred<JSONObject>()
                // The entry is stored before connectGatt, so a second createBLEConnection for the
                // same device sees it, and the connection already holds the deferred that settles
                // this call.
                val conn = GattConnection(appId, deviceId, pending = deferred)
                connections[key] = conn
                // A missing or non-positive timeout posts no task, so the call then waits until
                // the connection is settled or closed.
                val timeout = params.optLong("timeout", 0)
                if (timeout > 0) {
                    val task = TaskRunnable(conn, key, 4)
                    conn.timeoutTask = task
                    handler.postDelayed(task, timeout)
                }
                val gatt = device.connectGatt(context, false, GattCallback(conn), BluetoothDevice.TRANSPORT_LE)
                // connectGatt gave no client: the timeout is cancelled, the entry is removed only
                // if it is still this one, and the caller fails with 10003.
                if (gatt == null) {
                    conn.timeoutTask?.let { handler.removeCallbacks(it) }
                    connections.remove(key, conn)
                    rejectPending(10003, conn, "connection fail")
                } else {
                    conn.gatt = gatt
                }
                // Suspends until something settles the deferred, for example closeBLEConnection
                // rejecting it with 10006.
                deferred.await()
            }
            "closeBLEConnection" -> {
                val deviceId = params.getString("deviceId")
                // Removing the entry first makes connectedEntry reject any new call for this
                // device while the teardown runs.
                val conn = connections.remove(connectionKey(appId, deviceId))
                    ?: throw ErrorCodeException(10006, "no connection")
                conn.timeoutTask?.let { handler.removeCallbacks(it) }
                conn.timeoutTask = null
                // A call still waiting on this connection, including a createBLEConnection in
                // progress, fails with 10006.
                rejectPending(10006, conn, "no connection")
                conn.gatt?.disconnect()
                // The disconnect callback may have reported the change already.
                if (conn.connected) {
                    conn.connected = false
                    emitEvent(mapOf("deviceId" to deviceId, "connected" to false), "BLEConnectionStateChange")
                }
                conn.gatt?.close()
                JSONObject()
            }
            "getBLEDeviceServices" -> {
                val conn = connectedEntry(appId, params)
                // gattCall returns only once the pending call is settled; discoverServices
                // returning false fails at once with 10008.
                gattCall(conn, api) { it.discoverServices() }
            }
            "getBLEDeviceCharacteristics" -> {
                val conn = connectedEntry(appId, params)
                val list = JSONArray()
                // findService throws no service when serviceId is missing, malformed or not on the
                // device, as it is before services have been discovered.
                for (ch in findService(conn, params).characteristics) {
                    // Each flag tests one bit of the property mask; properties 0x12 set read
                    // (0x02) and notify (0x10), so write, writeNoResponse and indicate come out
                    // false.
                    val properties = ch.properties
                    list.put(
                        JSONObject()
                            .put("uuid", ch.uuid.toString().uppercase())
                            .put(
                                "properties",
                                JSONObject()
                                    .put("read", properties and BluetoothGattCharacteristic.PROPERTY_READ != 0)
                                    .put("write", properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
                                    .put("writeNoResponse", properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                                    .put("notify", properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                                    .put("indicate", properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
                            )
                    )
                }
                JSONObject().put("characteristics", list)
            }
            "readBLECharacteristicValue" -> {
                val conn = connectedEntry(appId, params)
                val ch = findCharacteristic(conn, params)
                // A characteristic without the read property fails before anything is sent to the
                // device.
                if (ch.properties and BluetoothGattCharacteristic.PROPERTY_READ == 0) {
                    throw IllegalStateException("property not support")
                }
                gattCall(conn, api) { it.readCharacteristic(ch) }
            }
            "writeBLECharacteristicValue" -> {
                val conn = connectedEntry(appId, params)
                val ch = findCharacteristic(conn, params)
                // optString gives an empty string when writeType is absent, which is the case the
                // next line handles.
                val writeType = params.optString("writeType")
                // Without a type, a characteristic that only takes writes without response gets one.
                val noResponse = writeType == "writeNoResponse" ||
                    (writeType.isEmpty() && ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0)
                // Example: properties 0x04 (write without response only) with no writeType gives
                // noResponse true and passes; the same characteristic with writeType "write"
                // checks PROPERTY_WRITE and fails.
                val property = if (noResponse) BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE else BluetoothGattCharacteristic.PROPERTY_WRITE
                if (ch.properties and property == 0) {
                    throw IllegalStateException("property not support")
                }
                // A value that is not valid Base64 becomes invalid data; a missing value throws
                // from getString unchanged.
                val bytes = try {
                    Base64.decode(params.getString("value"), Base64.NO_WRAP)
                } catch (e: IllegalArgumentException) {
                    throw IllegalArgumentException("invalid data")
                }
                val type = if (noResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                gattCall(conn, api) { CharacteristicWriteTask(conn, ch, bytes, type).invoke() as Boolean }
            }
            "notifyBLECharacteristicValueChange" -> {
                val conn = connectedEntry(appId, params)
                val ch = findCharacteristic(conn, params)
                // Notify wins when the characteristic supports both kinds; indicate is used only
                // when notify is absent.
                val canNotify = ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                if (!canNotify && ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE == 0) {
                    throw IllegalStateException("property not support")
                }
                val state = params.getBoolean("state")
                // The pending check comes before setCharacteristicNotification, so a busy
                // connection does not get its local switch flipped and then fail in gattCall.
                if (conn.pending != null) {
                    throw ErrorCodeException(10008, "system error")
                }
                if (!conn.gatt!!.setCharacteristicNotification(ch, state)) {
                    throw ErrorCodeException(10008, "system error")
                }
                // Without a configuration descriptor the local switch is all there is.
                val cccd = ch.getDescriptor(cccdUuid) ?: return JSONObject()
                // Turning off always writes the disable value, whichever kind was turned on.
                val value = when {
                    !state -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    canNotify -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    else -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                }
                gattCall(conn, api) {
                    // From API 33 writeDescriptor takes the value and returns a status code;
                    // earlier the value is set on the descriptor and the call returns a Boolean.
                    if (Build.VERSION.SDK_INT >= 33) {
                        it.writeDescriptor(cccd, value) == BluetoothStatusCodes.SUCCESS
                    } else {
                        cccd.value = value
                        it.writeDescriptor(cccd)
                    }
                }
            }
            "setBLEMTU" -> {
                val conn = connectedEntry(appId, params)
                // A missing mtu defaults to 0 and fails the range check; 23 through 517 inclusive
                // are sent, so 517 passes and 518 fails.
                val mtu = params.optInt("mtu", 0)
                if (mtu < 23 || mtu > 517) {
                    throw IllegalArgumentException("invalid data")
                }
                gattCall(conn, api) { it.requestMtu(mtu) }
            }
            "getBLEDeviceRSSI" -> {
                val conn = connectedEntry(appId, params)
                gattCall(conn, api) { it.readRemoteRssi() }
            }
            "makeBluetoothPair" -> {
                val device = remoteDevice(adapter!!, params.getString("deviceId"))
                // An already bonded device succeeds at once without creating a request.
                if (device.bondState == BluetoothDevice.BOND_BONDED) {
                    return JSONObject()
                }
                val address = device.address
                val request = PairRequest(appId, CompletableDeferred())
                // putIfAbsent lets one request per device address run; a second one, from any app,
                // fails with 10008 while the first is pending.
                if (pairRequests.putIfAbsent(address, request) != null) {
                    throw ErrorCodeException(10008, "system error")
                }
                val timeout = params.optLong("timeout", 0)
                if (timeout > 0) {
                    // The timeout goes through failPairing, so it does nothing once the request
                    // has been settled and removed.
                    val task = Runnable { failPairing(address, 10012, "operate time out") }
                    request.timeoutTask = task
                    handler.postDelayed(task, timeout)
                }
                // SystemBroadcastReceiver settles the request when the bond state changes.
                if (!device.createBond()) {
                    // createBond refused: failPairing cancels the timeout and rejects the
                    // deferred, so the await below throws 10003 at once.
                    failPairing(address, 10003, "pairing failed")
                }
                request.deferred.await()
            }
            else -> null
        }
    }

    /** The same teardown as the activity's, for one app, keeping the listener. */
    private fun closeAdapter(context: Context, appId: String) {
        clearBluetooth(context, appId)
        // filter copies the matching entries into a list, so removing from connections inside the
        // loop does not disturb the iteration.
        for ((key, conn) in connections.entries.filter { it.value.applicationId == appId }) {
            conn.timeoutTask?.let { handler.removeCallbacks(it) }
            // Waiting calls on each connection fail with 10006 before its client is closed.
            rejectPending(10006, conn, "no connection")
            conn.gatt?.disconnect()
            conn.gatt?.close()
            connections.remove(key)
        }
        for ((address, request) in pairRequests.entries.filter { it.value.applicationId == appId }) {
            request.timeoutTask?.let { handler.removeCallbacks(it) }
            // The two-argument remove drops the entry only if it is still this request, and
            // completeExceptionally does nothing if the deferred was already completed.
            pairRequests.remove(address, request)
            request.deferred.completeExceptionally(ErrorCodeException(10006, "no connection"))
        }
        activeApps.remove(appId)
        appSessions.remove(appId)
        // The shared receiver stays registered while any app has the adapter open; runCatching
        // absorbs the exception unregisterReceiver throws for a receiver that is not registered.
        if (activeApps.isEmpty()) {
            receiverContext?.let { runCatching { it.unregisterReceiver(receiver) } }
            receiverContext = null
        }
    }

    private fun stopScan(context: Context, session: BluetoothSession) {
        val callback = session.scanCallback ?: return
        // The scanner is gone while the adapter is off, and stopScan then throws.
        runCatching { context.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner.stopScan(callback) }
        // The callback is cleared even when stopScan threw, so the next start does not try to stop
        // it again.
        session.scanCallback = null
    }

    private fun remoteDevice(adapter: BluetoothAdapter, deviceId: String): BluetoothDevice = try {
        // getRemoteDevice rejects a malformed address with IllegalArgumentException, turned into
        // no device; a well-formed but unknown address still yields a device.
        adapter.getRemoteDevice(deviceId)
    } catch (e: IllegalArgumentException) {
        throw IllegalArgumentException("no device")
    }

    private fun connectedEntry(appId: String, params: JSONObject): GattConnection {
        // A missing deviceId throws from getString; an entry that exists but is still connecting
        // counts as no connection.
        val conn = connections[connectionKey(appId, params.getString("deviceId"))]
        if (conn == null || !conn.connected) {
            throw ErrorCodeException(10006, "no connection")
        }
        return conn
    }

    /** A serviceId that is no UUID counts as an unknown service. */
    private fun findService(conn: GattConnection, params: JSONObject): BluetoothGattService {
        // runCatching also catches the JSONException of a missing serviceId, so absent and
        // malformed ids both give no service.
        val uuid = runCatching { UUID.fromString(params.getString("serviceId")) }.getOrNull()
        return uuid?.let { conn.gatt?.getService(it) } ?: throw IllegalArgumentException("no service")
    }

    private fun findCharacteristic(conn: GattConnection, params: JSONObject): BluetoothGattCharacteristic {
        val service = findService(conn, params)
        // The same rules hold for characteristicId, which is looked up only inside the service
        // found first.
        val uuid = runCatching { UUID.fromString(params.getString("characteristicId")) }.getOrNull()
        return uuid?.let { service.getCharacteristic(it) } ?: throw IllegalArgumentException("no characteristic")
    }

    /**
     * Runs one GATT request and waits for the callback that settles it. The pending call is set
     * first because the callback may come inside [call].
     */
    private suspend fun gattCall(conn: GattConnection, api: String, call: (BluetoothGatt) -> Boolean): JSONObject {
        // One request at a time per connection: a second call while one waits fails at once with
        // 10008 rather than queueing.
        if (conn.pending != null) {
            throw ErrorCodeException(10008, "system error")
        }
        val deferred = CompletableDeferred<JSONObject>()
        conn.pendingApi = api
        conn.pending = deferred
        val gatt = conn.gatt
        // A missing client or a call that returns false means the request was not sent, so the
        // pending call is rejected here and the await below throws at once.
        if (gatt == null || !call(gatt)) {
            rejectPending(10008, conn, "system error")
        }
        return deferred.await()
    }

    /**
     * ch.service can be null, and org.json drops a key put with a null value, so serviceId is then
     * absent from the event.
     */
    private fun valueToJson(conn: GattConnection, ch: BluetoothGattCharacteristic, value: ByteArray): JSONObject =
        JSONObject()
            .put("deviceId", conn.deviceId)
            .put("serviceId", ch.service?.uuid?.toString()?.uppercase())
            .put("characteristicId", ch.uuid.toString().uppercase())
            .put("value", Base64.encodeToString(value, Base64.NO_WRAP))

    private fun deviceToJson(result: ScanResult): JSONObject {
        val device = result.device
        val record = result.scanRecord
        val uuids = JSONArray()
        record?.serviceUuids?.forEach { uuids.put(it.uuid.toString().uppercase()) }
        val serviceData = JSONObject()
        record?.serviceData?.forEach { (uuid, bytes) ->
            serviceData.put(uuid.uuid.toString().uppercase(), Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
        // The first manufacturer entry as advertised: the company id (little endian), then its data.
        val manufacturer = record?.manufacturerSpecificData
        // Example: company id 0x1234 with data 01 02 gives bytes 34 12 01 02; without manufacturer
        // data advertisData is the Base64 of no bytes.
        val advertisData = if (manufacturer == null || manufacturer.size() == 0) ByteArray(0) else {
            val id = manufacturer.keyAt(0)
            byteArrayOf(id.toByte(), (id shr 8).toByte()) + manufacturer.valueAt(0)
        }
        // name falls back from the device's name to the advertised name to an empty string, while
        // localName prefers the advertised name.
        val name = device.name ?: record?.deviceName ?: ""
        return JSONObject()
            .put("deviceId", device.address)
            .put("name", name)
            .put("localName", record?.deviceName ?: name)
            .put("RSSI", result.rssi)
            .put("advertisServiceUUIDs", uuids)
            .put("advertisData", Base64.encodeToString(advertisData, Base64.NO_WRAP))
            .put("serviceData", serviceData)
    }
}

/** One app's scan: its callback and the devices found since the adapter was opened. */
class BluetoothSession {
    /**
     * Set while a scan runs and cleared by stopScan, so a non-null value means this app has a scan
     * to stop.
     */
    var scanCallback: BluetoothScanCallback? = null

    /**
     * Keyed by device address in first-seen order, which is the order getBluetoothDevices returns.
     */
    val devices = LinkedHashMap<String, JSONObject>()
}
