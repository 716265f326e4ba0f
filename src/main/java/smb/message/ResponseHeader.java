/*
 * Decodes a reply body by checking its structure size of 17, then reading flags at +4 and
 * capabilities at +8. It reports 16 bytes consumed and writes nothing.
 */
package smb.message;

import smb.common.SmbResponseStructure;
import smb.context.SmbContext;
import smb.error.ProtocolException;
import smb.util.ByteCodec;

public class ResponseHeader extends SmbResponseStructure {

    private int flags;

    private int capabilities;

    public ResponseHeader(SmbContext context) {
        super(context);
    }

    @Override
    protected int readBody(byte[] buffer, int offset) throws ProtocolException {
        if (ByteCodec.readShort(buffer, offset) != 17) {
            throw new ProtocolException("Expected structureSize = 17");
        }

        flags = ByteCodec.readInt(buffer, offset + 4);
        capabilities = ByteCodec.readInt(buffer, offset + 8);

        // This always evaluates to 16.
        return (offset + 16) - offset;
    }

    @Override
    protected int writeBody(byte[] buffer, int offset) {
        return 0;
    }

    public final int getFlags() {
        return flags;
    }
}
