package com.ZenlaVan.BT.Dongle;

/**
 * One reply read back from the dongle. A key-status ack (0xAC) is the header byte alone; an auth
 * ack (0xA2) also carries its command byte and, for command 1, seven data bytes.
 */
public class DonglePacket {

	public byte packet_header = 0;
	public byte packet_cmd = 0;
	public byte[] packet_data = null;

	public DonglePacket(byte header) {
		packet_header = header;
	}
}
