/*
 * Loads timed subtitle or lyric text into an in-memory table and reports which entry is showing at
 * a given playback time. loadSubtitleUrl streams SRT or ASS/SSA over HTTP, and loadLyricUrl
 * downloads LRC lyrics (unwrapped first from JSON responses for two known hosts) to a temporary
 * file. Both loaders take the text encoding from the first 2048 bytes, fill cues under keys
 * 0..count-1, and finish with sortCues so that findCueIndex can binary-search by start time. The
 * getters read cues by index from that map. loadState is shared between a loading thread and
 * reset(): reset asks a running load to stop and waits for it before clearing the fields.
 */
package app.overlay;

import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;

import charset.CharsetDetector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitleParser
{
  /**
   * Maps Integer keys 0..count-1 to SubtitleCue values. Each load replaces it with a new map, and
   * sortCues reorders the values so key order matches start-time order, which findCueIndex depends
   * on.
   */
  private TreeMap cues = null;
  /**
   * Charset name used to decode the text. Detection only runs while it is empty, so a value from
   * an earlier load carries over until reset() clears it.
   */
  private String encoding = "";
  private int loadState = 0; //0: IDLE 1:PARSING 2:TERMINATE
  /**
   * Milliseconds added to every cue's start and end in findCueIndex. Only an LRC [offset:] tag
   * sets it, and only reset() zeroes it.
   */
  private int offset = 0;
  /**
   * Number of cues stored, which is also the key the next cue is put under.
   */
  private int count = 0;

  // Checks for a BOM first, then guesses GBK or UTF-8 from the byte pairs
  private void detectEncoding(byte[] b, int n)
  {
    // The BOM checks read indexes 1 and 2 even when n is smaller; both callers pass a new
    // 2048-byte buffer, so those indexes exist.
    if(b[0] == (byte)0xff && b[1] == (byte)0xfe)
    {
      encoding = "UTF-16LE";
      return;
    }
    if(b[0] == (byte)0xfe && b[1] == (byte)0xff)
    {
      encoding = "UTF-16BE";
      return;
    }
    if(b[0] == (byte)0xef && b[1] == (byte)0xbb && b[2] == (byte)0xbf)
    {
      encoding = "UTF-8";
      return;
    }
    // Without a BOM, ascii_c counts bytes below 0x80 plus two-byte pairs with lead 0x81-0xFE and
    // trail 0x40-0xFE. nonascii_c counts all other high-bit pairs, and a high-bit byte in the last
    // position is skipped.
    int ascii_c = 0, nonascii_c = 0;
    for(int i = 0; i < n;)
    {
      if((0x7f & b[i]) == b[i])
      {
        ascii_c++;
        i++;
      }
      else
      {
        if(i < n - 1)
        {
          // Adding 0x100 and taking the remainder turns the signed byte into 0-255; for example,
          // (byte)0xB0, which is -80, becomes 176.
          int c1 = (b[i] + 0x100) % 0x100;
          int c2 = (b[i + 1] + 0x100) % 0x100;
          if(c1 >= 0x81 && c1 <= 0xFE && c2 >= 0x40 && c2 <= 0xFE)
            ascii_c++;
          else
            nonascii_c++;
          i += 2;
        }
        else
          i++;
      }
    }
    // More than 95 percent matching units selects GBK, using integer division: 96 of 100 gives 96
    // and picks GBK, while 95 of 100 gives 95 and picks UTF-8.
    if(nonascii_c == 0)
      encoding = "GBK";
    else if((ascii_c * 100) / (ascii_c + nonascii_c) > 95)
      encoding = "GBK";
    else
      encoding = "UTF-8";
    // A GBK guess is passed to CharsetDetector, and switched to Big5 when the detector reports
    // big5 in any letter case.
    if(encoding.equals("GBK"))
    {
      CharsetDetector encoder = new CharsetDetector();
      String code = encoder.detect(0, b, n);
      if(code != null && code.toLowerCase().equals("big5"))
        encoding = "Big5";
    }
  }

  /**
   * Appends slice2 to slice1 with an HTML line break, so joinText("A", "B") is "A<br>B". An empty
   * slice2 gives an empty result, and an empty slice1 gives slice2 alone.
   */
  private String joinText(String slice1, String slice2)
  {
    String ret = "";
    if(slice2.length() > 0)
    {
      if(slice1.length() == 0)
        ret = slice2;
      else
        ret = slice1 + "<br>" + slice2;
    }
    return ret;
  }

  /**
   * Parses an SRT timing line from arr[0] and stores arr[1] as a cue. It returns 0 in every case,
   * and any parse failure, such as a short or non-numeric line, is swallowed so the cue is simply
   * skipped.
   */
  private int addSrtCue(String[] arr)
  {
    try
    {
      String tchar = arr[0];
      // Field positions follow the 29-character form hh:mm:ss,mmm --> hh:mm:ss,mmm that the caller
      // checks. When a field's first character is not a digit, such as a space, only the remaining
      // digits are parsed.
      int h = Character.isDigit(tchar.charAt(0)) ? Integer.parseInt(tchar.substring(0, 2)) : Integer.parseInt(tchar.substring(1, 2));
      int m = Character.isDigit(tchar.charAt(3)) ? Integer.parseInt(tchar.substring(3, 5)) : Integer.parseInt(tchar.substring(4, 5));
      int s = Character.isDigit(tchar.charAt(6)) ? Integer.parseInt(tchar.substring(6, 8)) : Integer.parseInt(tchar.substring(7, 8));
      // The millisecond field tries three, then two, then one digit, so "00:01:02,500" gives 0 +
      // 60000 + 2000 + 500 = 62500.
      int ms = Character.isDigit(tchar.charAt(9)) ? Integer.parseInt(tchar.substring(9, 12)) : (Character.isDigit(tchar.charAt(10)) ? Integer.parseInt(tchar.substring(10, 12)) : Integer.parseInt(tchar.substring(11, 12)));
      int starttime = h * 3600 * 1000 + m * 60 * 1000 + s * 1000 + ms;
      h = Character.isDigit(tchar.charAt(17)) ? Integer.parseInt(tchar.substring(17, 19)) : Integer.parseInt(tchar.substring(18, 19));
      m = Character.isDigit(tchar.charAt(20)) ? Integer.parseInt(tchar.substring(20, 22)) : Integer.parseInt(tchar.substring(21, 22));
      s = Character.isDigit(tchar.charAt(23)) ? Integer.parseInt(tchar.substring(23, 25)) : Integer.parseInt(tchar.substring(24, 25));
      ms = Character.isDigit(tchar.charAt(26)) ? Integer.parseInt(tchar.substring(26, 29)) : (Character.isDigit(tchar.charAt(27)) ? Integer.parseInt(tchar.substring(27, 29)) : Integer.parseInt(tchar.substring(28, 29)));
      int endtime = h * 3600 * 1000 + m * 60 * 1000 + s * 1000 + ms;
      String content = arr[1];
      // Empty text is not stored, so count only advances for cues with content.
      if(content != null && content.length() > 0)
      {
        SubtitleCue subCue = new SubtitleCue();
        subCue.setStartTime(starttime);
        subCue.setEndTime(endtime);
        subCue.setText(new String(content.getBytes(), "UTF-8"));
        cues.put(count, subCue);
        count++;
      }
    }
    catch(Exception e)
    {
    }
    return 0;
  }

  /**
   * Parses an ASS time pair "h:mm:ss.cc,h:mm:ss.cc" from arr[0]. The fixed offsets assume a
   * one-digit hour, and any exception skips the cue while still returning 0.
   */
  private int addAssCue(String[] arr)
  {
    try
    {
      String tchar = arr[0];
      int h = Integer.parseInt(tchar.substring(0, 1));
      int m = Integer.parseInt(tchar.substring(2, 4));
      int s = Integer.parseInt(tchar.substring(5, 7));
      // ASS gives hundredths, so they are multiplied by 10: "0:01:02.34" gives 60000 + 2000 + 340
      // = 62340 ms.
      int ms = Integer.parseInt(tchar.substring(8, 10)) * 10;
      int starttime = h * 3600 * 1000 + m * 60 * 1000 + s * 1000 + ms;
      h = Integer.parseInt(tchar.substring(11, 12));
      m = Integer.parseInt(tchar.substring(13, 15));
      s = Integer.parseInt(tchar.substring(16, 18));
      ms = Integer.parseInt(tchar.substring(19, 21)) * 10;
      int endtime = h * 3600 * 1000 + m * 60 * 1000 + s * 1000 + ms;
      String content = arr[1];
      if(content != null && content.length() > 0)
      {
        SubtitleCue subCue = new SubtitleCue();
        subCue.setStartTime(starttime);
        subCue.setEndTime(endtime);
        subCue.setText(new String(content.getBytes(), "UTF-8"));
        cues.put(count, subCue);
        count++;
      }
    }
    catch(Exception e)
    {
    }
    return 0;
  }

  /**
   * Bubble sort by start time that swaps values between adjacent keys, so the keys stay 0..size-1
   * and cues with equal start times keep their order. It takes quadratic time in the number of
   * cues.
   */
  private void sortCues()
  {
    if(cues.size() > 1)
    {
      for(int ii = 0; ii < cues.size(); ii++)
      {
        for(int i = 0; i < cues.size() - ii - 1; i++)
        {
          SubtitleCue cub_i = (SubtitleCue)cues.get(i);
          SubtitleCue cub_ii = (SubtitleCue)cues.get(i + 1);
          if(cub_i.getStartTime() > cub_ii.getStartTime())
          {
            cues.put(i, cub_ii);
            cues.put(i + 1, cub_i);
          }
        }
      }
    }
  }

  /**
   * Stops any load in progress and clears all parsed state. Setting loadState to 2 makes the
   * reading loops, which continue only while it is 1, break out. The method then polls every 200
   * ms, for up to 3000 ms, for the loader to set it back to 0, and clears the fields either way.
   */
  public void reset()
  {
    if(loadState == 1)
    {
      loadState = 2;
      int timeout = 3000;
      while(loadState != 0 && timeout > 0)
      {
        AppConstants.sleep(200);
        timeout -= 200;
      }
    }
    cues = null;
    count = 0;
    encoding = "";
    loadState = 0;
    offset = 0;
  }

  // Binary search for the cue shown at the given time
  public int findCueIndex(int second)
  {
    // Returns the index of the cue whose window, shifted by offset, contains the time, or -1. A
    // cue with a negative end lasts until the next cue's start, and the last such cue never ends.
    // With starts 0, 5000 and 9000 and end -1, time 6000 probes index 1, is not before 5000 and
    // not past 9000, so 1 is returned.
    if(cues == null || count == 0)
      return -1;
    int low = 0, high = count - 1;
    while(true)
    {
      int index = (low + high) / 2;
      SubtitleCue cue = (SubtitleCue)cues.get(index);
      if(second < cue.getStartTime() + offset)
      {
        // The time is before this cue, so the search narrows to the lower half. If no index is
        // left there, the time falls before every candidate or in a gap, and -1 is returned.
        index--;
        if(index >= low && index <= high)
          high = index; //continue to search
        else
          return -1; //not found
      }
      else
      {
        // A time is past the cue when it is beyond endTime plus offset, or, for an open-ended cue,
        // beyond the next cue's start plus offset.
        if(cue.getEndTime() < 0 ? (index < (count - 1) && second > (((SubtitleCue)cues.get(index + 1)).getStartTime() + offset)) : (second > cue.getEndTime() + offset))
        {
          index++;
          if(index >= low && index <= high)
            low = index; //continue to search
          else
            return -1; //not found
        }
        else
        {
          // Cue text defaults to empty rather than null, so a stored cue found here normally
          // returns its index.
          if(cue.getText() != null)
            return index; //found
          else
            return -1; //not found
        }
      }
    }

  }

  public int getCount()
  {
    return count;
  }

  /**
   * Html.fromHtml turns the <br> tags inserted during parsing into line breaks. An out-of-range
   * index or an unloaded map gives null.
   */
  public Spanned getHtmlText(int index)
  {
    if(index >= 0 && index < count && cues != null)
    {
      SubtitleCue cue = (SubtitleCue)cues.get(index);
      if(cue.getText() != null)
        return Html.fromHtml(cue.getText());
    }
    return null;
  }

  /**
   * Same lookup as getHtmlText, but returns the raw text with its <br> tags left in.
   */
  public String getText(int index)
  {
    if(index >= 0 && index < count && cues != null)
    {
      SubtitleCue cue = (SubtitleCue)cues.get(index);
      if(cue.getText() != null)
        return cue.getText();
    }
    return null;
  }

  // Returns the number of cues read, or a negative error code
  public int loadSubtitleUrl(String path, int timeout)
  {
    // Codes: -1 bad HTTP status or no connection, -2 no second connection, -3 empty body, -4 total
    // time over timeout, -5 body over 2 MiB or no SRT cue within half the timeout. Exceptions
    // leave whatever code was set so far, which is often 0.
    long StartTime = System.currentTimeMillis();
    cues = new TreeMap();
    count = 0;
    loadState = 1;
    int errcode = 0;
    // The timeout is raised to at least 3000 ms and serves as the connect timeout, the read
    // timeout and the SRT parse time limit.
    if(timeout < 3 * 1000)
      timeout = 3 * 1000;
    HttpURLConnection conn = null;
    try
    {
      int last = path.lastIndexOf('.');
      // fileType keeps the dot, for example ".srt", and selects the parser below. With no '.', the
      // substring throws and the catch blocks return the current code.
      String fileType = path.substring(last);
      URL url = new URL(path);
      conn = (HttpURLConnection)url.openConnection();
      if(conn != null)
      {
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if((conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
          ||(conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) 
        )
        {
          do
          {
            int ContentLength = conn.getContentLength();
            // getContentLength is -1 when the server reports no length, which passes this 2 MiB
            // check.
            if(ContentLength > 2 * 1024 * 1024)
            {
              errcode = -5;
              break;
            }
            // Only one read of at most 2048 bytes is made here, for encoding detection. The stream
            // is then closed, and a new connection reads the whole body from the start with the
            // chosen charset.
            byte b[] = new byte[2048];
            InputStream inStream2 = conn.getInputStream();
            int n = new BufferedInputStream(inStream2).read(b, 0, 2048);
            if(n > 0)
            {
              if(encoding == null || encoding.length() == 0)
                detectEncoding(b, n);
              if(inStream2 != null)
                inStream2.close();
              InputStream inStream = null;
              String[] thisline = new String[] { "", "" };
              int assFormat_Start = -1, assFormat_End = -1, assFormat_Text = -1;
              conn = (HttpURLConnection)url.openConnection();
              if(conn != null)
              {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                // a bad status is only returned when reading the body fails
                if((conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
                 ||(conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) 
                )
                  errcode = 0;
                else
                  errcode = -1;
                inStream = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inStream, encoding));
                String linestr = "", multiline = "";
                int line_count = 0;
                boolean timedOut = false;
                // The current timing line is kept in thisline[0] and the text gathered so far in
                // thisline[1]. The latest text line waits in multiline and is joined only when
                // another text line arrives. For "1", T1, "A", "B", "", "2", T2, the cue for T1
                // gets "A<br>B", and the line "2" is left in multiline and dropped when T2 starts
                // a new cue.
                if(fileType.compareToIgnoreCase(".srt") == 0)
                {
                  while(true)
                  {
                    linestr = br.readLine();
                    if(linestr == null)
                      break;
                    // Stops when reset() moves loadState away from 1, or once 5000 cues are
                    // stored.
                    if(loadState != 1 || count >= 5000)
                      break;
                    if(!linestr.equals(""))
                    {
                      // A timing line is recognised only by length 29 and separators at fixed
                      // positions, so arrows with extra spaces or three-digit hours are treated as
                      // text.
                      if(linestr.length() == 29 && (linestr.charAt(2) == ':') && (linestr.charAt(5) == ':') && (linestr.charAt(8) == ',') && (linestr.charAt(19) == ':') && (linestr.charAt(22) == ':') && (linestr.charAt(25) == ','))
                      {
                        if(thisline[1].length() > 0)
                        {
                          addSrtCue(thisline);
                          thisline[0] = "";
                          thisline[1] = "";
                        }
                        thisline[0] = linestr;
                        thisline[1] = "";
                        multiline = "";
                        line_count = 0;
                      }
                      else
                      {
                        thisline[1] = joinText(thisline[1], multiline);
                        multiline = linestr;
                      }
                    }
                    if(line_count == 16)
                      line_count = 0;
                    else
                      line_count++;

                    long CurrentTime = System.currentTimeMillis();
                    // With timeout 3000, parsing stops with -4 once 3000 ms have passed since the
                    // call began, connection time included, and with -5 if no cue exists yet after
                    // 1500 ms.
                    if (timeout > 0 && (CurrentTime - StartTime) > timeout)
                    {
                      errcode = -4;
                      timedOut = true;
                      break;
                    }
                    if(count == 0 && (CurrentTime - StartTime) > timeout / 2)
                    {
                      errcode = -5;
                      timedOut = true;
                      break;
                    }
                  }
                  // The last cue has no following timing line, so its pending line in multiline is
                  // joined here. After a timeout this step is skipped, but the cues already read
                  // stay in the map.
                  if(!timedOut)
                  {
                    if(thisline[0].length() > 0 && multiline.length() > 0)
                    {
                      thisline[1] = joinText(thisline[1], multiline);
                      if(thisline[1].length() > 0)
                        addSrtCue(thisline);
                    }
                  }
                }
                else if(fileType.compareToIgnoreCase(".ass") == 0 || fileType.compareToIgnoreCase(".ssa") == 0)
                {
                  // ASS/SSA parsing makes three passes over the same reader. It skips to the
                  // [Events] header, reads the first Format: line to find which comma-separated
                  // columns hold Start, End and Text, then turns each Dialogue: line into a cue.
                  assFormat_Start = assFormat_End = assFormat_Text = -1;
                  while(true)
                  {
                    linestr = br.readLine();
                    if(linestr == null)
                      break;
                    if(loadState != 1 || (linestr.compareToIgnoreCase("[Events]") == 0))
                      break;
                  }
                  while(true)
                  {
                    linestr = br.readLine();
                    if(linestr == null)
                      break;
                    if(loadState != 1)
                      break;
                    if(linestr.toLowerCase().startsWith("format:"))
                    {
                      linestr = linestr.substring(7).toLowerCase();
                      String[] split = linestr.split(",");

                      for(int i = 0; split != null && i < split.length; i++)
                      {
                        // Columns are matched by name prefix after trimming, and index i counts
                        // from 0 at the first name after "Format:".
                        if(split[i].trim().toLowerCase().startsWith("start"))
                          assFormat_Start = i;
                        else if(split[i].trim().toLowerCase().startsWith("end"))
                          assFormat_End = i;
                        else if(split[i].trim().toLowerCase().startsWith("text"))
                          assFormat_Text = i;
                      }
                      break;
                    }
                  }
                  while(true)
                  {
                    linestr = br.readLine();
                    if(linestr == null)
                      break;
                    if(loadState != 1)
                      break;
                    if(count >= 5000)
                      break;
                    if(linestr.equals(""))
                      continue;
                    if(linestr.startsWith("Dialogue:") || linestr.startsWith("dialogue:"))
                    {
                      // After "Dialogue:" is dropped, each comma consumed increments innercount.
                      // After the i-th comma, linestr begins at column i, matching the indexes
                      // from the Format line; for example, Start is 1 for "Layer, Start, End".
                      linestr = linestr.substring(9);
                      String start_time = "";
                      String end_time = "";
                      String sub_conent = "";
                      int innercount = 0;
                      // walks the comma separated fields up to the text field
                      do
                      {
                        if(linestr != null && linestr.length() > 0)
                        {
                          int comma = linestr.indexOf(",");
                          if(comma >= 0)
                          {
                            linestr = linestr.substring(comma + 1);
                            innercount++;
                            if(innercount == assFormat_Start)
                            {
                              if(linestr.indexOf(",") < 0)
                                start_time = linestr;
                              else
                                start_time = linestr.substring(0, linestr.indexOf(","));
                              // continue in this do-while jumps to the always-true condition and
                              // reads the next column.
                              continue;
                            }
                            else if(innercount == assFormat_End)
                            {
                              if(linestr.indexOf(",") < 0)
                                end_time = linestr;
                              else
                                end_time = linestr.substring(0, linestr.indexOf(","));
                              continue;
                            }
                            else if(innercount == assFormat_Text)
                            {
                              sub_conent = "";
                              int start = 0, end = 0;
                              // Removes each {...} block and keeps the text around it, so
                              // "{\i1}Hi{\i0} there" becomes "Hi there". An empty "{}" or an
                              // unmatched "{" ends the removal and stays in the text.
                              while(true)
                              {
                                start = linestr.indexOf("{");
                                if(start >= 0 && linestr.length() > 0)
                                  end = linestr.substring(start + 1).indexOf("}");
                                else
                                  end = -1;
                                if(start >= 0 && end > 0)
                                {
                                  if(start > 0)
                                    sub_conent += linestr.substring(0, start);
                                  linestr = linestr.substring(start + end + 2);
                                }
                                else
                                  break;
                              }
                              // Everything from the text column to the end of the line is kept,
                              // commas included, and ASS hard breaks \N become <br>.
                              sub_conent += linestr;
                              sub_conent = sub_conent.replaceAll("\\\\N", "<br>");
                            }
                            else
                              continue;
                          }
                        }

                        // A cue is made only when start, end and text were all found. Text that
                        // starts with "m " and contains "b " or "l " is dropped; it has the form
                        // of ASS vector drawing commands.
                        if(start_time.length() > 0 && end_time.length() > 0 && sub_conent.length() > 0)
                        {
                          if(sub_conent.startsWith("m "))
                          {
                            if(sub_conent.contains("b "))
                              break;
                            if(sub_conent.contains("l "))
                              break;
                          }
                          thisline[0] = start_time + "," + end_time;
                          thisline[1] = sub_conent;
                          addAssCue(thisline);
                        }
                        break;
                      }
                      while(true);
                    }
                  }
                }
                // Sorting runs for every file type. A type other than .srt, .ass or .ssa parses
                // nothing and returns count 0.
                sortCues();
                if(!timedOut)
                  errcode = count;
              }
              else
                errcode = -2;
            }
            else
              errcode = -3;
          }
          while(false);
        }
        else
          errcode = -1;
      }
      else
        errcode = -1;
    }
    catch(MalformedURLException e)
    {
      // the result code set so far is returned
    }
    catch(FileNotFoundException e)
    {
    }
    catch(UnsupportedEncodingException e)
    {
    }
    catch(IOException e)
    {
    }
    catch(Exception e)
    {
    }
    catch(Throwable e)
    {
    }
    finally
    {
      if(conn != null)
        conn.disconnect();
    }
    long EndTime = System.currentTimeMillis();
    Log.i("_ADJNI_",  "Found " + count + " " + encoding + " records in " + (EndTime - StartTime) + "ms");
    // Setting loadState back to 0 here is what a waiting reset() polls for.
    loadState = 0;
    return errcode;
  }

  // Returns the number of cues read, or a negative error code
  public  int loadLyricUrl(String url, int connectTimeout)
  {
    long StartTime = System.currentTimeMillis();
    cues = new TreeMap();
    count = 0;
    loadState = 1;

    if(AppConstants.logLevel >= 2)
      Log.i("_ADJNI_", "LRC_URL = " + url);
    int errcode = 0;
    // The response is saved to a uniquely named file under WaxPlayService.ssp, and the finally
    // block deletes it whatever the outcome.
    String lrc_txt = WaxPlayService.ssp + "/.lyric_" + System.currentTimeMillis() + ".xml";
    long ndtcode = AppConstants.download(null, "GET", "", url, "", null, null, "", 0, -1L, 0, lrc_txt);
    // Download results of 0 and above count as success. A negative result returns -1 at once,
    // without sorting.
    if(ndtcode >= 0)
    {
      InputStream inStream = null;
      try
      {
        // For this JSON lyric host, a code of 200 replaces the file with the lyric field and fixes
        // the encoding to UTF-8; any other code gives -2.
        if(url.contains("music.163.com"))
        {
          JsonParser parser = new JsonParser();
          String jtxt = AppConstants.readText(lrc_txt, "UTF-8");
          JsonElement e = parser.parse(jtxt);
          JsonObject m_Record = e.getAsJsonObject();
          if(m_Record.get("code").getAsInt() == 200)
          {
            jtxt = m_Record.get("lyric").getAsString();
            AppConstants.writeText(lrc_txt, jtxt);
            encoding = "UTF-8";
          }
          else
            errcode = -2;
        }
        else if(url.contains("krcs.kugou.com"))
        {
          // For the second JSON host, each candidate's id and accesskey build a further download
          // request, and only a result above 0 is read. The first response with status 200 and
          // non-empty content is Base64-decoded, written over the temp file as UTF-8 text, and
          // ends the search. If no candidate succeeds, the result is -2.
          JsonParser parser = new JsonParser();
          String jtxt = AppConstants.readText(lrc_txt, "UTF-8");
          JsonElement e = parser.parse(jtxt);
          JsonObject m_Record = e.getAsJsonObject();
          if(m_Record.get("status").getAsInt() == 200)
          {
            JsonArray e_cdd = m_Record.getAsJsonArray("candidates");
            String kg_url = null;
            for(JsonElement str : e_cdd)
            {
              String Id = str.getAsJsonObject().get("id").getAsString();
              String ak = str.getAsJsonObject().get("accesskey").getAsString();
              if(Id != null && Id.length() > 0 && ak != null && ak.length() > 0)
              {
                String klurl = "https://lyrics.kugou.com/download?ver=1&client=pc&id=" + Id + "&accesskey=" + ak + "&fmt=lrc&charset=utf8";
                ndtcode = AppConstants.download(null, "GET", "", klurl, "", null, null, "", 0, -1L, 0, lrc_txt);
                if(ndtcode > 0)
                {
                  jtxt = AppConstants.readText(lrc_txt, "UTF-8");
                  e = parser.parse(jtxt);
                  m_Record = e.getAsJsonObject();
                  if(m_Record.get("status").getAsInt() == 200)
                  {
                    String krcLine = m_Record.get("content").getAsString();
                    if(krcLine != null && krcLine.length() > 0)
                    {
                      byte[] krcBuff = Base64.decode(krcLine, Base64.DEFAULT);
                      jtxt = new String(krcBuff, "UTF-8");
                      AppConstants.writeText(lrc_txt, jtxt);
                      encoding = "UTF-8";
                      kg_url = jtxt;
                      break;
                    }
                  }
                }
              }
            }
            if (kg_url != null && kg_url.length() == 0)
              kg_url = null;
            if (kg_url == null)
              errcode = -2;
          }
          else
            errcode = -2;
        }
        // Plain downloads and successfully unwrapped JSON responses both reach the LRC parser. As
        // with subtitles, the first 2048 bytes only choose the charset, and the file is reopened
        // for the full read.
        if (errcode == 0)
        {
          inStream = new FileInputStream(new File(lrc_txt));
          do
          {
            byte b[] = new byte[2048];
            int n = new BufferedInputStream(inStream).read(b, 0, 2048);
            if(n > 0)
            {
              if(encoding == null || encoding.length() == 0)
                detectEncoding(b, n);
              inStream.close();
              inStream = new FileInputStream(new File(lrc_txt));
              BufferedReader br = new BufferedReader(new InputStreamReader(inStream, encoding));
              String linestr = "";
              while(true)
              {
                linestr = br.readLine();
                if(linestr == null)
                  break;
                if(loadState != 1 || count >= 5000)
                  break;
                // the tag values are not used; a malformed tag line ends the load
                if(linestr.startsWith("[ti:"))
                {
                  String ti = linestr.substring(4, linestr.length() - 1);
                } 
                else if(linestr.startsWith("[ar:"))
                {
                  String ar = linestr.substring(4, linestr.length() - 1);
                }
                else if(linestr.startsWith("[al:"))
                {
                  String al = linestr.substring(4, linestr.length() - 1);
                }
                else if(linestr.startsWith("[by:"))
                {
                  String by = linestr.substring(4, linestr.length() - 1);
                }
                else if(linestr.startsWith("[offset:"))
                {
                  // The tag value, in milliseconds, is added to all cue times in findCueIndex. A
                  // non-numeric value throws and ends the load with 0.
                  offset = Integer.parseInt(linestr.substring(8, linestr.length() - 1));
                }
                else
                {
                  // Matches time tags of the form [m:ss.xx] or [m:ss] with one to three minute
                  // digits. Every tag on a line yields its own cue with the same text, so
                  // "[00:10.00][01:10.00]Hi" adds two cues.
                  String regEx = "\\[(\\d{1,3}:\\d{1,2}\\.\\d{1,3})\\]|\\[(\\d{1,3}:\\d{1,2})\\]";
                  Pattern pat = Pattern.compile(regEx);
                  Matcher mat = pat.matcher(linestr);
                  while(mat.find())
                  {
                    String group = mat.group();
                    int start = mat.start();
                    int end = mat.end();
                    int groupCount = mat.groupCount();
                    int ms_0 = 0, ms_1 = 0;
                    // Only group 0, the whole tag including its brackets, is used; the brackets
                    // are cut off before the split on ':'.
                    for(int i = 0; i < groupCount; i++)
                    {
                      String group_i = mat.group(i); //[00:00.06],[00:12]
                      if(group_i == null)
                        continue;
                      group_i = group_i.substring(1, group_i.length() - 1);
                      if(i == 0)
                      {
                        String[] split = group_i.split("\\:");
                        int min = Integer.parseInt(split[0]);
                        if(split[1].contains("."))
                        {
                          String[] split2 = split[1].split("\\.");
                          ms_1 = Integer.parseInt(split2[0]);
                          ms_0 = Integer.parseInt(split2[1]);
                          // Two fraction digits are hundredths, so "[00:12.34]" gives 12000 + 340
                          // = 12340 ms. One digit is tenths and three are used as written, so
                          // "[00:12.5]" gives 12500.
                          if(split2[1].length() == 2) //[00:00.06]
                            ms_0 *= 10;
                          else if(split2[1].length() == 1)
                            ms_0 *= 100;
                        }
                        else
                        {
                          ms_1 = Integer.parseInt(split[1]); //[00:12]
                          ms_0 = 0;
                        }
                        // Example: "[01:02.50]" gives 1 * 60000 + 2 * 1000 + 500 = 62500 ms.
                        ms_0 = min * 60000 + ms_1 * 1000 + ms_0;
                      }
                    }
                    // The text is the piece after the last tag, so text between tags is not used,
                    // and a line holding only tags adds no cue.
                    String str_Arr[] = pat.split(linestr);
                    String Text_0 = "";
                    try
                    {
                      if(str_Arr.length >= 1)
                        Text_0 = str_Arr[str_Arr.length - 1];
                      else
                        Text_0 = "";
                    }
                    catch(Exception e)
                    {
                      Text_0 = "";
                    }

                    if(Text_0 != null && Text_0.length() > 0)
                    {
                      SubtitleCue subCue = new SubtitleCue();
                      subCue.setStartTime(ms_0);
                      // LRC lines carry no end time. -1 marks the cue as lasting until the next
                      // one starts, which findCueIndex handles.
                      subCue.setEndTime(-1);
                      subCue.setText(new String(Text_0.getBytes(), "UTF-8"));
                      cues.put(count, subCue);
                      count++;
                    }
                  }
                }
              }

              // When more than one cue was read, the last cue's text is cut before its first
              // "]]>".
              if(count > 1)
              {
                SubtitleCue subCue = (SubtitleCue)cues.get(count - 1);
                String subText = subCue.getText();
                if(subText != null && subText.contains("]]>"))
                {
                  int lpos = subText.indexOf("]]>");
                  subText = subText.substring(0, lpos);
                  subCue.setText(subText);
                }
              }
              errcode = count;
            }
            else
              errcode = -3;
          }
          while(false);
        }
      }
      catch(FileNotFoundException e)
      {
        // Exceptions, including missing JSON fields, end the load with 0 rather than a negative
        // code. Cues read before the failure are kept and still sorted.
        errcode = 0;
      }
      catch(Exception e)
      {
        errcode = 0;
      }
      catch(Throwable e)
      {
        errcode = 0;
      }
      finally
      {
        if(inStream != null)
        {
          try
          {
            inStream.close();
          }
          catch(IOException e)
          {
          }
        }
        // The temp file is removed here on every path where the download succeeded.
        AppConstants.deleteFile(lrc_txt);
      }
    }
    else
    {
      // the download failed
      loadState = 0;
      return -1;
    }

    // Sorting puts cues from lines with several tags, which were added in line order, into time
    // order.
    sortCues();

    long EndTime = System.currentTimeMillis();
    Log.i("_ADJNI_",  "Found " + count + " " + encoding + " records in " + (EndTime - StartTime) + "ms");
    loadState = 0;
    return errcode;
  }

  /**
   * One timed entry in milliseconds. A new cue starts at 0 with end -1, meaning open-ended, and
   * empty text. As a non-static inner class, each instance belongs to a SubtitleParser.
   */
  public class SubtitleCue
  {
    private int startTime;
    private int endTime;
    private String text;

    public SubtitleCue()
    {
      startTime = 0;
      endTime = -1;
      text = "";
    }

    public int getStartTime()
    {
      return startTime;
    }

    public int getEndTime()
    {
      return endTime;
    }

    public String getText()
    {
      return text;
    }

    public void setStartTime(int time)
    {
      startTime = time;
    }

    public void setEndTime(int time)
    {
      endTime = time;
    }

    public void setText(String t)
    {
      text = t;
    }
  }
  ;
}
