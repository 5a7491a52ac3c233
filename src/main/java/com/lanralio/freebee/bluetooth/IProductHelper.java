/*
 * Defines what each device-specific helper supplies: a product name, a UUID table keyed by row
 * index and AttributeTableColumn, a command encoder and a reply filter. It also provides a shared
 * byte-to-int helper. CommandEntity.uuidTableIndex is a row key into getUUIDTable and links a raw
 * frame to its characteristics.
 */
package com.lanralio.freebee.bluetooth;

import com.google.common.collect.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public abstract class IProductHelper {

    public static enum AttributeTableColumn {
        SERVICE, CHARACTER_WRITE, CHARACTER_NOTIFY,
        SERVICE_R, CHARACTER_WRITE_R, CHARACTER_NOTIFY_R;
    }

    public static final class CommandEntity {
        public int uuidTableIndex;
        public byte[] rawCommand;

        public CommandEntity(int index, byte[] cmd) {
            uuidTableIndex = index;
            rawCommand = cmd;
        }

    }

    public abstract String getName();
    public abstract Table<Integer, AttributeTableColumn, UUID> getUUIDTable();
    public abstract CommandEntity encodeCommand(int command, Object[] parameters) throws IllegalArgumentException;
    public abstract byte[] dataFilter(int command, byte[] data);

    /**
     * Reads the bytes as a big-endian int. Shorter input is left-padded with zeros, so (0x01,
     * 0x02) becomes 00 00 01 02 = 258. Longer input keeps only its last four bytes, and an empty
     * argument gives 0. Four bytes whose first is 0x80 or more come out negative.
     */
    public static int bytesToInt(byte... b) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        if (b.length > 4) {
            for(int i = b.length - 4; i <= b.length-1; i++) {
                buffer.put(b[i]);
            }
        } else {
            for(int i = 0; i < 4-b.length; i++) {
                buffer.put((byte) 0);
            }
            for(int i = 0; i < b.length; i++) {
                buffer.put(b[i]);
            }
        }
        // Reading at absolute index 0 ignores the position left by the puts.
        return buffer.order(ByteOrder.BIG_ENDIAN).getInt(0);
    }
}
