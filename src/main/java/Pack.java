/**
 * Reads entries of the named archives in the resources.
 */
class Pack {

    static void open(String name, int archive) {
    }

    static byte[] read(int entry) {
        return null;
    }

    static void close() {
    }
}
