/*
 * Holds one frame as raw bytes plus its parsed fields: header, little-endian total length,
 * command, optional data and a one-byte checksum. compose builds the bytes from a command and
 * payload for sending, and decompose fills the fields from received bytes.
 */
package com.ZenlaVan.BT.HCBox2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HCBoxPacket {

	/**
	 * The frame exactly as sent or received; the byte[] constructor keeps the caller's array
	 * rather than copying it.
	 */
	public byte[] buffer = null;
	
	public byte packet_header = (byte)0xB0;
	public int packet_length = 0;
	public byte packet_command = 0;
	public byte[] packet_data = null;
	public byte packet_crc = 0;

	public HCBoxPacket() {
	}

	public HCBoxPacket(byte cmd) {
		buffer = compose(cmd, null);
	}

	public HCBoxPacket(byte cmd, byte[] data) {
		buffer = compose(cmd, data);
	}

	public HCBoxPacket(byte[] data) {
		buffer = data;
		decompose(data);
	}

	public void reset()
	{
		buffer = null;
		packet_header = (byte)0xB0;
		packet_length = 0;
		packet_command = 0;
		packet_data = null;
		packet_crc = 0;
	}

	protected byte[] compose(byte command, byte[] data) {
		int data_len = 0;
		if (null != data) {
			data_len = data.length;
		}

		// Total length counts header, two length bytes, command, payload and crc, so an empty
		// payload gives 5.
		packet_length = (short)(1 + 2 + 1 + data_len + 1);
		ByteBuffer packet = ByteBuffer.allocate(packet_length);
		packet.order(ByteOrder.LITTLE_ENDIAN);

		//header
		packet_header = (byte)0xB0;
		packet.put(packet_header);
		
		//length
		packet.putShort((short)packet_length);
		
		//command
		packet_command = command;
		packet.put(command);
		
		//data
		packet_data = data;
		if (null != packet_data) {
			packet.put(packet_data);
		}
		
		//crc
		packet_crc = command;
		if (null != packet_data) {
			for (byte b:packet_data) {
				packet_crc += b;
			}
		}
		packet.put(packet_crc);

		return packet.array();
	}

	protected int decompose(byte[] packet) {
		int data_len = 0;
		
		// Input shorter than the 5 fixed bytes clears every field and returns 0.
		if ((1 + 2 + 1 + 1) > packet.length) {
			reset();
			return data_len;
		}

		ByteBuffer data = ByteBuffer.wrap(packet);
		data.order(ByteOrder.LITTLE_ENDIAN);
		
		//header
		packet_header = data.get();

		//length
		packet_length = data.getShort();

		//command
		packet_command = data.get();

		//data
		packet_data = null;
		// Payload size comes from the declared length, not from the array size.
		data_len = packet_length - (1 + 2 + 1 + 1);
		if (0 < data_len) {
			packet_data = new byte[data_len];
			data.get(packet_data, 0, data_len);
		}
		
		//crc
		packet_crc = data.get();
		// Reads the crc without comparing it to a value computed from the data.
		return packet_command;
	}
}
