/*
 * Wraps one RFCOMM client connection to a device chosen by address. connectSPP resets any previous
 * state, opens a socket to the SPP_UUID service, and keeps its streams. The read, write and
 * available methods forward to those streams. disconnect closes everything, clears the public
 * fields and can be called again at any time.
 */
package com.ZenlaVan.BT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ZenlaVan.Util.THLLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTPeer {

	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Set only after the socket connects and both streams are obtained; cleared first in
	 * disconnect.
	 */
	public boolean isConnected = false;
	public String remoteName = "";
	public String remoteAddress = "";

	public volatile BluetoothDevice btDevice = null;
	public volatile BluetoothSocket btSocket = null;
	public volatile InputStream btInStream = null;
	public volatile OutputStream btOutStream = null;

	public boolean connectSPP(String deviceAddress) {
		// Every call starts from a closed state, so an earlier socket is never left open.
		disconnect();

		remoteAddress = deviceAddress;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Returns false without trying when the adapter is turned off.
		if (!adapter.isEnabled())
			return false;

		BluetoothDevice device = adapter.getRemoteDevice(remoteAddress);
		if (device == null)
			return false;

		btDevice = device;

		try {
			btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			THLLog.e("BTPeer", "BT createRfcommSocketToServiceRecord(" + SPP_UUID + ") failed.", e);
			return false;
		}

		if (btSocket == null)
			return false;

		adapter.cancelDiscovery();
		try {
			// Blocks the calling thread until the link is up or an IOException is thrown.
			btSocket.connect();
			// The name and address come from the connected device and overwrite the address passed
			// in.
			remoteName = btSocket.getRemoteDevice().getName();
			remoteAddress = btSocket.getRemoteDevice().getAddress();
			btInStream = btSocket.getInputStream();
			btOutStream = btSocket.getOutputStream();
			isConnected = true;

			THLLog.d("BTPeer", "connected");
			return true;
		} catch (IOException e) {
			// Undoes the partial setup, leaving every field cleared before returning false.
			disconnect();
			THLLog.e("BTPeer", "BT connect to (" + deviceAddress + ") failed.", e);
		}

		return false;
	}

	public void disconnect() {
		THLLog.d("BTPeer", "disconnect()");

		isConnected = false;
		// Both streams share one try block, so if closing the input throws, the output is not
		// closed here; the socket close below still runs.
		try {
			if (btInStream != null)
				btInStream.close();

			if (btOutStream != null)
				btOutStream.close();
		} catch (IOException e) {
			THLLog.e("BTPeer", "IOS close failed.", e);
		}
		btInStream = null;
		btOutStream = null;

		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (IOException e) {
				THLLog.e("BTPeer", "close socket failed.", e);
			}
			btSocket = null;
		}

		remoteName = "";
		remoteAddress = "";

	}

	public InputStream getInputStream() {
		return btInStream;
	}

	public OutputStream getOutputStream() {
		return btOutStream;
	}

	/**
	 * These forwarders need a connected peer, since the streams are null before connectSPP
	 * succeeds and after disconnect.
	 */
	public void write(byte data) throws IOException {
		btOutStream.write(data);
	}

	public void write(byte[] buffer, int offset, int count) throws IOException {
		btOutStream.write(buffer, offset, count);
	}

	public void write(byte[] buffer) throws IOException {
		btOutStream.write(buffer);
	}

	public int available() throws IOException {
		return btInStream.available();
	}

	public int read() throws IOException {
		return btInStream.read();
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		return btInStream.read(buffer, offset, count);
	}

	public int read(byte[] buffer) throws IOException {
		return btInStream.read(buffer);
	}
}
