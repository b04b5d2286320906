/*
 * Static helpers that query the default Bluetooth adapter for support, on/off state, local name
 * and address, and that search its bonded devices for a connected one or for one matching a name
 * or an address. Each method fetches the adapter afresh through
 * BluetoothAdapter.getDefaultAdapter() and treats a null adapter as no Bluetooth, returning false,
 * null or -1. No state is kept between calls, so no call order is needed. Some methods reach
 * adapter and device members by reflection and report lookup or invocation failures as a null
 * result instead of throwing.
 */
package com.galrevan.link.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Bluetooth related util
 */
public class BluetoothUtil {

    private static final String TAG = BluetoothUtil.class.getSimpleName();

    /**
     * A null default adapter means the device has no Bluetooth, so support reduces to a null
     * check.
     */
    public static boolean isSupport() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks whether bluetooth is enabled
     */
    public static boolean isEnabled() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        // Without an adapter there is nothing to enable, so false is returned instead of calling
        // isEnabled on null.
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return bluetoothAdapter.isEnabled();
        }
    }

    /**
     * Gets default bluetooth adapter
     */
    public static BluetoothAdapter getDefaultAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Gets connected bluetoothDevice by reflection
     */
    public static BluetoothDevice getConnectedBluetoothDevice() {

        // Stays null unless a bonded device reports itself connected. Null therefore covers four
        // cases: no adapter, an adapter that is not connected, no connected bonded device, and any
        // reflection failure.
        BluetoothDevice connectedDevice = null;
        final Class<BluetoothAdapter> bluetoothAdapterClass = BluetoothAdapter.class;// get class of BluetoothAdapter
        Method connectionState = null;

        try {
            // getConnectionState is looked up by name on BluetoothAdapter and made accessible; if
            // the lookup fails it throws into the catch below, which returns null.
            connectionState = bluetoothAdapterClass.getDeclaredMethod("getConnectionState", (Class[]) null);
            connectionState.setAccessible(true);
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return null;
            }

            // The reflected result is unboxed to int and compared with STATE_CONNECTED, so bonded
            // devices are scanned only when the adapter reports a connection.
            int state = (int) connectionState.invoke(bluetoothAdapter, (Object[]) null);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                // Bonded devices are checked in set iteration order and the first whose
                // isConnected returns true is kept; with several connected, that order decides
                // which one is returned.
                for (BluetoothDevice device : devices) {
                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                    connectionState.setAccessible(true);
                    boolean isConnectedBoolean = (boolean) isConnected.invoke(device, (Object[]) null);
                    if (isConnectedBoolean) {
                        connectedDevice = device;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Catching Exception also covers ClassCastException or NullPointerException from
            // unboxing the reflected results, and all of them are reported as null.
            return null;
        }
        return connectedDevice;
    }

    /**
     * Null or empty names return null at once, before the adapter is fetched.
     */
    public static BluetoothDevice getBluetoothDeviceByName(String name) {

        if (TextUtils.isEmpty(name)) {
            return null;
        }

        BluetoothDevice connectedDevice = null;
        final Class<BluetoothAdapter> bluetoothAdapterClass = BluetoothAdapter.class;// get class of BluetoothAdapter
        Method connectionState = null;

        try {
            connectionState = bluetoothAdapterClass.getDeclaredMethod("getConnectionState", (Class[]) null);
            connectionState.setAccessible(true);
        } catch (Exception e) {
            // The bonded-device search below does not need the hidden method.
        }
        try {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return null;
            }

            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                // Calling equals on the non-null argument keeps a device with a null name from
                // throwing; the comparison is case-sensitive and the first match in iteration
                // order wins.
                if (name.equals(device.getName())) {
                    connectedDevice = device;
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are printed and null is returned, because the loop breaks as soon as a
            // match is stored.
            e.printStackTrace();
        }
        return connectedDevice;
    }

    /**
     * Same bonded-device search as getBluetoothDeviceByName but matching getAddress exactly, so
     * the argument must use the same letter case and separators as the device's address string.
     */
    public static BluetoothDevice getBluetoothDeviceByAddress(String address) {

        if (TextUtils.isEmpty(address)) {
            return null;
        }

        BluetoothDevice connectedDevice = null;
        final Class<BluetoothAdapter> bluetoothAdapterClass = BluetoothAdapter.class;// get class of BluetoothAdapter
        Method connectionState = null;

        try {
            connectionState = bluetoothAdapterClass.getDeclaredMethod("getConnectionState", (Class[]) null);
            connectionState.setAccessible(true);
        } catch (Exception e) {
            // The bonded-device search below does not need the hidden method.
        }
        try {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return null;
            }

            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                if (address.equals(device.getAddress())) {
                    connectedDevice = device;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectedDevice;
    }

    /**
     * Gets Name of bluetooth device
     */
    public static String getBluetoothName() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return null;
        }
        return mBluetoothAdapter.getName();
    }

    /**
     * Gets MAC address of bluetooth
     */
    public static String getBluetoothAddress() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return null;
        }
        return mBluetoothAdapter.getAddress();
    }

    /**
     * Reads the adapter's field named mService through reflection and calls a getAddress method on
     * the object it holds, giving another route to the adapter's address.
     */
    public static String getBluetoothAddressByReflection() {

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return null;
        }
        Object bluetoothManagerService = null;

        Field field = null;
        try {
            field = BluetoothAdapter.class.getDeclaredField("mService");
            field.setAccessible(true);
            bluetoothManagerService = field.get(bluetoothAdapter);
            if (bluetoothManagerService == null) {
                return null;
            }
            // getMethod finds only public methods of the runtime class of the object, including
            // inherited ones; a missing method throws NoSuchMethodException rather than returning
            // null.
            Method address = bluetoothManagerService.getClass().getMethod("getAddress");
            if (address == null) {
                return null;
            }
            // Any non-null result is turned into text with toString, and a null result gives null.
            Object result = address.invoke(bluetoothManagerService);
            if (result != null) {
                return result.toString();
            } else {
                return null;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Reached only after one of the four caught reflection exceptions has been printed;
        // unchecked exceptions are not caught here and reach the caller.
        return null;
    }

    /**
     * Gets state of bluetooth adapter
     */
    public static int getBluetoothState() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // -1 stands for a missing adapter rather than a real adapter state.
            return -1;
        }
        final String deviceAddress = mBluetoothAdapter.getAddress();
        return mBluetoothAdapter.getState();
    }

    /**
     * Converts bluetooth state value to string
     */
    public static String bluetoothStateToString(int value) {
        // Starts as "UNKNOW", so any value outside the four adapter power states, including -1
        // from getBluetoothState, keeps this text through the default branch.
        String result = "UNKNOW";
        switch (value) {
            case BluetoothAdapter.STATE_OFF:
                // Each of the four BluetoothAdapter power-state constants maps to its own fixed
                // message string.
                result = "蓝牙已经关闭";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                result = "蓝牙正在关闭";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                result = "蓝牙正在打开";
                break;
            case BluetoothAdapter.STATE_ON:
                result = "蓝牙已经打开";
                break;
            default:
                break;
        }
        return result;
    }

}
