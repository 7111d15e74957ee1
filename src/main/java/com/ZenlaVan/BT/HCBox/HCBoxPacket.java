/*
 * Builds outgoing frames and splits incoming ones. A frame is header 0xB0, a two-byte
 * little-endian length counting the whole frame, the command, optional data, and a checksum byte.
 * For command 0x08 with no data, compose gives B0 05 00 08 08.
 */
package com.ZenlaVan.BT.HCBox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HCBoxPacket
{
	public byte[] buffer = null;

	public byte packet_header = (byte) 0xB0;
	public int packet_length = 0;
	public byte packet_command = 0;
	public byte[] packet_data = null;
	public byte packet_crc = 0;

	public HCBoxPacket()
	{
	}

	public HCBoxPacket(byte command)
	{
		buffer = compose(command, null);
	}

	public HCBoxPacket(byte command, byte[] data)
	{
		buffer = compose(command, data);
	}

	public HCBoxPacket(byte[] data)
	{
		buffer = data;
		decompose(data);
	}

	public void reset()
	{
		buffer = null;

		packet_header = (byte) 0xB0;
		packet_length = 0;
		packet_command = 0;
		packet_data = null;
		packet_crc = 0;
	}

	protected byte[] compose(byte command, byte[] data)
	{
		// shooting repeat is sent as a single raw byte
		if ((byte) 0xB4 == command)
		{
			return new byte[] { (byte) 0xB4 };
		}

		int datalen = 5;
		if (data != null)
			datalen += data.length;

		ByteBuffer p = ByteBuffer.allocate(packet_length = (short) datalen);
		p.order(ByteOrder.LITTLE_ENDIAN);
		p.put(packet_header = (byte) 0xB0);
		p.putShort((short) packet_length);
		p.put(packet_command = command);
		if ((packet_data = data) != null)
			p.put(data);

		// The checksum is the command plus every data byte, wrapping at 256. For example, 0xA1
		// with data 0x80 0x80 gives 0xA1.
		packet_crc = packet_command;
		if (null != packet_data)
		{
			for (byte b : packet_data)
				packet_crc += b;
		}
		p.put(packet_crc);
		return p.array();
	}

	protected int decompose(byte[] data)
	{
		// Input shorter than 5 bytes clears every field, including buffer, and returns 0.
		if (5 > data.length)
		{
			reset();
			return 0;
		}

		ByteBuffer p = ByteBuffer.wrap(data);
		p.order(ByteOrder.LITTLE_ENDIAN);
		packet_header = p.get();
		packet_length = p.getShort();
		packet_command = p.get();
		packet_data = null;
		// Data is read only when the length field is above 5; bytes past that length are ignored.
		if (5 < packet_length)
		{
			short pos = (short) (packet_length - 5);
			if (pos > 0)
			{
				packet_data = new byte[pos];
				p.get(packet_data, 0, pos);
			}
		}
		packet_crc = p.get();

		return packet_command;
	}
}
