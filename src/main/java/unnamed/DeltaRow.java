package unnamed;

/**
 * One entry of a zip central directory, as DeviceAttestation.readZipEntries reads it. Unlike
 * java.util.zip.ZipEntry it knows where the entry's data starts in the file, which the block
 * signatures and the server's delta builder need.
 */
public final class DeltaRow {
    public final String name;
    public final long crc;
    public final long compressedSize;
    public final long size;
    /** 0 = stored, 8 = deflated. */
    public final int method;
    /** Offset of the entry's data, past its local header. */
    public final long offset;

    public DeltaRow(String name, long crc, long compressedSize, long size, int method, long offset) {
        this.name = name;
        this.crc = crc;
        this.compressedSize = compressedSize;
        this.size = size;
        this.method = method;
        this.offset = offset;
    }
}
