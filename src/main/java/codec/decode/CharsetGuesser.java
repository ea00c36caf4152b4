/*
 * Guesses a text encoding name for a byte array, and returns an explicit CHARACTER_SET hint when
 * one is given. Otherwise a single pass keeps a possible flag each for UTF-8, ISO-8859-1 and
 * Shift_JIS, clearing a flag once a byte breaks that encoding's rules, and gathers counters as it
 * goes. The loop stops early once all three are ruled out. A fixed order of tests then picks among
 * the survivors. UTF-8 is chosen if it shows multi-byte evidence, Shift_JIS if it has long runs or
 * the platform default is Japanese, and the platform default charset is the last resort.
 */
package codec.decode;

import java.nio.charset.Charset;
import java.util.Map;

import barcode.DecodeOption;

public abstract class CharsetGuesser { private static final String defaultCharsetName = Charset.defaultCharset().name();
  
  /**
   * Computed once at class load. If true, any input that is still valid Shift_JIS and was not
   * chosen as UTF-8 is reported as SJIS.
   */
  private static final boolean isShiftJisOrEucJp = ("SJIS".equalsIgnoreCase(defaultCharsetName)) || ("EUC_JP".equalsIgnoreCase(defaultCharsetName));
  
  public CharsetGuesser() {}
  
  /**
   * bytes must be non-null. For an empty array all three flags stay true and every count is 0;
   * since isoHighOther*10 >= length gives 0 >= 0, the result is "SJIS".
   */
  public static String guessEncoding(byte[] bytes, Map hints) { if (hints != null) {
      String characterSet = (String)hints.get(DecodeOption.CHARACTER_SET);
      if (characterSet != null) {
        return characterSet;
      }
    }
    
    String detectEncoding;
    int length = bytes.length;
    boolean isoPossible = true;
    boolean sjisPossible = true;
    boolean utf8Possible = true;
    
    int utf8BytesLeft = 0;
    int utf2ByteChars = 0;
    int utf3ByteChars = 0;
    int utf4ByteChars = 0;
    
    int isoHighOther = 0;
    
    int sjisBytesLeft = 0;
    int sjisKatakanaChars = 0;
    int sjisCurKatakanaWordLength = 0;
    int sjisCurDoubleByteWordLength = 0;
    int sjisMaxKatakanaWordLength = 0;
    int sjisMaxDoubleByteWordLength = 0;
    
    // Detects the UTF-8 byte-order mark, but only when the array is longer than three bytes.
    int utf8bom = (bytes.length > 3) && (bytes[0] == -17) && (bytes[1] == -69) && (bytes[2] == -65) ? 1 : 0;
    
    for (int i = 0; (i < length) && (isoPossible || sjisPossible || utf8Possible); i++) {
      int value = bytes[i] & 0xFF;
      
      // UTF-8: count multi-byte sequences and their continuation bytes
      if (utf8Possible) {
        // Example: lead byte 0xE3 has bits 0x80, 0x40 and 0x20 set and 0x10 clear. It counts as a
        // three-byte character, and utf8BytesLeft becomes 2; the next two bytes must have the high
        // bit set.
        if (utf8BytesLeft > 0) {
          if ((value & 0x80) == 0) {
            utf8Possible = false;
          } else {
            utf8BytesLeft--;
          }
        } else if ((value & 0x80) != 0) {
          if ((value & 0x40) == 0) {
            utf8Possible = false;
          } else {
            utf8BytesLeft++;
            
            if ((value & 0x20) == 0) {
              utf2ByteChars++;
            } else {
              utf8BytesLeft++;
              
              if ((value & 0x10) == 0) {
                utf3ByteChars++;
              } else {
                utf8BytesLeft++;
                
                if ((value & 0x8) == 0) {
                  utf4ByteChars++;
                } else {
                  utf8Possible = false;
                }
              }
            }
          }
        }
      }
      // ISO-8859-1: 0x80..0x9F are not used
      if (isoPossible) {
        if ((value > 127) && (value < 160)) {
          isoPossible = false;
        } else if ((value > 159) && ((value < 192) || (value == 215) || (value == 247))) {
          // Counts bytes 160 to 191 plus 215 and 247. The ISO-versus-SJIS tie-break uses this
          // count.
          isoHighOther++;
        }
      }
      // Shift_JIS: track half-width katakana and double-byte runs
      if (sjisPossible) {
        if (sjisBytesLeft > 0)
        {
          // A Shift_JIS trail byte must be 64 to 252, excluding 127.
          if ((value < 64) || (value == 127) || (value > 252)) {
            sjisPossible = false;
          } else {
            sjisBytesLeft--;
          }
        } else if ((value == 128) || (value == 160) || (value > 239)) {
          sjisPossible = false;
        } else if ((value > 160) && (value < 224)) {
          sjisKatakanaChars++;
          sjisCurKatakanaWordLength++;
          if (sjisCurKatakanaWordLength > sjisMaxKatakanaWordLength) {
            sjisMaxKatakanaWordLength = sjisCurKatakanaWordLength;
          }
          sjisCurDoubleByteWordLength = 0;
        } else if (value > 127) {
          sjisBytesLeft++;
          sjisCurDoubleByteWordLength++;
          if (sjisCurDoubleByteWordLength > sjisMaxDoubleByteWordLength) {
            sjisMaxDoubleByteWordLength = sjisCurDoubleByteWordLength;
          }
          sjisCurKatakanaWordLength = 0;
        } else {
          sjisCurDoubleByteWordLength = 0;
          sjisCurKatakanaWordLength = 0;
        }
      }
    }
    
    // A multi-byte sequence still open at the end rules that encoding out.
    if (utf8Possible && (utf8BytesLeft > 0)) {
      utf8Possible = false;
    }
    if (sjisPossible && (sjisBytesLeft > 0)) {
      sjisPossible = false;
    }
    if (utf8Possible && ((utf8bom != 0) || (utf2ByteChars + utf3ByteChars + utf4ByteChars > 0))) {
      detectEncoding = "UTF8";
    } else if (sjisPossible && (isShiftJisOrEucJp || (sjisMaxKatakanaWordLength >= 3) || (sjisMaxDoubleByteWordLength >= 3))) {
      detectEncoding = "SJIS";
    } else if (isoPossible && sjisPossible) {
      // Example: 20 bytes with 2 counted high bytes gives 2*10 >= 20, so the result is SJIS.
      // Exactly two katakana forming one run of two also picks SJIS.
      if (((sjisMaxKatakanaWordLength == 2) && (sjisKatakanaChars == 2)) || (isoHighOther * 10 >= length)) {
        detectEncoding = "SJIS";
      } else {
        detectEncoding = "ISO8859_1";
      }
    } else if (isoPossible) {
      detectEncoding = "ISO8859_1";
    } else if (sjisPossible) {
      detectEncoding = "SJIS";
    } else if (utf8Possible) {
      detectEncoding = "UTF8";
    } else {
      // Reached only when every candidate was ruled out.
      detectEncoding = defaultCharsetName;
    }
    return detectEncoding;
  }
}
