import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads entries of the named archives in the resources. An archive holds a u16 entry count, the
 * u32 length of each entry, then the entries back to back, all little-endian.
 */
class Pack {

    private static byte[] data;
    private static int[] starts;

    static void open(String name, int archive) {
        try {
            DataInputStream in = new DataInputStream(Pack.class.getResourceAsStream("/" + name + archive + ".pak"));
            byte[] header = new byte[2];
            in.readFully(header);
            int count = ByteUtil.readUShort(header, 0);
            header = new byte[4 * count];
            in.readFully(header);
            // starts[i] is where entry i begins in data and starts[count] is the total length, so
            // lengths 5 and 3 give 0, 5, 8.
            starts = new int[count + 1];
            for (int i = 0; i < count; i++) {
                starts[i + 1] = starts[i] + ByteUtil.readInt(header, 4 * i);
            }
            data = new byte[starts[count]];
            in.readFully(data);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static byte[] read(int entry) {
        // entry runs from 0 to count - 1; the caller gets a fresh copy, so changing it leaves the
        // archive bytes as they are.
        byte[] bytes = new byte[starts[entry + 1] - starts[entry]];
        System.arraycopy(data, starts[entry], bytes, 0, bytes.length);
        return bytes;
    }

    static void close() {
        data = null;
        starts = null;
    }
}
