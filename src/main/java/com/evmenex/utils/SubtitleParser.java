/*
 * Loads timed text from a URL and answers which entry is showing at a given playback time. It
 * handles SRT and ASS/SSA subtitles streamed over HTTP, and LRC lyrics downloaded to a temp file
 * first. Each load method resets the entry map, sets state to 1 and sniffs the first 2048 bytes
 * for a charset unless one is already set. It then reopens the source and parses it line by line,
 * storing entries under dense integer keys 0..count-1. findEntryIndex binary-searches those
 * entries by start time, and getText/getSpannedText fetch one by key. clear() can stop a running
 * load from another thread through the shared state field, and it resets the encoding so the next
 * load detects it afresh.
 */
package com.evmenex.utils;

import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;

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

import charset.CharsetDetector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitleParser {
	/**
	 * Holds one timed line in milliseconds. An endTime of -1 marks an entry with no explicit end;
	 * findEntryIndex then treats it as lasting until the next entry starts.
	 */
	public class SubtitleEntry {
		private int startTime = 0; //milseconds
		private int endTime = -1; //milseconds
		private String text = "";

		SubtitleEntry() {
		}

		public int getStartTime() {
			return startTime;
		}

		public void setStartTime(int time) {
			this.startTime = time;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getEndTime() {
			return endTime;
		}

		public void setEndTime(int time) {
			this.endTime = time;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Keys run densely from 0 to count-1 in insertion order, and sortEntries keeps them dense. The
	 * map is null before any load and after clear, which every public getter checks.
	 */
	private volatile TreeMap<Integer, SubtitleEntry> entries = null;
	/**
	 * An empty value means detect from the first bytes; a value left by an earlier load is reused
	 * until clear() empties it.
	 */
	private String encoding = "";

	/**
	 * 0 is idle, 1 is a load in progress and 2 is a stop request from clear(); every parse loop
	 * exits once it sees anything but 1.
	 */
	private volatile int state = 0;
	/**
	 * Milliseconds added to every start and end time during lookup; it is set only by an LRC
	 * [offset:] tag and reset by clear().
	 */
	private int offset = 0;
	/**
	 * Serves both as the next key to use and as the number of stored entries.
	 */
	private int count = 0;

	/**
	 * times[0] is the 29-character SRT timing line and times[1] the joined text. Fields are read
	 * at fixed columns, e.g. "00:01:02,500 --> 00:01:04,000" gives start (0*3600+1*60+2)*1000+500
	 * = 62500 and end 64000. Any parse or index exception drops the cue silently, and the method
	 * always returns 0.
	 */
	private int addSrtEntry(String times[]) {
		try {
			String temp = times[0];
			int hour, minute, second, milisecond = 0;
			int starttime = 0, endtime = 0;
			// A field may carry a non-digit in its first column; only the digits after it are
			// parsed.
			hour = Character.isDigit(temp.charAt(0)) ? (Integer.parseInt(temp.substring(0, 2))) : (Integer.parseInt(temp.substring(1, 2)));
			minute = Character.isDigit(temp.charAt(3)) ? (Integer.parseInt(temp.substring(3, 5))) : (Integer.parseInt(temp.substring(4, 5)));
			second = Character.isDigit(temp.charAt(6)) ? (Integer.parseInt(temp.substring(6, 8))) : (Integer.parseInt(temp.substring(7, 8)));
			// Checks columns 9 and 10 for non-digits, so ",500" yields 500 ms, ", 50" yields 50
			// and ",  5" yields 5.
			milisecond = !Character.isDigit(temp.charAt(9)) ? (!Character.isDigit(temp.charAt(10)) ? (Integer.parseInt(temp.substring(11, 12))) : (Integer.parseInt(temp.substring(10, 12)))) : (Integer.parseInt(temp.substring(9, 12)));
			starttime = (hour * 3600 + minute * 60 + second) * 1000 + milisecond;

			hour = Character.isDigit(temp.charAt(17)) ? (Integer.parseInt(temp.substring(17, 19))) : (Integer.parseInt(temp.substring(18, 19)));
			minute = Character.isDigit(temp.charAt(20)) ? (Integer.parseInt(temp.substring(20, 22))) : (Integer.parseInt(temp.substring(21, 22)));
			second = Character.isDigit(temp.charAt(23)) ? (Integer.parseInt(temp.substring(23, 25))) : (Integer.parseInt(temp.substring(24, 25)));
			// Tests the end milliseconds from the left instead, giving the same three results for
			// the same padding forms.
			milisecond = Character.isDigit(temp.charAt(26)) ? (Integer.parseInt(temp.substring(26, 29))) : (Character.isDigit(temp.charAt(27)) ? (Integer.parseInt(temp.substring(27, 29))) : (Integer.parseInt(temp.substring(28, 29))));
			endtime = (hour * 3600 + minute * 60 + second) * 1000 + milisecond;

			temp = times[1];
			// A cue with empty text adds nothing and leaves count unchanged.
			if (temp != null && temp.length() > 0) {
				SubtitleEntry e = new SubtitleEntry();
				e.setStartTime(starttime);
				e.setEndTime(endtime);
				e.setText(new String(temp.getBytes(), "UTF-8"));
				entries.put(count++, e);
			}
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * times[0] is the "start,end" string built in loadSubtitle, and the fixed offsets assume a
	 * one-digit hour. Example "0:01:02.25,0:01:04.00": the start fields are 0, 01, 02 and 25,
	 * giving 62000+250 = 62250. The end fields start at offset 11 and give 64000; the two-digit
	 * fraction is hundredths, scaled by 10. Exceptions drop the line silently.
	 */
	private int addAssEntry(String times[]) {
		try {
			String temp = times[0];
			int hour = 0, minute = 0, second = 0, milisecond = 0;
			int starttime = 0, endtime = 0;
			hour = Integer.parseInt(temp.substring(0, 1));
			minute = Integer.parseInt(temp.substring(2, 4));
			second = Integer.parseInt(temp.substring(5, 7));
			milisecond = Integer.parseInt(temp.substring(8, 10)) * 10;
			starttime = (hour * 3600 + minute * 60 + second) * 1000 + milisecond;

			hour = Integer.parseInt(temp.substring(11, 12));
			minute = Integer.parseInt(temp.substring(13, 15));
			second = Integer.parseInt(temp.substring(16, 18));
			milisecond = Integer.parseInt(temp.substring(19, 21)) * 10;
			endtime = (hour * 3600 + minute * 60 + second) * 1000 + milisecond;

			temp = times[1];
			if (temp != null && temp.length() > 0) {
				SubtitleEntry e = new SubtitleEntry();
				e.setStartTime(starttime);
				e.setEndTime(endtime);
				e.setText(new String(temp.getBytes(), "UTF-8"));
				entries.put(count++, e);
			}
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Returns "" whenever line2 is empty, even if line1 has text. It returns line2 alone when
	 * line1 is empty, and otherwise joins both with <br>, which Html.fromHtml later renders as a
	 * line break.
	 */
	private String joinLines(String line1, String line2) {
		String ret = line2;
		if (line2.length() > 0) {
			if (line1.length() == 0) {
				ret = line2;
			} else {
				ret = line1 + "<br>" + line2;
			}
		} else {
			ret = "";
		}

		return ret;
	}

	/**
	 * Bubble sort on start time that swaps values between neighbouring keys, so keys stay dense
	 * from 0. That matters because lookups use get(index). Every load calls it, since one lyric
	 * line with several tags, ASS events grouped by style, or SRT cues out of order add entries
	 * out of time order. Cost is quadratic, with n capped at 5000.
	 */
	private void sortEntries() {
		TreeMap<Integer, SubtitleEntry> entries = this.entries;
		if (entries == null || entries.size() <= 1) {
			return;
		}

		for (int i = 0; i < entries.size(); i++) {
			for (int j = 0; j < entries.size() - i - 1; j++) {
				SubtitleEntry e1 = entries.get(j);
				SubtitleEntry e2 = entries.get(j + 1);

				if (e1.getStartTime() > e2.getStartTime()) // sort by time sequence
				{
					entries.put(j, e2);
					entries.put(j + 1, e1);
				}
			}
		}
	}

	/**
	 * Checks byte order marks first; the buffer is always 2048 long, so indexes 0–2 exist even
	 * when len is smaller. It then counts ASCII bytes and byte pairs whose lead is 0x81–0xFE and
	 * trail 0x40–0xFE as matches, and other pairs as mismatches. Example: 90 ASCII bytes, 10
	 * matching pairs and 2 mismatching pairs give 100*100/102 = 98 > 95, so the result is GBK.
	 */
	private void detectEncoding(byte[] buf, int len) {
		if ((buf[0] == (byte) 0xFF) && (buf[1] == (byte) 0xFE)) {
			encoding = "UTF-16LE";
			return;
		}
		if ((buf[0] == (byte) 0xFE) && (buf[1] == (byte) 0xFF)) {
			encoding = "UTF-16BE";
			return;
		}
		if ((buf[0] == (byte) 0xEF) && (buf[1] == (byte) 0xBB) && (buf[2] == (byte) 0xBF)) {
			encoding = "UTF-8";
			return;
		}
		int i;
		int asciis = 0;
		int nonasciis = 0;

		// ASCII bytes advance by 1 and non-ASCII bytes by 2 to consume a pair. A non-ASCII final
		// byte advances by 1 and is counted in neither total.
		for (i = 0; i < len; i += (((buf[i] & 0x7F) == buf[i]) ? 1 : (i < len - 1) ? 2 : 1)) {
			// Because byte is signed, masking with 0x7F leaves the value unchanged only for
			// 0..127.
			if ((buf[i] & 0x7F) == buf[i]) {
				asciis++;
			} else if (i < len - 1) {
				// Converts the signed byte to 0..255 so the range tests compare unsigned values.
				int hi = ((int) buf[i] + 256) % 256;
				int lo = ((int) buf[i + 1] + 256) % 256;
				if ((hi >= 0x81) && (hi <= 0xFE) && (lo >= 0x40) && (lo <= 0xFE)) {
					asciis++;
				} else {
					nonasciis++;
				}
			}
		}
		if (nonasciis == 0 || (asciis * 100 / (asciis + nonasciis)) > 95) {
			encoding = "GBK";
		} else {
			encoding = "UTF-8";
		}
		// Only a GBK guess is refined: if the detector says "big5" in any case, the encoding
		// becomes Big5, and if it says UTF-8 (whose lead and trail bytes also pass the pair test
		// above), UTF-8.
		if (encoding.equals("GBK")) {
			CharsetDetector detector = new CharsetDetector();
			String code = detector.detect(0, buf, len);
			if (code != null && code.toLowerCase().equals("big5")) {
				encoding = "Big5";
			} else if (code != null && code.equalsIgnoreCase("UTF-8")) {
				encoding = "UTF-8";
			}
		}
	}

	/**
	 * Binary search over keys 0..count-1 that assumes entries are ordered by start time; all
	 * comparisons include offset. Example with [1000–2000] and [3000–4000]: at time 3500, index 0
	 * fails its end check, so bindex becomes 1 and index 1 matches. At 2500, index 1 lies right of
	 * the time, index drops to 0 below bindex, and the search returns -1 for the gap.
	 */
	public int findEntryIndex(int time) {
		if (entries == null || count <= 0) {
			return -1;
		}

		int total = count;
		int retIndex = -1;
		int bindex = 0;
		int tindex = total - 1;
		boolean matched = false;
		int index = 0;

		do {
			index = (bindex + tindex) / 2;
			SubtitleEntry e = entries.get(index);

			// The time precedes this entry, so the search narrows to the part below index; leaving
			// the range ends it unmatched.
			if (time < (e.getStartTime() + offset)) {
				if (--index >= bindex && index <= tindex) {
					tindex = index;
					matched = false;
					continue;
				}

				break;
			}

			// For an open-ended entry, the next entry's start bounds it, and the last such entry
			// matches any later time.
			if (e.getEndTime() < 0) {
				if (index >= total - 1) {
					matched = true;
				} else {
					SubtitleEntry next = entries.get(index + 1);
					matched = time <= (next.getStartTime() + offset);
				}
			} else {
				matched = time <= (e.getEndTime() + offset);
			}

			if (matched == false) {
				// The time is past this entry, so the search narrows to the part above it.
				if (++index >= bindex && index <= tindex) {
					matched = false;
					bindex = index;
					continue;
				}

				break;
			}

			if (e.getText() != null) {
				retIndex = index;
			}

			break;
		} while (true);

		return retIndex;
	}

	/**
	 * Returns count on success, or a negative code. -1 means the first connection is missing or
	 * its status is neither 200 nor 206; -5 means the body is over 2 MiB, or no SRT cue was found
	 * by half the timeout. -3 means an empty body, -2 a missing second connection and -4 an
	 * overall SRT timeout. Any exception returns ret, which is 0 unless the second status was bad,
	 * while already parsed entries stay readable through getCount and getText.
	 */
	public int loadSubtitle(String szName, int timeoutInMilliseconds) {
		long tick1 = System.currentTimeMillis();

		entries = new TreeMap<Integer, SubtitleEntry>();
		count = 0;
		state = 1;

		// The floor also sets the total time budget for the SRT loop.
		if (timeoutInMilliseconds < 3000) {
			timeoutInMilliseconds = 3000;
		}

		int ret = 0;

		HttpURLConnection conn = null;
		try {
			// The text from the last '.' chooses the parser; with no '.', substring(-1) throws and
			// the catch returns ret. An unknown extension parses nothing and returns count 0.
			String ext = szName.substring(szName.lastIndexOf('.'));
			URL url = new URL(szName);
			conn = (HttpURLConnection) url.openConnection();
			if (conn == null) {
				if (conn != null) {
					conn.disconnect();
				}

				long tick2 = System.currentTimeMillis();
				Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

				state = 0;
				return -1;
			}

			conn.setConnectTimeout(timeoutInMilliseconds);
			conn.setReadTimeout(timeoutInMilliseconds);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				if (conn != null) {
					conn.disconnect();
				}

				long tick2 = System.currentTimeMillis();
				Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

				state = 0;
				return -1;
			}

			// getContentLength gives -1 when the length is unknown, so such responses pass this
			// check.
			if (conn.getContentLength() > 2 * 1024 * 1024) {
				if (conn != null) {
					conn.disconnect();
				}

				long tick2 = System.currentTimeMillis();
				Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

				state = 0;
				return -5;
			}

			byte[] buf = new byte[2048];
			InputStream is = conn.getInputStream();
			BufferedInputStream bin = new BufferedInputStream(is);
			// A single read may return fewer than 2048 bytes; detection then sees only that chunk.
			int l = bin.read(buf, 0, buf.length);
			if (l <= 0) {
				if (conn != null) {
					conn.disconnect();
				}

				long tick2 = System.currentTimeMillis();
				Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

				state = 0;
				return -3;
			}

			if (encoding == null || encoding.length() == 0) {
				detectEncoding(buf, l);
			}

			if (is != null) {
				is.close();
			}

			int eindex = 0;
			InputStreamReader isr = null;
			String adtemp[] = {"", ""};

			// A second request restarts the body from its first byte, so the reader parses the
			// whole file, including the bytes used for detection.
			conn = (HttpURLConnection) url.openConnection();
			if (conn == null) {
				if (conn != null) {
					conn.disconnect();
				}

				long tick2 = System.currentTimeMillis();
				Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

				state = 0;
				return -2;
			}

			conn.setConnectTimeout(timeoutInMilliseconds);
			conn.setReadTimeout(timeoutInMilliseconds);
			// A bad status here only sets ret; reading still goes ahead and ret matters only if an
			// exception follows.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					ret = -1;
				}
			}

			is = conn.getInputStream();
			// An encoding name the platform lacks throws UnsupportedEncodingException, which is
			// caught below.
			isr = new InputStreamReader(is, encoding);
			BufferedReader br = new BufferedReader(isr);

			String line, prevline = "";
			if (ext.compareToIgnoreCase(".srt") == 0) {

				while ((line = br.readLine()) != null) {
					if (state != 1) {
						break;
					}
					if (count >= 5000) {
						break;
					}
					if (!line.equals("")) {
						// A timing line is recognised only by its exact length of 29 and its
						// separator columns.
						if ((line.length() == 29) && (line.charAt(2) == ':') && (line.charAt(5) == ':') && (line.charAt(8) == ',') && (line.charAt(19) == ':') && (line.charAt(22) == ':') && (line.charAt(25) == ',')) {
							// Reaching a new timing line flushes the previous cue if it gathered
							// text. With "1, timing, Hello, World, 2, timing", the index line "2"
							// appends "World", giving "Hello<br>World"; the reset of prevline then
							// discards "2".
							if (adtemp[1].length() > 0) {
								addSrtEntry(adtemp);
								adtemp[0] = "";
								adtemp[1] = "";
							}

							adtemp[0] = line;
							adtemp[1] = "";
							line = prevline = "";
							eindex = 0;
						} else {
							// text lags one line behind, so the line just before the next timestamp is dropped
							adtemp[1] = joinLines(adtemp[1], prevline);
						}
						eindex++;
						if (eindex > 16) {
							eindex = 0;
							prevline = line;
						} else {
							prevline = line;
						}
					}

					// Both time checks run on every line, blank ones included, measured from the
					// start of the call.
					long tck = System.currentTimeMillis();
					if (timeoutInMilliseconds > 0 && (tck - tick1) > timeoutInMilliseconds) {
						if (conn != null) {
							conn.disconnect();
						}

						long tick2 = System.currentTimeMillis();
						Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

						state = 0;
						return -4;
					}
					if (count == 0 && (tck - tick1) > (timeoutInMilliseconds / 2)) {
						if (conn != null) {
							conn.disconnect();
						}

						long tick2 = System.currentTimeMillis();
						Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

						state = 0;
						return -5;
					}
				}

				// At end of stream, the last text line is still held in prevline, so it is
				// appended before the final cue is stored.
				if (adtemp[0].length() > 0 && prevline.length() > 0) {
					adtemp[1] = joinLines(adtemp[1], prevline);
					if (adtemp[1].length() > 0) {
						addSrtEntry(adtemp);
					}
				}
			} else if (ext.compareToIgnoreCase(".ass") == 0 || ext.compareToIgnoreCase(".ssa") == 0) {
				// Skips to the [Events] section, matched case-insensitively; without one the
				// stream is used up and nothing is parsed.
				while ((line = br.readLine()) != null) {
					if (state != 1) {
						break;
					}
					if (line.compareToIgnoreCase("[Events]") == 0) {
						break;
					}
				}

				int nStartIndex = -1;
				int nEndIndex = -1;
				int nTextIndex = -1;
				while ((line = br.readLine()) != null) {
					if (state != 1) {
						break;
					}
					// Only the first Format line after [Events] is read. For "Format: Layer,
					// Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text", start is
					// 1, end 2 and text 9. Without a Format line all three stay -1 and no Dialogue
					// line yields an entry.
					if (line.toLowerCase().startsWith("format:")) {
						line = line.substring(7).toLowerCase();
						final String[] fields = line.split(",");
						nStartIndex = nEndIndex = nTextIndex = -1;
						for (int i = 0; fields != null && i < fields.length; i++) {
							if (fields[i].trim().toLowerCase().startsWith("start")) {
								nStartIndex = i;
							} else if (fields[i].trim().toLowerCase().startsWith("end")) {
								nEndIndex = i;
							} else if (fields[i].trim().toLowerCase().startsWith("text")) {
								nTextIndex = i;
							}
						}
						break;
					}
				}

				while ((line = br.readLine()) != null) {
					if (state != 1) {
						break;
					}
					if (count >= 5000) {
						break;
					}

					if (!line.equals("")) {
						if (line.startsWith("Dialogue:") || line.startsWith("dialogue:")) {
							String ass_start = "";
							String ass_end = "";
							String ass_text = "";

							int nIndex = 0;
							// Each pass drops up to the next comma and counts it, so after k
							// commas the line begins at field k; field 0 is never read.
							line = line.substring(9);
							while (line != null && line.length() > 0) {
								int spos = line.indexOf(",");
								if (spos < 0) {
									break;
								}
								line = line.substring(spos + 1);
								nIndex++;

								if (nIndex == nStartIndex) {
									int epos = line.indexOf(",");
									if (epos < 0) {
										ass_start = line;
										line = ass_start;
									} else {
										ass_start = line.substring(0, line.indexOf(","));
									}
								} else if (nIndex == nEndIndex) {
									int epos = line.indexOf(",");
									if (epos < 0) {
										ass_end = line;
									} else {
										ass_end = line.substring(0, line.indexOf(","));
									}
								} else if (nIndex == nTextIndex) {
									boolean doLoop = true;
									String szResult = "";
									// Removes each {…} override block. Example: "{\b1}Hi{\b0}
									// there" becomes "Hi there". idx2 is counted from just past
									// '{' and must be above 0, so an empty "{}" stops stripping
									// and the rest is kept as it stands.
									while (doLoop) {
										int idx1 = -1;
										int idx2 = -1;

										idx1 = line.indexOf("{");
										if (idx1 >= 0 && line.length() > 0) {
											idx2 = line.substring(idx1 + 1).indexOf("}");
										}
										if (idx1 >= 0 && idx2 > 0) {
											if (idx1 > 0) {
												szResult += line.substring(0, idx1);
											}
											line = line.substring(idx1 + 1 + idx2 + 1);
										} else {
											doLoop = false;
											szResult += line;
											break;
										}
									}

									// The regex matches a literal backslash followed by N, the ASS
									// hard line break.
									ass_text = szResult.replaceAll("\\\\N", "<br>");
									break;
								}
							}

							if (ass_start.length() > 0 && ass_end.length() > 0 && ass_text.length() > 0) {
								// Text that starts with "m " and contains "b " or "l " is skipped,
								// since it reads like ASS drawing commands rather than dialogue.
								if (ass_text.startsWith("m ") && (ass_text.contains("b ") || ass_text.contains("l "))) {
								} else {
									// Rebuilds "start,end" to fit the fixed offsets in
									// addAssEntry. ASS entries are sorted once all events are
									// read.
									adtemp[0] = ass_start + "," + ass_end;
									adtemp[1] = ass_text;
									addAssEntry(adtemp);
								}
							}
						}
					}
				}
			}
			sortEntries();
		} catch (MalformedURLException e) {
			if (conn != null) {
				conn.disconnect();
			}

			long tick2 = System.currentTimeMillis();
			Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

			state = 0;
			return ret;
		} catch (FileNotFoundException e) {
			if (conn != null) {
				conn.disconnect();
			}

			long tick2 = System.currentTimeMillis();
			Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

			state = 0;
			return ret;
		} catch (UnsupportedEncodingException e) {
			if (conn != null) {
				conn.disconnect();
			}

			long tick2 = System.currentTimeMillis();
			Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

			state = 0;
			return ret;
		} catch (IOException e) {
			if (conn != null) {
				conn.disconnect();
			}

			long tick2 = System.currentTimeMillis();
			Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

			state = 0;
			return ret;
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}

			long tick2 = System.currentTimeMillis();
			Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

			state = 0;
			return ret;
		} catch (Throwable e) {
			if (conn != null) {
				conn.disconnect();
			}

			long tick2 = System.currentTimeMillis();
			Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

			state = 0;
			return ret;
		}

		if (conn != null) {
			conn.disconnect();
		}

		long tick2 = System.currentTimeMillis();
		Log.i("_ADJNI_", "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms");

		state = 0;
		return count;
	}

	/**
	 * If a load is running, sets state 2 and polls every 200 ms for up to 3000 ms for it to return
	 * to 0. It then resets all fields whether or not the load stopped.
	 */
	public void clear() {
		if (state == 1) {
			state = 2; //stop parsing lyric
			int loop = 3000;
			while (state != 0 && loop > 0) {
				AppConstants.sleep(200);
				loop -= 200;
			}
		}

		entries = null;
		count = 0;
		encoding = "";
		state = 0;
		offset = 0;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Downloads szName to a temp file and parses it as LRC. For the first lyric host, the download
	 * is JSON whose "lyric" text replaces the file. For the second, each candidate's id and
	 * accesskey fetch JSON until one has status 200 and non-empty base64 content. Returns count,
	 * -1 if the download fails, -2 if a host yields no lyric, -3 for an empty file and 0 on any
	 * exception, with parsed entries kept and sorted.
	 */
	public int loadLyric(String szName, int timeoutInMilliseconds) {
		long tick1 = System.currentTimeMillis();
		entries = new TreeMap<Integer, SubtitleEntry>();
		count = 0;
		state = 1;

		if (WaxPlayService.logLevel >= 2) {
			Log.i("_ADJNI_", "LRC_URL = " + szName);
		}

		// The millisecond stamp keeps names apart between calls; every return after a successful
		// download deletes this file.
		String lrc_file = WaxPlayService.ssp + "/.lyric_" + System.currentTimeMillis() + ".xml";
		long nlrc = AppConstants.httpRequest(null, "GET", "", szName, "", null, null, "", 0, -1, 0, lrc_file);
		if (nlrc < 0) {
			state = 0;
			return -1;
		}

		File f = null;
		InputStream in = null;
		try {
			if (szName.contains("music.163.com")) {
				String ltemp = AppConstants.readTextFile(lrc_file, "UTF-8");
				JsonParser parser = new JsonParser();
				JsonObject ljson = parser.parse(ltemp).getAsJsonObject();

				int code = ljson.get("code").getAsInt();
				// A code other than 200 means no lyric; the file is deleted and -2 returned.
				if (code != 200) {
					AppConstants.deleteFile(lrc_file);
					sortEntries();

					long tick2 = System.currentTimeMillis();
					String text = "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms";
					Log.i("_ADJNI_", text);

					state = 0;

					return -2;
				}

				ltemp = ljson.get("lyric").getAsString();
				AppConstants.writeTextFile(lrc_file, ltemp);
				encoding = "UTF-8";
			} else if (szName.contains("krcs.kugou.com")) {
				String ltemp = AppConstants.readTextFile(lrc_file, "UTF-8");
				JsonParser parser = new JsonParser();
				JsonObject ljson = parser.parse(ltemp).getAsJsonObject();

				String lyric = null;

				int code = ljson.get("status").getAsInt();
				if (code == 200) {
					for (JsonElement jle : ljson.getAsJsonArray("candidates")) {
						String lyric_id = jle.getAsJsonObject().get("id").getAsString();
						String lyric_accesskey = jle.getAsJsonObject().get("accesskey").getAsString();
						if (lyric_id == null || lyric_id.length() <= 0) {
							continue;
						}
						if (lyric_accesskey == null || lyric_accesskey.length() <= 0) {
							continue;
						}

						String lrc_file2 = lrc_file;
						String lyric_url2 = "https://lyrics.kugou.com/download?ver=1&client=pc&id=" + lyric_id + "&accesskey=" + lyric_accesskey + "&fmt=lrc&charset=utf8";
						// Each candidate download overwrites the same temp file, and the first
						// usable lyric ends the loop.
						if (AppConstants.httpRequest(null, "GET", "", lyric_url2, "", null, null, "", 0, -1, 0, lrc_file2) > 0) {
							ltemp = AppConstants.readTextFile(lrc_file2, "UTF-8");
							ljson = parser.parse(ltemp).getAsJsonObject();

							code = ljson.get("status").getAsInt();
							if (code != 200) {
								continue;
							}

							String cont = ljson.get("content").getAsString();
							if (cont == null || cont.length() <= 0) {
								continue;
							}
							lyric = new String(Base64.decode(cont, Base64.DEFAULT), "UTF-8");
							AppConstants.writeTextFile(lrc_file, lyric);
							// Decoded text is written as UTF-8, so detection is skipped below.
							encoding = "UTF-8";
							break;
						}
					}
				}

				if (lyric == null || lyric.length() <= 0) {
					AppConstants.deleteFile(lrc_file);
					sortEntries();

					long tick2 = System.currentTimeMillis();
					String text = "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms";
					Log.i("_ADJNI_", text);

					state = 0;

					return -2;
				}
			}

			f = new File(lrc_file);
			in = new FileInputStream(f);

			int l = 0;
			byte[] buf = new byte[2048];
			BufferedInputStream bin = new BufferedInputStream(in);
			l = bin.read(buf, 0, buf.length);
			if (l <= 0) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}

				AppConstants.deleteFile(lrc_file);
				sortEntries();

				long tick2 = System.currentTimeMillis();
				String text = "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms";
				Log.i("_ADJNI_", text);

				state = 0;

				return -3;
			}

			if (encoding == null || encoding.length() == 0) {
				detectEncoding(buf, l);
			}

			if (in != null) {
				in.close();
				in = null;
			}

			in = new FileInputStream(f);
			// The file is reopened so the reader starts again at byte 0 after the detection read.
			InputStreamReader isr = new InputStreamReader(in, encoding);
			BufferedReader br = new BufferedReader(isr);

			String line = null;
			Pattern pt = null;
			Matcher ml = null;
			while ((line = br.readLine()) != null) {
				if (state != 1) {
					break;
				}
				if (count >= 5000) {
					break;
				}

				// Metadata tags are skipped. "[offset:500]" sets offset to 500; a non-numeric
				// value throws and reaches the catch that returns 0.
				if (line.startsWith("[ti:")) {
					line.substring(4, line.length() - 1);
					continue;
				}
				if (line.startsWith("[ar:")) {
					line.substring(4, line.length() - 1);
					continue;
				}
				if (line.startsWith("[al:")) {
					line.substring(4, line.length() - 1);
					continue;
				}
				if (line.startsWith("[by:")) {
					line.substring(4, line.length() - 1);
					continue;
				}
				if (line.startsWith("[offset:")) {
					line = line.substring(8, line.length() - 1);
					offset = Integer.parseInt(line);
					continue;
				}

				// Matches [m:ss.xx] and [m:ss] tags with up to three minute digits; the pattern is
				// recompiled for each line.
				pt = Pattern.compile("\\[(\\d{1,3}:\\d{1,2}\\.\\d{1,3})\\]|\\[(\\d{1,3}:\\d{1,2})\\]");
				ml = pt.matcher(line);

				// Each tag on a line adds its own entry with the same text.
				// "[00:12.00][01:30.50]Chorus" gives 12000 and 60000+30000+500 = 90500, both with
				// "Chorus".
				while (ml.find()) {
					int time = 0;
					String s = ml.group();
					int s1 = ml.start();
					int e1 = ml.end();
					int gc = ml.groupCount();
					// Only group 0, the whole tag, is parsed; the loop skips the capture groups.
					for (int i = 0; i < gc; i++) {
						String gc1 = ml.group(i);
						if (i != 0) {
							continue;
						}
						gc1 = gc1.substring(1, gc1.length() - 1);

						String times[] = gc1.split("\\:");
						int min = 0;
						min = Integer.parseInt(times[0]);
						int sec = 0;
						int minsec = 0;
						if (times[1].contains(".")) {
							String times2[] = times[1].split("\\.");

							sec = Integer.parseInt(times2[0]);
							minsec = Integer.parseInt(times2[1]);
							// Two digits are hundredths and are scaled by 10; three digits are
							// already milliseconds, and one digit is tenths, scaled by 100.
							if (times2[1].length() == 2) {
								minsec = minsec * 10;
							} else if (times2[1].length() == 1) {
								minsec = minsec * 100;
							}
						} else {
							sec = Integer.parseInt(times[1]);
							minsec = 0;
						}
						time = min * 60 * 1000 + sec * 1000 + minsec;
					}

					String text = "";
					try {
						// Takes the text after the last tag. A line with nothing after its tags
						// leaves text empty, directly or through the caught index exception, and
						// adds no entry.
						text = pt.split(line)[pt.split(line).length - 1];
					} catch (Exception e) {
					}

					if (text != null && text.length() > 0) {
						SubtitleEntry e = new SubtitleEntry();
						e.setStartTime(time);
						e.setEndTime(-1);
						e.setText(new String(text.getBytes(), "UTF-8"));
						entries.put(count++, e);
					}
				}
			}

			// Cuts the last entry's text at "]]>", which ends a CDATA section, when there is more
			// than one entry.
			if (count > 1) {
				SubtitleEntry e = entries.get(count - 1);
				String text = e.getText();
				if (text != null && text.contains("]]>")) {
					text = text.substring(0, text.indexOf("]]>"));
					e.setText(text);
				}
			}
		} catch (FileNotFoundException e) {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}

			AppConstants.deleteFile(lrc_file);
			sortEntries();

			long tick2 = System.currentTimeMillis();
			String text = "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms";
			Log.i("_ADJNI_", text);

			state = 0;

			return 0;
		} catch (Exception e) {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
				}
			}

			AppConstants.deleteFile(lrc_file);
			sortEntries();

			long tick2 = System.currentTimeMillis();
			String text = "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms";
			Log.i("_ADJNI_", text);

			state = 0;

			return 0;
		} catch (Throwable e) {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
				}
			}

			AppConstants.deleteFile(lrc_file);
			sortEntries();

			long tick2 = System.currentTimeMillis();
			String text = "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms";
			Log.i("_ADJNI_", text);

			state = 0;

			return 0;
		}

		try {
			in.close();
		} catch (IOException e) {
		}

		AppConstants.deleteFile(lrc_file);
		// Sorting here is what keeps multi-tag lines usable, since findEntryIndex needs entries in
		// time order.
		sortEntries();

		long tick2 = System.currentTimeMillis();
		String text = "Found " + count + " " + encoding + " records in " + (tick2 - tick1) + "ms";
		Log.i("_ADJNI_", text);

		state = 0;

		return count;
	}

	/**
	 * Valid indexes are 0..count-1; fromHtml turns the <br> joins from SRT and ASS into line
	 * breaks.
	 */
	public Spanned getSpannedText(int index) {
		if (index < 0 || index >= count || entries == null) {
			return null;
		}

		SubtitleEntry e = entries.get(index);
		if (e.getText() != null) {
			return Html.fromHtml(e.getText());
		}

		return null;
	}

	/**
	 * Returns the stored text unrendered, with any <br> markup still in place.
	 */
	public String getText(int index) {
		if (index < 0 || index >= count || entries == null) {
			return null;
		}

		SubtitleEntry e = entries.get(index);
		if (e.getText() != null) {
			return e.getText();
		}

		return null;
	}
}
