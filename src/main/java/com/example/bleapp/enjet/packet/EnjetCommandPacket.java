/*
 * Builds the fixed 20-byte command frames sent to the engine: a four-byte header with the command
 * type in byte 2, then up to 16 payload bytes; a type of 0x105 is cut to its low byte, 0x05.
 */
package com.example.bleapp.enjet.packet;

public class EnjetCommandPacket {

    //命令包: 00 AA <type> 00, 4-19 数据
    public static final int PACKET_LENGTH = 20;

    /**
     * Data past byte 19 is dropped; bytes it does not reach stay 0.
     */
    public static byte[] preparePacket(int type, byte[] data) {
        byte[] packet = new byte[PACKET_LENGTH];
        packet[0] = 0x00;
        packet[1] = (byte) 0xAA;
        packet[2] = (byte) (type & 0xFF);
        packet[3] = 0x00;
        System.arraycopy(data, 0, packet, 4, Math.min(data.length, PACKET_LENGTH - 4));
        return packet;
    }
}
