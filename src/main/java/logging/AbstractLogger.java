/*
 * Base logger that turns a child name into a full dotted name and returns one shared logger per
 * name from the registry cache, creating missing ones through the subclass's createLogger.
 */
package logging;

public abstract class AbstractLogger implements Logger
{    
  /**
   * Returns true for null, empty, or whitespace-only text.
   */
  private static boolean isBlank(String value) 
  {
    if (value == null) 
    {
      return true;
    }
    int strLen = value.length();
    for (int i = 0; i < strLen; i++) 
    {
      if (Character.isWhitespace(value.charAt(i)) == false) 
      {
        return false;
      }
    }
    return true;
  }
  
  private Logger internalGetChild(String childName) 
  {
    if (isBlank(childName)) 
    {
      return this;
    }
    String name = getName();
    // The parent's name becomes a prefix unless it is blank or this is the root logger, so parent
    // "net" with child "smb" is cached as "net.smb".
    if (!isBlank(name) && LoggerRegistry.getRootLogger() != this) 
    {
      childName = name + "." + childName;
    }
    Logger l = LoggerRegistry.getLoggerCache().get(childName);
    if (l == null) 
    {
      l = createLogger(childName);
      // If another logger was stored under this name first, putIfAbsent returns it and it replaces
      // the new one, so callers share one instance.
      Logger tmpLog = LoggerRegistry.getLoggerCache().putIfAbsent(childName, l);
      if (tmpLog != null) 
      {
        l = tmpLog;
      }
    }
    return l;
  }
  
  @Override
  public final Logger getChild(String childName) 
  {
    return internalGetChild(childName);
  }  

  protected abstract Logger createLogger(String name);
}
