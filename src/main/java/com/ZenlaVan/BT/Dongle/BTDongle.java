/*
 * Runs a Bluetooth serial link to a dongle that takes keyboard, mouse and media HID frames, and
 * turns the bytes it sends back into queued ack packets. Each cmd method fills the shared mCmdBuf
 * with a header byte, a type byte and a payload, then writes a prefix of it. The typing helpers
 * follow every key press with an all-zero release frame. connect() must succeed first, because the
 * write overloads and read() do nothing while mIsConnected is false. read() must be polled to move
 * input into mRecvBuf and parse it into mACKList, which hasAckPacket() and getAckPacket() drain
 * oldest first.
 */
package com.ZenlaVan.BT.Dongle;

import com.ZenlaVan.BT.BTPeer;
import com.ZenlaVan.Util.THLLog;
import com.ZenlaVan.Util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BTDongle extends BTPeer {
	/**
	 * Set by connect() and disconnect(), and cleared when read() hits an IOException.
	 */
	boolean mIsConnected = false;

	//bee device cmd
    public static final byte HEADER_CMD_HID    = (byte) 0xa1;
    public static final byte HEADER_CMD_STATUS = (byte) 0xa3;
    public static final byte HEADER_ACK_HID    = (byte) 0xac;
    public static final byte HEADER_ACK_KEY_STATUS = (byte) 0xab;
    public static final byte HEADER_CMD_AUTH   = (byte) 0xa2;
    public static final byte HEADER_ACK_AUTH   = (byte) 0xa2;
    
    /**
     * A keyboard frame is the header, the type, the modifier, a zero byte, the key and five more
     * zero bytes.
     */
    final int CMD_HID_KEY_LEN   = 10;
    final int CMD_HID_MOUSE_LEN = 6;
    final int CMD_HID_MEDIA_LEN = 5;
    public static final byte CMD_KEY    = 0x01;	//keyboard
    public static final byte CMD_MOUSE  = 0x02;	//mouse
    public static final byte CMD_MDEIA  = 0x03;	//media
    public static final byte CMD_AUTH_0 = 0x00;
    public static final byte CMD_AUTH_1 = 0x02;
    public static final byte CMD_KEY_LOCK_STATUS = 0x01;
    
    final byte CMD_AUTH_0_LENGTH = 0x05;
    final byte CMD_AUTH_1_LENGTH = 0x06;
    final byte ACK_AUTH_0_LENGTH = 0x07;
    
    //params
    public static final byte KEY_STATUS_CAPSLOCK = (byte) 0x01;
    public static final byte KEY_STATUS_NUMLOCK  = (byte) 0x02;
    public static final byte ACK_AUTH_0 = 1;
    
    public BTDongle() {
    	super();
    }
    
    public boolean connect(String mac) {
    	mIsConnected = super.connectSPP(mac);
    	return mIsConnected;
    }
    
    @Override
	public void disconnect() {
		super.disconnect();
		mIsConnected = false;
	}
   
	public boolean isConnected() {
		return mIsConnected;
	}
    
	/**
	 * Sized for the longest frame. Shorter frames send only their prefix, so stale bytes past it
	 * are never written.
	 */
	byte[] mCmdBuf = new byte[CMD_HID_KEY_LEN];
	
    /**
     * For example, cmdKey((byte)0x02, (byte)0x04) sends A1 01 02 00 04 00 00 00 00 00.
     */
    public void cmdKey(byte modifier, byte key) {
    	mCmdBuf[0] = HEADER_CMD_HID;
    	mCmdBuf[1] = CMD_KEY;
    	mCmdBuf[2] = modifier;
    	mCmdBuf[3] = 0;
    	mCmdBuf[4] = key;
    	mCmdBuf[5] = 0;
    	mCmdBuf[6] = 0;
    	mCmdBuf[7] = 0;
    	mCmdBuf[8] = 0;
    	mCmdBuf[9] = 0;
    	write(mCmdBuf, 0, mCmdBuf.length);
    }
    
    /**
     * Characters that Util.isUnicode rejects are mapped through HIDKey, and those mapping to key 0
     * are skipped. Other characters are encoded with charsetName. If that charset is unsupported,
     * or gives fewer than two bytes, the character is only logged and nothing is typed.
     */
    public void cmdString(String cmds, String charsetName) {
        for(char c : cmds.toCharArray()) {
            if(Util.isUnicode(c) == false) {
                byte key = (byte) c;
                byte modifier = HIDKey.getVisibleKeyModifier(key);
                key = HIDKey.getVisibleKeyCode(key);
                
                if(key != 0x00) {
                	THLLog.d("Dongle", "Modifier(" + modifier + "), key(" + key + ")");
                    cmdKey(modifier, key);
                    cmdKey((byte) 0x00, (byte) 0x00);
                }
            } else {
                String s2;
                byte[] bb = null;
                int num;

                s2 = Character.toString(c);
                try {
                    bb = s2.getBytes(charsetName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(bb != null && 2 <= bb.length) {
                    // type the character code as decimal digits on the keypad
                    num = ByteBuffer.wrap(bb).getShort() & 0xFFFF;
                    bb = Integer.toString(num).getBytes();
                    THLLog.d("Dongle", "chinese, char(" + c + "), num (" + Integer.toString(num) + "), bb(" + Util.toHexString(bb) + ")");
                    for(int i = 0; i < bb.length; i++) {
                        // Modifier 0x04 stays set on both the press and the release of each digit,
                        // so it is held for the whole number.
                        cmdKey((byte)0x04, HIDKey.getKeyPadNumCode(bb[i]));
                        cmdKey((byte)0x04, (byte) 0x00);
                    }
                    // Only this all-zero frame releases the modifier held across the digits.
                    cmdKey((byte) 0x00, (byte) 0x00);
                }

                THLLog.d("Dongle", "Unicode(" + String.valueOf(c) + ")");
            }

        }
        
    }
    
    public void	cmdWordString(String cmds) {
    	for(char c : cmds.toCharArray()) {
            if(Util.isUnicode(c) == true) { //use word mode to handle chinese
                // The code point is typed as hex digits, which Alt+X then converts to the
                // character.
                for(char h : Integer.toHexString(c).toCharArray()) {
                	cmdKey(HIDKey.getVisibleKeyModifier((byte) h), HIDKey.getVisibleKeyCode((byte) h));
                    cmdKey((byte) 0x00, (byte) 0x00);
                }
              	cmdKey((byte)0x04, (byte)0x1b);
              	cmdKey((byte) 0x00, (byte) 0x00);
                THLLog.d("Dongle", "Unicode(" + String.valueOf(c) + ")");
            } else {
                // Same mapping and skip rule as the non-Unicode branch of cmdString.
                byte key = (byte) c;
                byte modifier = HIDKey.getVisibleKeyModifier(key);
                key = HIDKey.getVisibleKeyCode(key);
                
                if(key != 0x00) {
                	THLLog.d("Dongle", "Modifier(" + modifier + "), key(" + key + ")");
                    cmdKey(modifier, key);
                    cmdKey((byte) 0x00, (byte) 0x00);
                }

            }

        }
    }
    
    /**
     * Frame is A1 02 buttons dx dy wheel, six bytes. The dx, dy and wheel values are signed bytes.
     */
    public void cmdMouse(byte but, byte dx, byte dy, byte wheel){
    	mCmdBuf[0] = HEADER_CMD_HID;
    	mCmdBuf[1] = CMD_MOUSE;
    	mCmdBuf[2] = but;
    	mCmdBuf[3] = dx;
    	mCmdBuf[4] = dy;
    	mCmdBuf[5] = wheel;
    	write(mCmdBuf, 0, CMD_HID_MOUSE_LEN);
    }
    
    /**
     * key must hold at least three bytes. Only key[0..2] are sent, in a five-byte frame.
     */
    public void cmdMediaKey(byte[] key) {
         mCmdBuf[0] = HEADER_CMD_HID;
         mCmdBuf[1] = CMD_MDEIA;
         mCmdBuf[2] = key[0];
         mCmdBuf[3] = key[1];
         mCmdBuf[4] = key[2];
         write(mCmdBuf, 0, CMD_HID_MEDIA_LEN);    	
    }

/*
 * auth:
 *   cmdAuth0  -> A2 00 xx xx xx
 *   ack       <- A2 01 + 7 data bytes (see read())
 *   cmdAuth1  -> A2 02 xx xx xx xx
 */

	public void cmdAuth0(byte[] data) {
		//format:  ||A2||00||xx||xx||xx|| 
		mCmdBuf[0] = HEADER_CMD_AUTH;
		// data must hold at least three bytes. Any extra bytes are ignored.
		mCmdBuf[1] = CMD_AUTH_0;
		mCmdBuf[2] = data[0];
		mCmdBuf[3] = data[1];
		mCmdBuf[4] = data[2];
		write(mCmdBuf, 0, CMD_AUTH_0_LENGTH);    
	}
	
	public void cmdAuth1(byte[] data) {
		//format:  ||A2||02||xx||xx||xx||xx|| 
		mCmdBuf[0] = HEADER_CMD_AUTH;
		// data must hold at least four bytes. Any extra bytes are ignored.
		mCmdBuf[1] = CMD_AUTH_1;
		mCmdBuf[2] = data[0];
		mCmdBuf[3] = data[1];
		mCmdBuf[4] = data[2];
		mCmdBuf[5] = data[3];
		write(mCmdBuf, 0, CMD_AUTH_1_LENGTH);
	}

    //Recv buff
	final int RECV_BUF_SIZE = 1024;
    /**
     * Keeps unparsed bytes between read() calls. Its position always marks the end of the buffered
     * data, ready for the next put.
     */
    ByteBuffer mRecvBuf = ByteBuffer.allocate(128);
    /**
     * Filled by read() and drained from the front by getAckPacket(). The add path caps it at 100
     * entries by dropping the oldest.
     */
    List<DonglePacket> mACKList = new ArrayList<DonglePacket>();
    
	/**
	 * Every write overload drops its data silently when not connected. An IOException is logged
	 * but leaves mIsConnected set.
	 */
	@Override
	public void write(byte[] buffer) {		
		if(!mIsConnected)
			return;
		
		try {
			THLLog.d("Dongle", "write(), len(" + buffer.length 
					+ "), raw(" + Util.toHexString(buffer) + ").");
			btOutStream.write(buffer);
		} catch (IOException e) {
			THLLog.e("Dongle", "write failed.", e);
		}

	}
	
	/**
	 * Every cmd method sends through this overload.
	 */
	@Override
	public void write(byte[] buffer, int offset, int length) {
		if(!mIsConnected)
			return;
		
		try {
			THLLog.d("Dongle", "write(), len(" + length 
					+ "), raw(" + Util.toHexString(buffer, offset, length) + ").");
			btOutStream.write(buffer, offset, length);
		} catch (IOException e) {
			THLLog.e("Dongle", "write failed.", e);
		}
	}
	
	@Override
	public void write(byte buffer) {
		if(!mIsConnected)
			return;
		
		try {
			THLLog.d("Dongle", "write(" + Util.toHexString(buffer) + ").");
			btOutStream.write(buffer);
		} catch (IOException e) {
			THLLog.e("Dongle", "write failed.", e);
		}
	}
	
	
	
	/**
	 * Polls without blocking. It takes up to 64 bytes per stream read while any are available,
	 * then parses whole frames from the front of mRecvBuf. It returns the queue size, or 0 when
	 * not connected.
	 */
	@Override
	public int read() {
		if(!mIsConnected) {
			return 0;
		}
		
		byte[] inBuf = new byte[64];
		
		byte header;
		try {
			// Is there any single data in this time slot?
			while (btInStream.available() > 0) {

				int len = btInStream.read(inBuf);
				if(0 < len) {
					mRecvBuf.put(inBuf, 0, len);
					while(0 < mRecvBuf.position()) {
						header = mRecvBuf.get(0);	//read first byte
						// A key-status ack is a single byte. Only that byte is removed, and any
						// bytes that followed it in the same chunk stay buffered.
						if(HEADER_ACK_HID == header) {
							synchronized (mACKList) {
								//Prevent if System did not get data for too long time
								if (100 <= mACKList.size())
									mACKList.remove(0); //Remove very very old packet
								mACKList.add(new DonglePacket(header)); //From Bee device
							}
							// flip sets the limit to the buffered count and the position to 0, get
							// drops the header, and compact shifts the rest to the front.
							mRecvBuf.flip();
							mRecvBuf.get();
							mRecvBuf.compact();
						}
						else if(HEADER_ACK_AUTH == header) {
							// An auth ack is nine bytes: the header, the command and seven data
							// bytes. With 12 bytes buffered, one packet is parsed and the last
							// three bytes are kept at positions 0 to 2.
							if(9 <= mRecvBuf.position()) {
								int buffered = mRecvBuf.position();
								// The limit is still the capacity here, so the absolute reads
								// below start at the front of the buffer.
								mRecvBuf.position(0);
								DonglePacket packet = new DonglePacket(mRecvBuf.get());	//first byte
								packet.packet_cmd = mRecvBuf.get();
								// Only command byte 1 produces a packet. Other auth replies are
								// skipped.
								if(1 == packet.packet_cmd) {
									packet.packet_data = new byte[7];
									mRecvBuf.get(packet.packet_data, 0, 7);
									synchronized (mACKList) {
										//Prevent if System did not get data for too long time
										if (100 <= mACKList.size())
											mACKList.remove(0); //Remove very very old packet
										mACKList.add(packet); //From Bee device
									}									
								}									
								// Skipping nine bytes and limiting to the old fill level makes
								// compact keep only the bytes after this packet.
								mRecvBuf.position(9);
								mRecvBuf.limit(buffered);
								mRecvBuf.compact();
							} else {
								// The partial packet stays buffered. The outer loop or a later
								// read() call appends the rest.
								break; //wait for the rest of the packet
							}
						} else {
							// An unknown header throws away everything buffered, including any
							// valid frames that followed it.
							mRecvBuf.clear();
						}
					}
				}
				
			}

		} catch (IOException e) {
			e.printStackTrace();
			mIsConnected = false;
		}
		// The size is read without holding the list's lock.
		return mACKList.size();
        
	}
		
	public boolean hasAckPacket() {
		return !mACKList.isEmpty();
	}
	
	/**
	 * Returns the oldest queued packet, or null when the queue is empty. The empty check happens
	 * before the lock is taken.
	 */
	public DonglePacket getAckPacket() {
		if(!mACKList.isEmpty()) {
			synchronized (mACKList) {
				return mACKList.remove(0);
			}
		}
		return null;
	}
	
	
	
}
