/*
 * Drives a device over a Bluetooth serial link. The cmd methods build HCBoxPacket frames and send
 * them with write. read() gathers incoming bytes, splits them into frames and passes each one to
 * ackFromSIC201, which queues it for getAckPacket and updates the learning and upgrade flags.
 * Callers must connect first: while mIsConnected is false, every command and write returns without
 * sending anything. The learning flags taken from replies decide whether entering learning mode,
 * requesting learning data and shooting go straight out or are skipped or preceded by an exit.
 */
package com.ZenlaVan.BT.HCBox;

import com.ZenlaVan.BT.BTPeer;
import com.ZenlaVan.Util.THLLog;
import com.ZenlaVan.Util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class HCBox extends BTPeer
{
	private static final String TAG = "HCBox";

	/**
	 * Command codes go in the command byte of an outgoing frame; the reply codes below are matched
	 * against the command byte of incoming frames in ackFromSIC201.
	 */
	public static final byte CMD_ENTER_LEARNING = (byte) 0x01;
	public static final byte CMD_EXIT_LEARNING = (byte) 0x04;
	public static final byte CMD_LEARNING_DATA = (byte) 0x06;
	public static final byte CMD_SHOOTING_DATA = (byte) 0x06; // same as
																// CMD_LEARNING_DATA

	public static final byte CMD_SHOOTING_REPEAT = (byte) 0xB4;

	public static final byte CMD_LIGHT_ONOFF = (byte) 0xA1;
	public static final byte CMD_LIGHT_DIMMING = (byte) 0xA2;
	public static final byte CMD_LIGHT_TIMER = (byte) 0xA3;
	public static final byte CMD_GET_STATUS = (byte) 0xA8;

	public static final byte CMD_HEADER = (byte) 0xB0;

	public static final byte CMD_GET_INFORMATION = (byte) 0x08;
	public static final byte CMD_AUTHENTICATION = (byte) 0x0B;
	public static final byte CMD_RESTART_MAIN = (byte) 0x09;

	public static final byte CMD_TEST = (byte) 0x0E;

	public static final byte CMD_UPGRADE_DATA = (byte) 0x0D;
	public static final byte CMD_UPGRADE_START = (byte) 0x0F;

	public static final byte CMD_EX1 = (byte) 0x22;
	public static final byte CMD_EX2 = (byte) 0x23;
	public static final byte CMD_EX3 = (byte) 0x27;

	// ###########################################################

	public static final byte ACK_ENTER_LEARNING = (byte) 0x81;
	public static final byte ACK_EXIT_LEARNING = (byte) 0x84;
	public static final byte ACK_LEARNING_DATA = (byte) 0x16;
	public static final byte ACK_SHOOTING_DATA = (byte) 0x86;

	public static final byte ACK_LIGHTING = (byte) 0xE1;
	public static final byte ACK_GET_STATUS = (byte) 0xE8;

	public static final byte ACK_LEARNING = (byte) 0x36;
	public static final byte ACK_LEARNING_OK = (byte) 0x26;

	public static final byte ACK_GET_INFORMATION = (byte) 0x88;
	public static final byte ACK_AUTHENTICATION = (byte) 0x8B;
	public static final byte ACK_RESTART_MAIN = (byte) 0x89;

	public static final byte ACK_TEST = (byte) 0x8E;

	public static final byte ACK_UPGRADE_DATA = (byte) 0x8D;
	public static final byte ACK_UPGRADE_START = (byte) 0x8F;

	public static final byte ACK_EX1 = (byte) 0x82;
	public static final byte ACK_EX2 = (byte) 0x83;
	public static final byte ACK_EX3 = (byte) 0x87;
	public static final byte ACK_UNKNOWN1 = (byte) 0x85;

	public static final byte ACK_ERROR = (byte) 0x92;
	public static final byte ACK_UPGRADE_FAILED = (byte) 0xED;

	/**
	 * read() also creates these two codes locally, as frames it builds itself, when incoming bytes
	 * cannot be split into frames.
	 */
	public static final byte ACK_READ_LEN_ERROR = (byte) 0xDD;
	public static final byte ACK_READ_HEADER_ERROR = (byte) 0xCC;

	// ###########################################################


	boolean mIsConnected = false;
	/**
	 * Set by ACK_ENTER_LEARNING and cleared by ACK_EXIT_LEARNING or ACK_SHOOTING_DATA, so it
	 * follows the device's replies, not the commands sent.
	 */
	boolean mIsLearningMode = false;
	// 正在學習（已取得接收訊號，尚未取得學習碼）
	boolean mIsLearning = false;

	/**
	 * Every decoded frame is appended here, oldest first, and drained by getAckPacket; additions
	 * and removals lock on the list itself.
	 */
	List<HCBoxPacket> mAckList = new ArrayList<HCBoxPacket>();
	/**
	 * Holds the bytes of an unfinished frame between read() calls; mReadBufPos counts the valid
	 * bytes from index 0.
	 */
	byte mReadBuf[] = new byte[2048];
	int mReadBufPos = 0;

	/**
	 * Set by ACK_UPGRADE_START and cleared by the error replies and by any reply that has no case
	 * of its own.
	 */
	boolean mIsUpgrading = false;

	public synchronized boolean connect(String macAddress)
	{
		// Resets the read buffer so bytes left from an earlier link are not joined to new data.
		mReadBufPos = 0;
		mIsConnected = super.connectSPP(macAddress);
		return mIsConnected;
	}

	@Override
	public synchronized void disconnect()
	{
		super.disconnect();
		mIsConnected = false;
	}


	public String getConnectedName()
	{
		return remoteName;
	}

	public String getConnectedMACAddress()
	{
		return remoteAddress;
	}

	public boolean isConnected()
	{
		return mIsConnected;
	}

	// 主程式版本、次程式版本
	public void cmdGetInformation()
	{
		if (mIsConnected)
		{
			HCBoxPacket p = new HCBoxPacket(CMD_GET_INFORMATION);
			write(p.buffer);
		}
	}

	// sn code, authentication code
	public void cmdAuthentication(byte[] data)
	{
		if (mIsConnected)
		{
			HCBoxPacket p = new HCBoxPacket(CMD_AUTHENTICATION, data);
			write(p.buffer);
		}
	}

	public void cmdEnterLearningMode()
	{
		if (mIsConnected == false)
			return;
		// Nothing is sent while the flag set by an earlier ACK_ENTER_LEARNING is still on.
		if (mIsLearningMode)
			return;
		HCBoxPacket p = new HCBoxPacket(CMD_ENTER_LEARNING);
		write(p.buffer);
	}

	public void cmdLearningData()
	{
		if (mIsConnected == false)
			return;
		if (mIsLearningMode == false)
			return;
		// Sends four zero data bytes, which gives a 9-byte frame.
		HCBoxPacket p = new HCBoxPacket(CMD_LEARNING_DATA, new byte[4]);
		write(p.buffer);
	}

	public void cmdExitLearningMode()
	{
		if (mIsConnected == false)
			return;
		HCBoxPacket p = new HCBoxPacket(CMD_EXIT_LEARNING);
		write(p.buffer);
	}

	public void cmdShootingData(byte[] data)
	{
		if (mIsConnected)
		{
			// mIsLearning is true only when the latest reply was ACK_LEARNING or ACK_LEARNING_OK.
			// In that case an exit is sent and the code waits 300 ms before shooting. If the wait
			// is interrupted, the stack trace is printed and the shot is still sent.
			if(mIsLearning)
			{
				THLLog.d(TAG, "Shooting in learning mode, exitLearning() called.");
				cmdExitLearningMode();
				try
				{
					Thread.sleep(300);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// The payload is four fixed bytes followed by the caller's data. For example, 10 data
			// bytes give a 14-byte payload and a 19-byte frame.
			byte[] b = new byte[data.length + 4];
			b[0] = (byte) 2;
			b[1] = (byte) 0;
			b[2] = (byte) 0xFF;
			b[3] = (byte) 0xFF;
			System.arraycopy(data, 0, b, 4, data.length);
			HCBoxPacket p = new HCBoxPacket(CMD_SHOOTING_DATA, b);
			write(p.buffer);
		}

	}

	public void cmdShootingRepeat()
	{
		if (mIsConnected)
		{
			// Sent as one raw byte, not as a framed packet.
			write(CMD_SHOOTING_REPEAT);
		}

	}

	public void cmdRestartMain()
	{
		if (mIsConnected)
		{
			HCBoxPacket p = new HCBoxPacket(CMD_RESTART_MAIN);
			write(p.buffer);
		}
	}

	public void cmdTest(byte[] data)
	{
		if (mIsConnected)
		{
			HCBoxPacket p = new HCBoxPacket(CMD_TEST, data);
			write(p.buffer);
		}
	}

	public void cmdUpgradeStart()
	{
		if (mIsConnected)
		{
			HCBoxPacket p = new HCBoxPacket(CMD_UPGRADE_START);
			write(p.buffer);
		}
	}

	public void cmdUpgradeData(byte[] data)
	{
		if (mIsConnected)
		{
			HCBoxPacket p = new HCBoxPacket(CMD_UPGRADE_DATA, data);
			write(p.buffer);
		}
	}

	public void cmdEx1()
	{
		if (mIsConnected)
		{
			HCBoxPacket p = new HCBoxPacket(CMD_EX1);
			write(p.buffer);
		}
	}

	public void cmdEx2()
	{
		if (mIsConnected)
		{
			HCBoxPacket p = new HCBoxPacket(CMD_EX2);
			write(p.buffer);
		}

	}

	public void cmdEx3(byte data)
	{
		if (mIsConnected)
		{
			HCBoxPacket p = new HCBoxPacket(CMD_EX3, new byte[] { data });
			write(p.buffer);
		}
	}

	// group : 3 bit
	// channel : 5 bit
	// perform : 0x55 on, 0xAA off
	public void cmdLightOn(byte group, byte channel)
	{
		if (mIsConnected)
		{
			byte[] b = new byte[5];
			b[0] = 13;
			// group fills the top 3 bits and channel the low 5. For group 2 and channel 3: 0x40 |
			// 0x03 = 0x43. A group above 7 or a channel above 31 loses its high bits. b[3] and
			// b[4] stay zero.
			b[1] = (byte) ((group << 5 & 0xE0) | (channel & 0x1F));
			b[2] = (byte) 0x55;

			HCBoxPacket p = new HCBoxPacket(CMD_LIGHT_ONOFF, b);
			write(p.buffer);
		}
	}

	public void cmdLightOff(byte group, byte channel)
	{
		if (mIsConnected)
		{
			byte[] b = new byte[5];
			b[0] = 13;
			b[1] = (byte) ((group << 5 & 0xE0) | (channel & 0x1F));
			b[2] = (byte) 0xAA;

			HCBoxPacket p = new HCBoxPacket(CMD_LIGHT_ONOFF, b);
			write(p.buffer);
		}
	}

	public void cmdLightDimming(byte group, byte channel, byte dimmingL,
			byte dimmingH, byte timeSecond)
	{
		if (mIsConnected)
		{
			byte[] b = new byte[5];
			b[0] = 13;
			b[1] = (byte) ((group << 5 & 0xE0) | (channel & 0x1F));
			// The high dimming byte comes before the low one in the payload.
			b[2] = dimmingH;
			b[3] = dimmingL;
			b[4] = timeSecond;

			HCBoxPacket p = new HCBoxPacket(CMD_LIGHT_DIMMING, b);
			write(p.buffer);
		}
	}

	public void cmdLightOnTimer(byte group, byte channel, int timer)
	{
		if (mIsConnected)
		{
			byte[] b = new byte[5];
			b[0] = 13;
			b[1] = (byte) ((group << 5 & 0xE0) | (channel & 0x1F));
			b[2] = (byte) 0x55;
			// The timer is stored low byte first. For 300 (0x012C), b[3]=0x2C and b[4]=0x01. Only
			// the low 16 bits are kept.
			b[3] = (byte) timer;
			b[4] = (byte) (timer >> 8);

			HCBoxPacket p = new HCBoxPacket(CMD_LIGHT_TIMER, b);
			write(p.buffer);
		}
	}

	public void cmdLightOffTimer(byte group, byte channel, int timer)
	{
		if (mIsConnected)
		{
			byte[] b = new byte[5];
			b[0] = 13;
			b[1] = (byte) ((group << 5 & 0xE0) | (channel & 0x1F));
			b[2] = (byte) 0xAA;
			b[3] = (byte) timer;
			b[4] = (byte) (timer >> 8);

			HCBoxPacket p = new HCBoxPacket(CMD_LIGHT_TIMER, b);
			write(p.buffer);
		}
	}

	public void cmdGetStatus()
	{
		if (mIsConnected)
		{
			HCBoxPacket p = new HCBoxPacket(CMD_GET_STATUS);
			write(p.buffer);
		}
	}

	protected HCBoxPacket ackFromSIC201(byte[] data)
	{
		// The frame is queued whatever its command, before any flag is updated.
		HCBoxPacket packet = new HCBoxPacket(data);
		synchronized (mAckList)
		{
			mAckList.add(packet);
		}
		// Cleared on every reply and set again only by the two learning replies, so it reflects
		// the most recent reply alone.
		mIsLearning = false;
		switch (packet.packet_command)
		{
		case ACK_LEARNING:
			THLLog.d(TAG, "ACK_LEARNING");
			mIsLearning = true;
			break;
		case ACK_LEARNING_OK:
			THLLog.d(TAG, "ACK_LEARNING_OK");
			mIsLearning = true;
			break;
		case ACK_ENTER_LEARNING:
			THLLog.d(TAG, "ACK_ENTER_LEARNING");
			mIsLearningMode = true;
			break;
		case ACK_EXIT_LEARNING:
			THLLog.d(TAG, "ACK_EXIT_LEARNING");
			mIsLearningMode = false;
			break;
		case ACK_SHOOTING_DATA:
			THLLog.d(TAG, "ACK_SHOOTING_DATA");
			mIsLearningMode = false;
			break;
		case ACK_LEARNING_DATA:
			THLLog.d(TAG, "ACK_LEARNING_DATA, data("
					+ packet.packet_length + ")");
			break;
		case ACK_READ_HEADER_ERROR:
			THLLog.e(TAG, "ACK_READ_HEADER_ERROR");
			mIsUpgrading = false;
			break;
		case ACK_READ_LEN_ERROR:
			THLLog.e(TAG, "ACK_READ_LEN_ERROR");
			mIsUpgrading = false;
			break;
		case ACK_UPGRADE_FAILED:
			THLLog.d(TAG, "ACK_UPGRADE_FAILED");
			mIsUpgrading = false;
			break;
		case ACK_GET_INFORMATION:
			THLLog.d(TAG, "ACK_GET_INFORMATION");
			break;
		case ACK_AUTHENTICATION:
			THLLog.d(TAG, "ACK_AUTHENTICATION");
			break;

		case ACK_TEST:
			THLLog.d(TAG, "ACK_TEST");
			break;
		case ACK_UPGRADE_START:
			THLLog.d(TAG, "ACK_UPGRADE_START");
			mIsUpgrading = true;
			break;
		case ACK_UPGRADE_DATA:
			THLLog.d(TAG, "ACK_UPGRADE_DATA");
			break;
		case ACK_EX1:
			THLLog.e(TAG, "ACK_EX1");
			break;
		case ACK_EX2:
			THLLog.e(TAG, "ACK_EX2");
			break;
		case ACK_EX3:
			THLLog.e(TAG, "ACK_EX3");
			break;
		case ACK_LIGHTING:
			THLLog.e(TAG, "ACK_LIGHTING");
			break;
		case ACK_GET_STATUS:
			THLLog.e(TAG, "ACK_GET_STATUS");
			break;
		case ACK_ERROR:
			THLLog.e(TAG, "ACK_ERROR");
			mIsUpgrading = false;
			break;
		// Any reply without its own case ends an upgrade.
		default:
			THLLog.d(TAG, "ACK unknown.");
			mIsUpgrading = false;
			break;
		}

		return packet;
	}

	public boolean isLearningMode()
	{
		return mIsLearningMode;
	}

	public boolean isLearning()
	{
		return mIsLearning;
	}

	public boolean hasAckPacket()
	{
		return !mAckList.isEmpty();
	}

	public HCBoxPacket getAckPacket()
	{
		// Returns null when the queue is empty; otherwise removes and returns the oldest frame.
		if (hasAckPacket() == false)
		{
			return null;
		}

		synchronized (mAckList)
		{
			return mAckList.remove(0);
		}
	}


	@Override
	public void write(byte[] buffer)
	{
		if (mIsConnected == false)
			return;

		try
		{
			// Framed writes are logged field by field: bytes 1–2 hold the length, byte 3 the
			// command and the last byte the checksum. Data is logged only when the frame is longer
			// than 5 bytes.
			if (buffer[0] == CMD_HEADER)
			{
				String packetStr = "write(), header("
						+ Util.toHexString(buffer[0]) + "), len("
						+ Util.toHexString(buffer, 1, 2) + "), cmd("
						+ Util.toHexString(buffer[3]) + "), crc("
						+ Util.toHexString(buffer[buffer.length - 1]) + ")";
				if (5 < buffer.length)
				{
					packetStr = new StringBuilder(packetStr)
							.append("\n    data(")
							.append(Util.toHexString(buffer, 4,
									buffer.length - 5)).append(")").toString();
				}
				THLLog.d(TAG, packetStr);
			} else
				THLLog.d(TAG, "write(), len("+buffer.length+"), raw("
						+ Util.toHexString(buffer) + ").");

			// Send failures are logged and not rethrown, so callers get no failure signal.
			btOutStream.write(buffer);
		} catch (IOException e)
		{
			THLLog.e(TAG, "write failed.", e);
		}
	}

	@Override
	public void write(byte data)
	{
		if (mIsConnected == false)
			return;

		THLLog.d(TAG, "write("+Util.toHexString(data)+").");
		try
		{
			btOutStream.write(data);
		} catch (IOException e)
		{
			THLLog.e(TAG, "write error.", e);
		}
	}

	@Override
	public int read()
	{
		// Returns the number of bytes kept for the next call. It returns 0 when disconnected, when
		// nothing is available, on a read failure, or once every byte has formed a frame.
		if (mIsConnected == false)
			return 0;

		byte[] buffer = new byte[1024];
		int bytes = 0;

		try
		{
			if (btInStream.available() <= 0)
				return 0;
			// Reads no more than mReadBuf has room for. If mReadBuf is full, the bytes gathered so
			// far are dropped and filling starts again at index 0.
			int room = Math.min(buffer.length, mReadBuf.length - mReadBufPos);
			if (room <= 0)
			{
				mReadBufPos = 0;
				room = buffer.length;
			}
			bytes = btInStream.read(buffer, 0, room);
		} catch (IOException e)
		{
			e.printStackTrace();
			// A read failure drops the link. bytes stays 0, so the method returns 0 below.
			disconnect();
		}
		if (bytes <= 0)
		{
			return 0;
		}

		System.arraycopy(buffer, 0, mReadBuf, mReadBufPos, bytes);
		mReadBufPos += bytes;
		// split the accumulated bytes into complete packets
		while (2 < mReadBufPos)
		{
			// The loop needs at least 3 bytes: the header and the two length bytes.
			byte header = mReadBuf[0];
			// A wrong first byte discards everything buffered and queues a locally built
			// ACK_READ_HEADER_ERROR frame, which also clears mIsUpgrading.
			if (CMD_HEADER != header)
			{
				THLLog.d(TAG, "error header(" + header + "), len(" + bytes
						+ "), raw(" + Util.toHexString(mReadBuf, 0, mReadBufPos) + ").");
				mReadBufPos = 0;
				ackFromSIC201(new HCBoxPacket(ACK_READ_HEADER_ERROR).buffer);
				return mReadBufPos;
			}
			// The length is unsigned little-endian and counts the whole frame. For example, B0 07
			// 00 gives 7.
			int packetLen = ByteBuffer.wrap(mReadBuf, 1, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
			if ((5 <= packetLen) && (packetLen <= mReadBuf.length))
			{
				// The frame is not complete yet. The partial bytes stay buffered until a later
				// read.
				if (mReadBufPos < packetLen)
				{
					THLLog.d(TAG, "read next. packet len(" + packetLen
							+ "), keep len(" + mReadBufPos + ")");
					break;
				}
				byte[] packet = new byte[packetLen];
				System.arraycopy(mReadBuf, 0, packet, 0, packetLen);
				ackFromSIC201(packet);
				// With 12 bytes buffered and a 5-byte frame, the other 7 bytes move to the front
				// and the loop goes on to parse them.
				if (mReadBufPos == packetLen)
				{
					mReadBufPos = 0;
				} else
				{
					mReadBufPos -= packetLen;
					System.arraycopy(mReadBuf, packetLen, mReadBuf, 0,
							mReadBufPos);
				}
			} else
			{
				// A length below 5 or above 2048 discards everything buffered and queues a locally
				// built ACK_READ_LEN_ERROR frame.
				mReadBufPos = 0;
				THLLog.e(TAG, "error packet len(" + packetLen + ").");
				ackFromSIC201(new HCBoxPacket(ACK_READ_LEN_ERROR).buffer);
				return mReadBufPos;
			}
		}
		return mReadBufPos;
	}
}
