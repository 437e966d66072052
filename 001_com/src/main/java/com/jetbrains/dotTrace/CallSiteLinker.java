package com.jetbrains.dotTrace;

public class CallSiteLinker {
  private static final Object[] constants;
  private static final String[] decodedStrings;

  /**
   * Decodes the encoded string selected by the given values and caches it in
   * decodedStrings. Returns the index of the string.
   */
  private static int decodeCachedString(final long thunkInfo, final long ticks) {
    // The shift puts ticks into the top 16 bits and keeps it in the low bits as well; ticks = 1
    // gives a mask of 0x0001000000000001.
    final long state = thunkInfo ^ ((ticks << 48) | ticks);
    // The top 18 bits select the slot, so stringId ranges from 0 to 262143 and must fall inside
    // both arrays.
    final int stringId = (int)(state >>> 46);

    // Each slot is filled at most once; later calls return its index without touching constants
    // again.
    if (decodedStrings[stringId] != null) return stringId;

    final Object stringCtnr = constants[stringId];

    // A non-String constant leaves decodedStrings[stringId] null, yet the index is still returned.
    if (!(stringCtnr instanceof String)) return stringId;

    final String encodedString = (String)stringCtnr;
    int modulator = 0;
    // Bits 42 to 47 give 0 to 63; only 63 reaches the default case.
    final int trueKey = (int)((state >>> 42) & 0x3F);

    switch (trueKey) {
      case 0:
        modulator = 0x2B;
        break;
      case 1:
        modulator = 0x3D;
        break;
      case 2:
        modulator = 0x3E;
        break;
      case 3:
        modulator = 0x2E;
        break;
      case 4:
        modulator = 0x04;
        break;
      case 5:
        modulator = 0x3A;
        break;
      case 6:
        modulator = 0x18;
        break;
      case 7:
        modulator = 0x35;
        break;
      case 8:
        modulator = 0x37;
        break;
      case 9:
        modulator = 0x1F;
        break;
      case 10:
        modulator = 0x3B;
        break;
      case 11:
        modulator = 0x09;
        break;
      case 12:
        modulator = 0x2A;
        break;
      case 13:
        modulator = 0x06;
        break;
      case 14:
        modulator = 0x15;
        break;
      case 15:
        modulator = 0x0C;
        break;
      case 16:
        modulator = 0x0B;
        break;
      case 17:
        modulator = 0x21;
        break;
      case 18:
        modulator = 0x32;
        break;
      case 19:
        modulator = 0x1D;
        break;
      case 20:
        modulator = 0x0D;
        break;
      case 21:
        modulator = 0x12;
        break;
      case 22:
        modulator = 0x28;
        break;
      case 23:
        modulator = 0x26;
        break;
      case 24:
        modulator = 0x07;
        break;
      case 25:
        modulator = 0x30;
        break;
      case 26:
        modulator = 0x17;
        break;
      case 27:
        modulator = 0x1E;
        break;
      case 28:
        modulator = 0x38;
        break;
      case 29:
        modulator = 0x02;
        break;
      case 30:
        modulator = 0x25;
        break;
      case 31:
        modulator = 0x3F;
        break;
      case 32:
        modulator = 0x34;
        break;
      case 33:
        modulator = 0x2F;
        break;
      case 34:
        modulator = 0x29;
        break;
      case 35:
        modulator = 0x11;
        break;
      case 36:
        modulator = 0x16;
        break;
      case 37:
        modulator = 0x0A;
        break;
      case 38:
        modulator = 0x10;
        break;
      case 39:
        modulator = 0x20;
        break;
      case 40:
        modulator = 0x33;
        break;
      case 41:
        modulator = 0x08;
        break;
      case 42:
        modulator = 0x1B;
        break;
      case 43:
        modulator = 0x2C;
        break;
      case 44:
        modulator = 0x1A;
        break;
      case 45:
        modulator = 0x2D;
        break;
      case 46:
        modulator = 0x00;
        break;
      case 47:
        modulator = 0x13;
        break;
      case 48:
        modulator = 0x03;
        break;
      case 49:
        modulator = 0x3C;
        break;
      case 50:
        modulator = 0x19;
        break;
      case 51:
        modulator = 0x39;
        break;
      case 52:
        modulator = 0x36;
        break;
      case 53:
        modulator = 0x22;
        break;
      case 54:
        modulator = 0x01;
        break;
      case 55:
        modulator = 0x23;
        break;
      case 56:
        modulator = 0x1C;
        break;
      case 57:
        modulator = 0x0F;
        break;
      case 58:
        modulator = 0x14;
        break;
      case 59:
        modulator = 0x27;
        break;
      case 60:
        modulator = 0x31;
        break;
      case 61:
        modulator = 0x05;
        break;
      case 62:
        modulator = 0x0E;
        break;
      default:
        modulator = 0x24;
        break;
    }

    final int[] modulators = new int[6];
    final int maxShift = 5;

    // Six 7-bit keys taken from the state, each shifted down by the modulator
    for (int i = 0; i < 6; i += 1)
      {
        // i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6, so bits 0 to 41 supply the six
        // values.
        int value = ((int)(state >>> (maxShift - i) * 7)) & 0x7F;
        value -= modulator;
        // The subtraction wraps modulo 128, keeping values in 0..127; for example 5 - 0x2B = -38
        // becomes 90.
        if (value < 0) value += 128;
        modulators[i] = value;
      }

    final char[] decodedString = encodedString.toCharArray();
    for (int i = 0; i < decodedString.length; i += 1) {
      final int modulator1 = modulators[i % modulators.length];
      // The first zero value ends the loop, so that character and all later ones are left as they
      // are.
      if (modulator1 == 0) break;
      // Values cycle every six characters and, being below 128, change only the low seven bits.
      decodedString[i] ^= modulator1;
    }

    decodedStrings[stringId] = new String(decodedString);
    return stringId;
  }
}
