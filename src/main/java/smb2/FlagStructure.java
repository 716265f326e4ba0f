/*
 * Request structure whose body is two 2-byte fields, 4 then 0, and which builds a SizeStructure as
 * its response handler; reading a body consumes nothing.
 */
package smb2;

import codec.ByteCodec;
import context.ProtocolContext;
import context.SmbContext;
import smb.SmbStructure;
import smb.StructureBuffer;

public class FlagStructure extends SmbStructure<SizeStructure> 
{
  public FlagStructure(SmbContext context) {
    super(context, 4);
  }
  @Override
  protected SizeStructure newHandler(ProtocolContext config, SmbStructure<?> request) {
    return new SizeStructure(config.getConfig());
  }
  
  @Override
  protected int writeBody(byte[] target, int offset) {
    // The reported body length of 4 matches the value SizeStructure.readBody requires.
    ByteCodec.writeInt2(4L, target, offset + 0);
    ByteCodec.writeInt2(0L, target, offset + 2);    
    return 4;
  }
  
  @Override
  protected int readBody(byte[] source, int offset)
  {
    return 0;
  }
  @Override
  public int size() {
    // The size comes from align8 applied to a fixed 68 and does not depend on the body written.
    return StructureBuffer.align8(68);
  }  
}
