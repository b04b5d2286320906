/*
 * Checks BluetoothUtil against Robolectric's Bluetooth shadow. With an enabled adapter, the name,
 * address, state text and bonded-device lookups are read back, and lookups must match a name or
 * address exactly. Without adapter support, every query gives false, null or -1.
 */
package com.galrevan.link

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.galrevan.link.utils.BluetoothUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothUtilTest {

    @Test
    fun readsTheAdapterAndFindsBondedDevicesExactly() {
        // BLUETOOTH_CONNECT is granted first, since newer platform levels require it for name and
        // device queries.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(true)
        BluetoothAdapter.getDefaultAdapter().setName("phone")
        adapter.setAddress("00:11:22:33:44:55")
        val car = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF").also { shadowOf(it).setName("car") }
        val tv = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:00").also { shadowOf(it).setName("car tv") }
        // "car tv" starts with "car" and is placed first, so looking up "car" must return the
        // exact match, not the first name with that prefix.
        adapter.setBondedDevices(setOf(tv, car))

        assertTrue(BluetoothUtil.isSupport() && BluetoothUtil.isEnabled())
        assertEquals("phone", BluetoothUtil.getBluetoothName())
        assertEquals("00:11:22:33:44:55", BluetoothUtil.getBluetoothAddress())
        // The on state maps to this Chinese text.
        assertEquals("蓝牙已经打开", BluetoothUtil.bluetoothStateToString(BluetoothUtil.getBluetoothState()))
        assertSame(car, BluetoothUtil.getBluetoothDeviceByName("car"))
        assertSame(car, BluetoothUtil.getBluetoothDeviceByAddress("AA:BB:CC:DD:EE:FF"))
        // "ca" is a prefix of both names and must match neither, and an empty address matches no
        // device.
        assertNull(BluetoothUtil.getBluetoothDeviceByName("ca"))
        assertNull(BluetoothUtil.getBluetoothDeviceByAddress(""))
        assertNull(BluetoothUtil.getConnectedBluetoothDevice())
        // A state value with no mapping gives "UNKNOW".
        assertEquals("UNKNOW", BluetoothUtil.bluetoothStateToString(-1))
    }

    @Test
    fun withoutAnAdapterNothingIsSupported() {
        // With Bluetooth marked unsupported, every query below must give false, null or -1.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)

        assertFalse(BluetoothUtil.isSupport() || BluetoothUtil.isEnabled())
        assertNull(BluetoothUtil.getBluetoothName())
        assertNull(BluetoothUtil.getBluetoothAddressByReflection())
        assertEquals(-1, BluetoothUtil.getBluetoothState())
        assertNull(BluetoothUtil.getBluetoothDeviceByName("car"))
    }
}
