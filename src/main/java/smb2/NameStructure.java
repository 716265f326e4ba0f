/*
 * Request structure that writes a fixed 9, a value field, and the name encoded as UTF-16LE, and
 * creates a NegotiateResponse to handle the reply. prepare clears the buffer's tree id before the
 * base preparation.
 */
package smb2;

import java.nio.charset.StandardCharsets;

import codec.ByteCodec;
import context.ProtocolContext;
import context.SmbContext;
import smb.SmbStructure;
import smb.StructureBuffer;

public class NameStructure extends SmbStructure<NegotiateResponse>
{
  private final String name;
  private int value;
  public NameStructure(SmbContext context, String name)
  {
    super(context, 3);
    this.name = name;
  }
  @Override
  protected int readBody(byte[] target, int offset) {    
    return 0;
  }
  @Override
  protected int writeBody(byte[] target, int offset)
  {
    int length_e=0;    
    // Layout from offset: 2-byte 9, 2-byte value, 2-byte name offset, 2-byte name length, then the
    // name bytes.
    ByteCodec.writeInt2(9L, target, offset + 0);
    ByteCodec.writeInt2(value, target, offset + 2);
    int r1=6;
    byte[] rename=name.getBytes(StandardCharsets.UTF_16LE);    
    length_e=rename.length;
    // Length is in bytes, twice the character count, so "ab" writes 4.
    ByteCodec.writeInt2(length_e, target, offset + r1);
    r1+=2;
    // offset of the name relative to the start of the header
    ByteCodec.writeInt2(offset + r1 - getHeaderStart(), target, offset + 4);
    System.arraycopy(rename, 0, target, offset+r1, length_e);
    r1+=length_e;
    // Returns 8 plus the name's byte length, for example 12 for a two-character name.
    return r1;
    
  }
  @Override
  protected NegotiateResponse newHandler(ProtocolContext config, SmbStructure<?> request)
  {
    return new NegotiateResponse(config.getConfig());
  }
  
  @Override
  public int size()
  {
    // name.length()*2 equals the UTF-16LE byte count written by writeBody.
    return StructureBuffer.align8(72+name.length()*2);
  }  
  
  @Override
  public boolean prepare(StructureBuffer structureBuffer)
  {    
    // Sets the tree id to -1 before super.prepare runs.
    structureBuffer.setTreeId(-1);    
    return super.prepare(structureBuffer);
  }
}
