/*
 * Reply structure whose only check is that the leading 2-byte field equals 4. It consumes 4 bytes
 * and writes nothing.
 */
package smb2;

import codec.ByteCodec;
import context.SmbContext;
import protocol.ProtocolException;
import smb.SmbResponseStructure;

public class SizeStructure extends SmbResponseStructure
{
  public SizeStructure(SmbContext config)
  {
    super(config); 
  } 

  @Override
  protected int readBody(byte[] source, int offset) throws ProtocolException
  {
    // Any value other than 4 throws ProtocolException, and nothing past the first field is read.
    if (ByteCodec.readInt2(source, offset) != 4)
    {
      throw new ProtocolException("Structure size != 4");
    }    
    return 4;
  }

  @Override
  protected int writeBody(byte[] target, int offset)
  {
    return 0;
  }
}
