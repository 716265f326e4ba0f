/*
 * Reads a fixed 16-byte reply body and exposes whether signing is needed. The tree id serves as
 * both the status and the has-value check, where -1 means no value. When received, accept copies
 * that tree id into the visiting buffer before normal visiting.
 */
package smb2;

import codec.ByteCodec;
import context.SmbContext;
import protocol.ProtocolException;
import protocol.ServiceProvider;
import protocol.StructureVisitor;
import smb.SmbResponseStructure;
import smb.StructureBuffer;

public class NegotiateResponse extends SmbResponseStructure implements ServiceProvider
{
  private byte securityMode;
  private int capabilities;
  private int maxSize;
  private int dialect;

  public NegotiateResponse (SmbContext config)
  {
    super(config);
  }  

  @Override
  protected int readBody(byte[] source, int offset) throws ProtocolException
  {
    // The first 2-byte field must be 16, or a ProtocolException stops parsing before any field is
    // set.
    if (ByteCodec.readInt2(source, offset) != 16)
    {
      throw new ProtocolException("Structure size is not 16");
    }
    securityMode = source[offset + 2];
    dialect = ByteCodec.readInt4(source, offset + 4);
    capabilities = ByteCodec.readInt4(source, offset + 8);
    maxSize = ByteCodec.readInt4(source, offset + 12);
    // Reports 16 bytes consumed: 2-byte size, 1-byte security mode, 1 unread byte, then three
    // 4-byte fields.
    return 16;
  }

  @Override
  public boolean hasValue()
  {
        return getTreeId()!=-1;
  }
  
  @Override
  public final int getStatus()
  {
    return getTreeId();
  }
  
  @Override
  protected int writeBody(byte[] target, int offset)
  {  
    return 0;
  }  

  @Override
  public boolean isSigningRequired()
  {
    // Signing is required when either of the dialect's two low bits is set or capability bit 0x08
    // is set, so dialect 0x0202 gives true through its low bits.
    return ((dialect&0x3)!=0||((capabilities& 0x08)==0x08));    
  }
  
  @Override
  public String getService()
  {
    return null;
  }
  
  @Override
  public void accept(StructureVisitor<?> visitor) 
  {    
    // Only a received response passes its tree id on, and the visitor must be a StructureBuffer or
    // the cast throws ClassCastException.
    if (isReceived())
    {
      ((StructureBuffer<?>)visitor).setTreeId(getTreeId());
    }
    super.accept(visitor);
  }  
  
}
