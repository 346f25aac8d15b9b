/*
 * Holds one decoded response of each of six packet types so they can be passed around together as
 * one record. Each slot is set on its own through its setter and read back through its getter.
 * Nothing ties the slots together or checks that they are filled, so a getter returns null until
 * its setter has been called, and a later set simply replaces the earlier packet.
 */
package com.example.bleapp.enjet.utils;

import com.example.bleapp.enjet.packet.EnjetResponsePacket1;
import com.example.bleapp.enjet.packet.EnjetResponsePacket2;
import com.example.bleapp.enjet.packet.EnjetResponsePacket3;
import com.example.bleapp.enjet.packet.EnjetResponsePacket4;
import com.example.bleapp.enjet.packet.EnjetResponsePacket5;
import com.example.bleapp.enjet.packet.EnjetResponsePacket6;

public class WorkInfo {

    /**
     * Stays null until setPacket1 is called; the other five slots follow the same rule.
     */
    private EnjetResponsePacket1 packet1;
    private EnjetResponsePacket2 packet2;
    private EnjetResponsePacket3 packet3;
    private EnjetResponsePacket4 packet4;
    private EnjetResponsePacket5 packet5;
    private EnjetResponsePacket6 packet6;

    public EnjetResponsePacket1 getPacket1() {
        return packet1;
    }

    public void setPacket1(EnjetResponsePacket1 packet1) {
        this.packet1 = packet1;
    }

    public EnjetResponsePacket2 getPacket2() {
        return packet2;
    }

    public void setPacket2(EnjetResponsePacket2 packet2) {
        this.packet2 = packet2;
    }

    public EnjetResponsePacket3 getPacket3() {
        return packet3;
    }

    public void setPacket3(EnjetResponsePacket3 packet3) {
        this.packet3 = packet3;
    }

    public EnjetResponsePacket4 getPacket4() {
        return packet4;
    }

    public void setPacket4(EnjetResponsePacket4 packet4) {
        this.packet4 = packet4;
    }

    public EnjetResponsePacket5 getPacket5() {
        return packet5;
    }

    public void setPacket5(EnjetResponsePacket5 packet5) {
        this.packet5 = packet5;
    }

    public EnjetResponsePacket6 getPacket6() {
        return packet6;
    }

    public void setPacket6(EnjetResponsePacket6 packet6) {
        this.packet6 = packet6;
    }
}
