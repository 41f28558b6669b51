package com.zenlavan.container.bridge.api;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

public final class CharacteristicWriteTask implements kotlin.jvm.functions.Function0 {
    public final BluetoothGattCharacteristic characteristic;
    public final GattConnection gatt;
    public final byte[] value;
    public final int writeType;

    public CharacteristicWriteTask(GattConnection gattConnection, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value, int writeType) {
        this.gatt = gattConnection;
        this.characteristic = bluetoothGattCharacteristic;
        this.value = value;
        this.writeType = writeType;
    }

    @Override
    public final Object invoke() {
        // API 33 and up passes value and write type directly and treats only a SUCCESS status as
        // success; older releases first store both on the characteristic object itself. Either
        // way, a null gatt.gatt gives false.
        if (Build.VERSION.SDK_INT >= 33) {
            BluetoothGatt bluetoothGatt = this.gatt.gatt;
            return Boolean.valueOf(bluetoothGatt != null && bluetoothGatt.writeCharacteristic(this.characteristic, this.value, this.writeType) == BluetoothStatusCodes.SUCCESS);
        }
        this.characteristic.setValue(this.value);
        this.characteristic.setWriteType(this.writeType);
        BluetoothGatt bluetoothGatt2 = this.gatt.gatt;
        return Boolean.valueOf(bluetoothGatt2 != null && bluetoothGatt2.writeCharacteristic(this.characteristic));
    }
}
