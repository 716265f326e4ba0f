/*
 * Logging contract: methods for each level that take a throwable, a message with a throwable, or a
 * format with arguments, plus a debug-enabled check, the logger's name and child lookup.
 */
package logging;

public interface Logger {
  public void logTrace(Throwable t);
  public void logDebug(String message, Throwable t);
  public boolean isDebugEnabled();
  public void logInfoFormat(String format, Object... args);
  public void logInfo(Throwable t);
  public void logWarnFormat(String format, Object... args);
  public void logDebugFormat(String format, Object... args);
  public void logWarn(String message, Throwable t);
  public void logError(String message, Throwable t);
  public void logFatal(Throwable t);  
  public String getName();  
  public Logger getChild(String childName);
}
