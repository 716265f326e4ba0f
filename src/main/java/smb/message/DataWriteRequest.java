/*
 * Encodes a write request as a 48-byte fixed body followed by a slice of the caller's data array,
 * and expects a ResponseHeader in reply. The reply body is never decoded here, since readBody
 * reads nothing. setData must be called before writing, and the key given to the constructor or
 * setHandle must hold at least 16 bytes.
 */
package smb.message;

import smb.common.HandleRequest;
import smb.common.SmbStructure;
import smb.common.StructureBuffer;
import smb.context.ProtocolContext;
import smb.context.SmbContext;
import smb.util.ByteCodec;

public class DataWriteRequest extends SmbStructure implements HandleRequest {

    private byte[] key;
    private int reserved;
    private long fileOffset;
    private int channel;
    private int flags;
    /**
     * Index in data where the slice to send begins.
     */
    private int dataStart;

    private byte[] data;

    private int dataLength;

    public DataWriteRequest(SmbContext config, byte[] key) {
        super(config, 9);
        this.key = key;
    }

    @Override
    public void setHandle(byte[] key) {
        this.key = key;
    }

    @Override
    protected int readBody(byte[] buffer, int offset) {
        return 0;
    }

    @Override
    protected int writeBody(byte[] buffer, int offset) {

        int start = offset;
        int off = offset;

        ByteCodec.writeShort(49, buffer, off);
        // the data offset word after it is written below
        off += 4;

        ByteCodec.writeInt(dataLength, buffer, off);
        off += 4;

        ByteCodec.writeLong(fileOffset, buffer, off);
        off += 8;

        // Only the first 16 bytes of key are copied; a shorter key makes arraycopy throw.
        System.arraycopy(key, 0, buffer, off, 16);
        off += 16;

        ByteCodec.writeInt(channel, buffer, off);
        off += 4;

        ByteCodec.writeInt(reserved, buffer, off);
        off += 4;

        ByteCodec.writeShort(0, buffer, off);
        off += 2;

        ByteCodec.writeShort(0, buffer, off);
        off += 2;

        ByteCodec.writeInt(flags, buffer, off);
        off += 4;

		/*
         * Data follows the fixed part; its offset is counted from the header start.
		 */

        final int dataOffset = off - getHeaderStart();
        ByteCodec.writeShort(dataOffset, buffer, start + 2);

        // Checked before copying, so an oversized payload fails with a message giving the space
        // left rather than an index error.
        if ((off + dataLength) > buffer.length) {
            throw new IllegalArgumentException(String.format("Data exceeds buffer size ( remain buffer: %d data length: %d)", buffer.length - off, dataLength));
        }

        System.arraycopy(data, dataStart, buffer, off, dataLength);
        off += dataLength;

        // The result is 48 plus dataLength.
        return off - start;
    }

    @Override
    protected ResponseHeader createResponse(
            ProtocolContext protoCtx, SmbStructure request) {
        return new ResponseHeader(protoCtx.getConfig());
    }

    @Override
    public int size() {
        return StructureBuffer.paddedSize(
                dataLength + 112);
    }

    /**
     * Keeps a reference to the caller's array rather than a copy, so later changes to it show up
     * when the request is written.
     */
    public void setData(final byte[] data, final int offset, final int length) {
        this.data = data;
        this.dataStart = offset;
        this.dataLength = length;
    }


    public void setFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
    }
}
