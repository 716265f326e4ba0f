/*
 * Encodes a fixed 49-byte request body: size, flags, op, data offset, file offset, a 16-byte
 * handle, length, timeout, options, two zero shorts and one padding byte. The reply is a
 * TransferResponse built from the key and keySize given at construction. Nothing is read back from
 * this structure itself.
 */
package smb.message;

import smb.common.HandleRequest;
import smb.common.SmbStructure;
import smb.common.StructureBuffer;
import smb.context.ProtocolContext;
import smb.context.SmbContext;
import smb.util.ByteCodec;

public class TransferRequest extends SmbStructure implements HandleRequest {
    private final byte[] key;
    private final int keySize;
    private byte requestOp;
    private byte requestFlags;
    private long fileOffset;
    private int dataOffset;
    private int options;
    private byte[] buffer;
    private int length;
    private int timeout;

    /**
     * The first 16 bytes of buffer are written as the handle; key and keySize go only to the
     * response.
     */
    public TransferRequest(SmbContext config, byte[] buffer, byte[] key, int keySize) {
        super(config, 8);
        this.buffer = buffer;
        this.key = key;
        this.keySize = keySize;
    }

    /**
     * This replaces the array copied by writeBody; key and keySize stay as constructed.
     */
    @Override
    public void setHandle(final byte[] key) {
        this.buffer = key;
    }

    @Override
    protected int readBody(byte[] buffer, int offset) {
        return 0;
    }

    @Override
    protected int writeBody(final byte[] buffer, final int offset) {

        int start = offset;
        int off = offset;

        // offset and off are equal here, so this writes at the start of the body.
        ByteCodec.writeShort(49, buffer, offset);
        off += 2;

        // The flags byte comes before the op byte.
        buffer[off++] = requestFlags;
        buffer[off++] = requestOp;

        ByteCodec.writeInt(dataOffset, buffer, off);
        off += 4;

        ByteCodec.writeLong(fileOffset, buffer, off);
        off += 8;

        // this.buffer is the handle array, not the output parameter that shadows it.
        System.arraycopy(this.buffer, 0, buffer, off, 16);
        off += 16;

        ByteCodec.writeInt(length, buffer, off);
        off += 4;

        ByteCodec.writeInt(timeout, buffer, off);
        off += 4;

        ByteCodec.writeInt(options, buffer, off);
        off += 4;

        // These two shorts are always zero.
        ByteCodec.writeShort(0, buffer, off);
        off += 2;

        ByteCodec.writeShort(0, buffer, off);
        off += 2;

		/* padding */
        buffer[off++] = 0;


        // Always returns 49, the same value written as the structure size.
        return off - start;
    }

    @Override
    protected TransferResponse createResponse(
            ProtocolContext protoCtx, SmbStructure request) {
        return new TransferResponse(
                protoCtx.getConfig(), key, keySize);
    }

    @Override
    public int size() {
        return StructureBuffer.paddedSize(
                113);
    }

    public void setFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
    }

    public void setDataOffset(int dataOffset) {
        this.dataOffset = dataOffset;
    }


    public void setOptions(final int options) {
        this.options = options;
    }
}
