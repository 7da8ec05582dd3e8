import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Resource streams and the big-endian int packing that PackedImages needs to edit PNG chunks.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * A stream over the named resource, or null when there is none.
     */
    public static DataInputStream openStream(String name) {
        InputStream in = ResourceUtil.class.getResourceAsStream(name);
        return (in == null) ? null : new DataInputStream(in);
    }

    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }

    public static byte[] toBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
