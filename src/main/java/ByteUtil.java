/**
 * Little-endian reads from byte arrays, as GameView's own inline reads.
 */
class ByteUtil {

    /**
     * Masks off the sign, so a stored byte 0xff reads as 255, not -1.
     */
    static short readUByte(byte[] data, int pos) {
        return (short) (data[pos] & 0xff);
    }

    static short readShort(byte[] data, int pos) {
        // The high byte is not masked and carries the sign: bytes 0x34, 0xff give 0xff34, which is
        // -204.
        return (short) (data[pos] & 0xff | data[pos + 1] << 8);
    }

    static int readUShort(byte[] data, int pos) {
        return data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
    }

    static int readInt(byte[] data, int pos) {
        // Two unsigned halves, low first; the top byte's bit 7 becomes the sign of the int.
        return readUShort(data, pos) | readUShort(data, pos + 2) << 16;
    }
}
