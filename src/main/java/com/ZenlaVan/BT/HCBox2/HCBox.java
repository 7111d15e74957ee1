/*
 * Frames commands for a Bluetooth serial device, writes them out, and turns incoming bytes back
 * into acknowledgement packets. Each cmd method wraps its code and payload in an HCBoxPacket and
 * passes the resulting bytes to write(byte[]). read() is meant to be polled: each call moves
 * available input into mReadBuf, cuts out every complete frame and hands it to ackFromSIC201.
 * ackFromSIC201 queues the packet in mAckList for getAckPacket and updates mIsUpgrading. Commands,
 * writes and reads all do nothing until connect has set mIsConnected.
 */
package com.ZenlaVan.BT.HCBox2;

import com.ZenlaVan.BT.BTPeer;
import com.ZenlaVan.Util.THLLog;
import com.ZenlaVan.Util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class HCBox extends BTPeer {

	/**
	 * Every frame, sent or received, starts with CMD_HEADER; most ack codes equal their command
	 * code plus 0x80.
	 */
	public static final byte CMD_HEADER = (byte)0xB0;
	public static final byte CMD_RESET = (byte)0x00;
	public static final byte CMD_GET_INFO = (byte)0x01;
	public static final byte CMD_TEST = (byte)0x02;
	public static final byte CMD_AUTH_1 = (byte)0x03;
	public static final byte CMD_AUTH_2 = (byte)0x04;
	public static final byte CMD_SHOOTING = (byte)0x05;
	public static final byte CMD_LEARNING = (byte)0x06;
	public static final byte CMD_UPGRADE = (byte)0x0A;
	public static final byte CMD_UPGRADE_DATA = (byte)0x0B;
	public static final byte CMD_UPGRADE_FINISH = (byte)0x0C;
	public static final byte CMD_IR_ONOFF = (byte)0x50;

	public static final byte ACK_RESET = (byte)0x80;
	public static final byte ACK_GET_INFO = (byte)0x81;
	public static final byte ACK_TEST = (byte)0x82;
	public static final byte ACK_AUTH_1 = (byte)0x83;
	public static final byte ACK_AUTH_2 = (byte)0x84;
	public static final byte ACK_SHOOTING = (byte)0x85;
	public static final byte ACK_LEARNING = (byte)0x86;
	public static final byte ACK_LEARNING_OK = (byte)0x87;
	public static final byte ACK_LEARNING_DATA = (byte)0x88;
	public static final byte ACK_UPGRADE = (byte)0x8A;
	public static final byte ACK_UPGRADE_DATA = (byte)0x8B;
	public static final byte ACK_UPGRADE_FINISH = (byte)0x8C;

	public static final byte ACK_IR_ONOFF = (byte)0x90;

	public static final byte ACK_ERR = (byte)0xE0;
	public static final byte ACK_ERR_LEN = (byte)0xE1;
	public static final byte ACK_ERR_CMD = (byte)0xE2;
	public static final byte ACK_ERR_CRC = (byte)0xE3;
	public static final byte ACK_ERR_STATE = (byte)0xE4;
	public static final byte ACK_ERR_NOT_AUTH_YET = (byte)0xE5;
	public static final byte ACK_ERR_AUTH = (byte)0xE6;
	public static final byte ACK_ERR_IR_FREQ = (byte)0xE7;
	public static final byte ACK_ERR_IR_LEN = (byte)0xE8;
	public static final byte ACK_ERR_UPGRADE = (byte)0xEB;
	/**
	 * read() builds these two locally when the incoming byte stream cannot be framed, so they
	 * reach the ack queue like device replies.
	 */
	public static final byte ACK_ERR_RECV_HEADER = (byte)0xD0;
	public static final byte ACK_ERR_RECV_LEN = (byte)0xD1;


	/**
	 * Gates every command, write and read; set only by the result of connect and cleared by
	 * disconnect.
	 */
	boolean mIsConnected = false;
	/**
	 * Reflects only the latest ack: true just after ACK_UPGRADE or ACK_UPGRADE_DATA, false after
	 * any other.
	 */
	boolean mIsUpgrading = false;
	/**
	 * Filled by read() and drained by getAckPacket in arrival order; additions and removals lock
	 * on the list itself.
	 */
	List<HCBoxPacket> mAckList = new ArrayList<HCBoxPacket>();

	/**
	 * Holds received bytes not yet parsed; mReadBufPos counts them, and a frame longer than this
	 * buffer is rejected as a length error.
	 */
	byte[] mReadBuf = new byte[2048];
	int mReadBufPos = 0;
	public synchronized boolean connect(String name) {
		// Dropping buffered bytes here keeps leftovers from an earlier link from being parsed as
		// the start of a new frame.
		mReadBufPos = 0;
		return mIsConnected = super.connectSPP(name);
	}

	public synchronized void disconnect() {
		super.disconnect();
		mIsConnected = false;
	}

	public String getConnectedName() {
		return remoteName;
	}

	public String getConnectedMACAddress() {
		return remoteAddress;
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	public void cmdReset() {
		// Like every cmd method, returns silently without sending when not connected.
		if (false == mIsConnected) return;

		HCBoxPacket packet = new HCBoxPacket(CMD_RESET);
		this.write(packet.buffer);
	}

	public void cmdGetInfo() {
		if (false == mIsConnected) return;

		HCBoxPacket packet = new HCBoxPacket(CMD_GET_INFO);
		this.write(packet.buffer);
	}

	public void cmdTest(byte[] send_data) {
		if (false == mIsConnected) return;

		HCBoxPacket packet = new HCBoxPacket(CMD_TEST, send_data);
		this.write(packet.buffer);
	}

	public void cmdAuth1(byte[] code) {
		if (false == mIsConnected) return;

		HCBoxPacket packet = new HCBoxPacket(CMD_AUTH_1, code);
		this.write(packet.buffer);
	}

	public void cmdAuth2(byte[] check_code) {
		if (false == mIsConnected) return;

		HCBoxPacket packet = new HCBoxPacket(CMD_AUTH_2, check_code);
		this.write(packet.buffer);
	}

	public void cmdShooting(byte carrier_freq, byte mode, byte[] ir_data) {
		if (false == mIsConnected) return;

		// Payload layout is carrier_freq, mode, then the raw IR bytes; ir_data must not be null.
		byte[] data = new byte[2 + ir_data.length];
		data[0] = carrier_freq;
		data[1] = mode;
		System.arraycopy(ir_data, 0, data, 2, ir_data.length);

		HCBoxPacket packet = new HCBoxPacket(CMD_SHOOTING, data);
		this.write(packet.buffer);
	}

	public void cmdLearning() {
		if (false == mIsConnected) return;

		HCBoxPacket packet = new HCBoxPacket(CMD_LEARNING);
		this.write(packet.buffer);
	}

	public void cmdUpgrade()
	{
		if (false == mIsConnected) return;

		HCBoxPacket packet = new HCBoxPacket(CMD_UPGRADE);
		this.write(packet.buffer);
	}

	public void cmdUpgradeData(byte[] data) {
		if (false == mIsConnected) return;

		HCBoxPacket packet = new HCBoxPacket(CMD_UPGRADE_DATA, data);
		this.write(packet.buffer);
	}

	public void cmdUpgradeFinish() {
		if (false == mIsConnected) return;

		HCBoxPacket packet = new HCBoxPacket(CMD_UPGRADE_FINISH);
		this.write(packet.buffer);
	}

	public void cmdIROnOff(boolean on) {
		if (false == mIsConnected) return;

		byte[] data = new byte[1];
		// The single payload byte is 1 for on and 0 for off.
		data[0] = on?(byte)0x1:(byte)0x0;
		HCBoxPacket packet = new HCBoxPacket(CMD_IR_ONOFF, data);
		this.write(packet.buffer);
	}

	protected HCBoxPacket ackFromSIC201(byte[] buffer) {
		// The packet is queued before the log switch below, so every frame passed in reaches
		// getAckPacket whatever its command.
		HCBoxPacket packet = new HCBoxPacket(buffer);
		synchronized(mAckList) {
			mAckList.add(packet);
		}
		
		// Cleared on every ack so that only the two upgrade acks leave the flag set.
		mIsUpgrading = false;
		switch (packet.packet_command) {
		case ACK_RESET:
			THLLog.d("HCBox", "ACK_RESET");
			break;
		case ACK_GET_INFO:
			THLLog.d("HCBox", "ACK_GET_INFO");
			break;
		case ACK_TEST:
			THLLog.d("HCBox", "ACK_TEST");
			break;
		case ACK_AUTH_1:
			THLLog.d("HCBox", "ACK_AUTH_1");
			break;
		case ACK_AUTH_2:
			THLLog.d("HCBox", "ACK_AUTH_2");
			break;
		case ACK_SHOOTING:
			THLLog.d("HCBox", "ACK_SHOOTING");
			break;
		case ACK_LEARNING:
			THLLog.d("HCBox", "ACK_LEARNING");
			break;
		case ACK_LEARNING_OK:
			THLLog.d("HCBox", "ACK_LEARNING_OK");
			break;
		case ACK_LEARNING_DATA:
			THLLog.d("HCBox", "ACK_LEARNING_DATA, data("+packet.packet_length+")");
			break;
		case ACK_UPGRADE:
			THLLog.d("HCBox", "ACK_UPGRADE");
			mIsUpgrading = true;
			break;
		case ACK_UPGRADE_DATA:
			THLLog.d("HCBox", "ACK_UPGRADE_DATA");
			mIsUpgrading = true;
			break;
		case ACK_UPGRADE_FINISH:
			THLLog.d("HCBox", "ACK_UPGRADE_FINISH");
			break;
		case ACK_IR_ONOFF:
			THLLog.d("HCBox", "ACK_IR_ONOFF");
			break;
		case ACK_ERR:
			THLLog.d("HCBox", "ACK_ERR");
			break;
		case ACK_ERR_LEN:
			THLLog.d("HCBox", "ACK_ERR_LEN");
			break;
		case ACK_ERR_CMD:
			THLLog.d("HCBox", "ACK_ERR_CMD");
			break;
		case ACK_ERR_CRC:
			THLLog.d("HCBox", "ACK_ERR_CRC");
			break;
		case ACK_ERR_STATE:
			THLLog.d("HCBox", "ACK_ERR_STATE");
			break;
		case ACK_ERR_NOT_AUTH_YET:
			THLLog.d("HCBox", "ACK_ERR_NOT_AUTH_YET");
			break;
		case ACK_ERR_AUTH:
			THLLog.d("HCBox", "ACK_ERR_AUTH");
			break;
		case ACK_ERR_IR_FREQ:
			THLLog.d("HCBox", "ACK_ERR_IR_FREQ");
			break;
		case ACK_ERR_IR_LEN:
			THLLog.d("HCBox", "ACK_ERR_IR_LEN");
			break;
		case ACK_ERR_UPGRADE:
			THLLog.d("HCBox", "ACK_ERR_UPGRADE");
			break;
		// Also reached by the locally built ACK_ERR_RECV_HEADER and ACK_ERR_RECV_LEN packets,
		// which have no case of their own.
		default:
			THLLog.d("HCBox", "ACK unknown.");
			mIsUpgrading = false;
			break;
		}
		
		return packet;
	}

	public boolean hasAckPacket()
	{
		// Reads the list without taking its lock.
		return !mAckList.isEmpty();
	}

	/**
	 * Returns the oldest queued ack and removes it, or null when the queue is empty.
	 */
	public HCBoxPacket getAckPacket() {
		if (hasAckPacket()) {
			synchronized(mAckList) {
				return mAckList.remove(0);
			}
		} else {
			return null;
		}
	}

	@Override
	public void write(byte[] p) {
		// An IOException from the stream is logged and swallowed, so the caller gets no sign that
		// the write failed.
		if (false == mIsConnected) return;

		try
		{
			if (CMD_HEADER == p[0]) {
				String dbg_view = "write(), header("+Util.toHexString(p[0])+"), len("+Util.toHexString(p, 1, 2)+"), cmd("+Util.toHexString(p[3])+"), crc("+Util.toHexString(p[p.length-1])+")";
				// A frame has payload only when it is longer than header, two length bytes,
				// command and crc (5 bytes).
				if (4+1 < p.length) {
					dbg_view += "\n    data("+Util.toHexString(p, 4, (p.length-1)-4)+")";
				}
				THLLog.d("HCBox", dbg_view);
			} else {
				THLLog.d("HCBox", "write(), len("+p.length+"), raw("+Util.toHexString(p)+").");
			}

			btOutStream.write(p);
		}
		catch(IOException e)
		{
			THLLog.e("HCBox", "write failed.", e);
		}
	}

	@Override
	public void write(byte b) {
		if (false == mIsConnected) return;

		THLLog.d("HCBox", "write("+Util.toHexString(b)+").");

		try {
			btOutStream.write(b);
		} catch (IOException e) {
			THLLog.e("HCBox", "write error.", e);
		}
	}

	/**
	 * Returns the number of bytes still buffered after parsing, or 0 when not connected, when
	 * nothing is available or when the read fails.
	 */
	@Override
	public int read(){
		if (false == mIsConnected) return 0;

		byte[] temp = new byte[1024];
		int len = 0;
		try {
			// Checking available() first keeps the call from blocking when no input is waiting.
			if (0 >= btInStream.available()) return 0;
			// Reads no more than the free space in mReadBuf; when it is full, nothing is read and
			// the buffered count is returned unchanged.
			int space = Math.min(temp.length, mReadBuf.length - mReadBufPos);
			if (0 >= space) return mReadBufPos;
			len = btInStream.read(temp, 0, space);
		} catch (IOException e) {
			e.printStackTrace();
			// After a failure len stays 0, so the method returns 0 below.
			disconnect();
		}
		if (0 >= len) return 0;
		
		System.arraycopy(temp, 0, mReadBuf, mReadBufPos, len);
		mReadBufPos += len;
		
		// At least 3 bytes are needed before the header and both length bytes can be checked.
		while (2 < mReadBufPos) { //header(1) +packet_length(2)
			byte header = mReadBuf[0];
			// There is no search for the next header: on a bad first byte the whole buffer is
			// discarded and a local error ack is queued.
			if (CMD_HEADER != header) {
				THLLog.d("HCBox", "error header("+header+"), len("+len+"), raw("+Util.toHexString(mReadBuf, 0, mReadBufPos)+").");

				//skip error data
				mReadBufPos = 0;
				ackFromSIC201(new HCBoxPacket(ACK_ERR_RECV_HEADER, null).buffer);
				break;
			}

			// The length is little-endian, unsigned and covers the whole frame; for example bytes
			// B0 06 00 give a 6-byte frame.
			int packet_length = ByteBuffer.wrap(mReadBuf, 1, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
			// Below 5 a frame cannot hold its fixed fields, and above 2048 it could never fit in
			// mReadBuf.
			if ((4+1 > packet_length) || (mReadBuf.length < packet_length)) {
				THLLog.e("HCBox", "error packet len("+packet_length+").");
			
				//skip error data
				mReadBufPos = 0;
				ackFromSIC201(new HCBoxPacket(ACK_ERR_RECV_LEN, null).buffer);
				break;
			}

			//wait until the whole packet is buffered
			if (mReadBufPos < packet_length) {
				THLLog.d("HCBox", "read next. packet len("+packet_length+"), keep len("+mReadBufPos+")");
				break;
			}

			byte[] packet = new byte[packet_length];
			System.arraycopy(mReadBuf, 0, packet, 0, packet_length);
			ackFromSIC201(packet);
			// Leftover bytes move to the front; for example 7 buffered bytes holding a 5-byte
			// frame leave 2, and the loop then stops until more arrive.
			if (mReadBufPos == packet_length) {
				mReadBufPos = 0;
			} else {
				mReadBufPos -= packet_length;
				System.arraycopy(mReadBuf, packet_length, mReadBuf, 0, mReadBufPos);
			}
		}
		return mReadBufPos;
	}
}
