/*
 * Lazily turns encoded references into live classes, fields and methods, and binds invokedynamic
 * call sites to them. A static initializer fills a table of decoded strings whose slots come from
 * two long values. resolveClass, resolveField and resolveMethod parse those strings, find the
 * member through reflection and overwrite the slot with the result, so each reference is looked up
 * once. bootstrap gives every call site a first target that hands its arguments to linkAndInvoke;
 * that method uses the two trailing long arguments to pick the member, builds a handle with
 * createHandle, installs it as the new target and runs the first call.
 */
package com.jetbrains.dotTrace;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;


// Resolves classes, fields and methods by their encoded references and links invokedynamic
// Fills the constants and decodedStrings tables by decoding each entry with decodeCachedString.
public class CallSiteLinker {
    /**
     * Per-slot state for every reference: an encoded String still waiting, a resolved Class, Field
     * or Method that has replaced it, or the boxed Integer index that populate stores. Its 1 << 18
     * = 262144 slots match the 18-bit index that decodeCachedString takes from bits 46 and up of
     * its state, so that index can never fall outside the array.
     */
    private static final Object[] constants;
    /**
     * Decoded text for each constants slot, at the same index. A non-null entry means the slot has
     * been decoded already, and decodeCachedString returns at once without touching it again.
     */
    private static final String[] decodedStrings;
    /**
     * Encoded strings read by the int overload of decodeCachedString. Its 1 << 16 slots match that
     * overload's index mask of 0xFFFF.
     */
    private static final String[] encrypted;
    /**
     * Interned results of the int overload, parallel to encrypted. A non-null slot skips decoding
     * and is returned as is.
     */
    private static final String[] decoded;

  static {
    // The arrays must exist before populate runs, because populate and both decodeCachedString
    // overloads index into them; calling populate earlier would hit null static fields and throw
    // NullPointerException.
    constants = new Object[1 << 18];
    decodedStrings = new String[1 << 18];
    encrypted = new String[1 << 16];
    decoded = new String[1 << 16];
    // populate fills the tables during class initialization, so every later lookup sees its
    // entries. An exception thrown here fails initialization of the whole class, and later uses of
    // it then fail as well.
    populate();
  }


  /**
   * Decodes the encoded string selected by the given values and caches it in
   * decodedStrings. Returns the index of the string.
   */
  private static int decodeCachedString(final long thunkInfo, final long ticks) {
    // Shifting ticks left by 48 keeps only its low 16 bits, now in the top of the long, and ORing
    // ticks back fills the low bits; XOR with thunkInfo then mixes in the first argument. Example:
    // thunkInfo 0 and ticks 1 give state 2^48 + 1.
    final long state = thunkInfo ^ ((ticks << 48) | ticks);
    // The top 18 bits give the slot, 0 to 262143, always inside the 1 << 18 tables whatever the
    // inputs. In the example, (2^48 + 1) >>> 46 is 4.
    final int stringId = (int)(state >>> 46);

    // A slot decoded earlier returns at once, so repeat calls are cheap and the decoded text of a
    // slot never changes after its first decode.
    if (decodedStrings[stringId] != null) return stringId;

    final Object stringCtnr = constants[stringId];

    // A slot holding a resolved Class, Field or Method, a boxed Integer, or nothing at all is not
    // decoded. The index is still returned, so callers such as resolveClass read the resolved
    // object from constants themselves.
    if (!(stringCtnr instanceof String)) return stringId;

    final String encodedString = (String)stringCtnr;
    int modulator = 0;
    // Bits 42 to 47 select one of 64 table entries. In the example, (2^48 + 1) >>> 42 is 64 and 64
    // & 0x3F is 0, so case 0 supplies the modulator.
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
      // Only trueKey 63 reaches the default, since the 0x3F mask limits trueKey to 0..63 and the
      // cases above cover 0 to 62.
      default:
        modulator = 0x24;
        break;
    }

    // One key per character position; the loop below reuses them every six characters.
    final int[] modulators = new int[6];
    final int maxShift = 5;

    // Six 7-bit keys taken from the state, each shifted down by the modulator
    for (int i = 0; i < 6; i += 1)
      {
        // i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6, so the six keys come from the 42
        // bits below trueKey. In the example state only bit 0 is set, so the first five fields are
        // 0 and the last is 1.
        int value = ((int)(state >>> (maxShift - i) * 7)) & 0x7F;
        // Subtraction modulo 128 keeps each key in 0..127. With a modulator of 40, a field of 10
        // gives 10 - 40 + 128 = 98, and a field equal to the modulator gives 0.
        value -= modulator;
        if (value < 0) value += 128;
        modulators[i] = value;
      }

    // Decoding works on a copy of the characters; constants keeps the encoded String until a
    // resolve method replaces it with the resolved object.
    final char[] decodedString = encodedString.toCharArray();
    for (int i = 0; i < decodedString.length; i += 1) {
      // Position i uses key i % 6, so characters 0, 6 and 12 share the first key.
      final int modulator1 = modulators[i % modulators.length];
      // A zero key ends decoding at that position, so it and every later character stay exactly as
      // they were in the encoded string.
      if (modulator1 == 0) break;
      // XOR with a key below 128 changes only the low seven bits of the char.
      decodedString[i] ^= modulator1;
    }

    // Storing the result marks the slot as decoded for the early return above. An empty encoded
    // string gives an empty result, as the loop never runs.
    decodedStrings[stringId] = new String(decodedString);
    return stringId;
  }


    /**
     * Called only from the static initializer. Slot n of constants is filled by a call whose first
     * argument is n XOR 463; for example slot 16 gets 16 ^ 463 = 479 and slot 64 gets 64 ^ 463 =
     * 399. Each call decodes the entry its arguments select if that slot still holds an undecoded
     * String, and the index it returns is boxed into slot n.
     */
    private static void populate() {
        CallSiteLinker.constants[0] = decodeCachedString(463L, -26881L);
        CallSiteLinker.constants[1] = decodeCachedString(462L, 19467L);
        CallSiteLinker.constants[2] = decodeCachedString(461L, 1970L);
        CallSiteLinker.constants[3] = decodeCachedString(460L, 26985L);
        CallSiteLinker.constants[4] = decodeCachedString(459L, -28316L);
        CallSiteLinker.constants[5] = decodeCachedString(458L, -8155L);
        CallSiteLinker.constants[6] = decodeCachedString(457L, 9997L);
        // Class.forName cannot load a primitive type by name, so this slot holds the primitive
        // Class itself. A resolveClass call that lands on this slot sees a non-String constant and
        // returns it without any lookup.
        CallSiteLinker.constants[7] = Void.TYPE;
        // The slot's text is copied from the entry decoded by the inner call, so decodedStrings[7]
        // is non-null and a later decodeCachedString for slot 7 returns at once.
        CallSiteLinker.decodedStrings[7] = CallSiteLinker.decodedStrings[decodeCachedString(456L, -13668L)];
        CallSiteLinker.constants[8] = decodeCachedString(455L, -30582L);
        CallSiteLinker.constants[9] = decodeCachedString(454L, 12701L);
        CallSiteLinker.constants[10] = decodeCachedString(453L, 12643L);
        // Same pattern as slot 7: a preloaded primitive Class, with its text copied from another
        // decoded entry.
        CallSiteLinker.constants[11] = Long.TYPE;
        CallSiteLinker.decodedStrings[11] = CallSiteLinker.decodedStrings[decodeCachedString(452L, -30674L)];
        CallSiteLinker.constants[12] = decodeCachedString(451L, 2344L);
        CallSiteLinker.constants[13] = decodeCachedString(450L, 7636L);
        CallSiteLinker.constants[14] = decodeCachedString(449L, 27846L);
        CallSiteLinker.constants[15] = decodeCachedString(448L, -15946L);
        CallSiteLinker.constants[16] = decodeCachedString(479L, -28711L);
        CallSiteLinker.constants[17] = decodeCachedString(478L, -2236L);
        CallSiteLinker.constants[18] = decodeCachedString(477L, -28489L);
        CallSiteLinker.constants[19] = decodeCachedString(476L, -21267L);
        CallSiteLinker.constants[20] = decodeCachedString(475L, 29498L);
        // Same pattern as slot 7: a preloaded primitive Class, with its text copied from another
        // decoded entry.
        CallSiteLinker.constants[21] = Integer.TYPE;
        CallSiteLinker.decodedStrings[21] = CallSiteLinker.decodedStrings[decodeCachedString(474L, -18363L)];
        CallSiteLinker.constants[22] = decodeCachedString(473L, 18881L);
        CallSiteLinker.constants[23] = decodeCachedString(472L, 23630L);
        CallSiteLinker.constants[24] = decodeCachedString(471L, -20172L);
        CallSiteLinker.constants[25] = decodeCachedString(470L, -32062L);
        CallSiteLinker.constants[26] = decodeCachedString(469L, -5921L);
        CallSiteLinker.constants[27] = decodeCachedString(468L, -15613L);
        CallSiteLinker.constants[28] = decodeCachedString(467L, 13544L);
        CallSiteLinker.constants[29] = decodeCachedString(466L, 16619L);
        CallSiteLinker.constants[30] = decodeCachedString(465L, -22198L);
        CallSiteLinker.constants[31] = decodeCachedString(464L, 25588L);
        CallSiteLinker.constants[32] = decodeCachedString(495L, -28251L);
        CallSiteLinker.constants[33] = decodeCachedString(494L, -29170L);
        CallSiteLinker.constants[34] = decodeCachedString(493L, 5491L);
        CallSiteLinker.constants[35] = decodeCachedString(492L, 1695L);
        CallSiteLinker.constants[36] = decodeCachedString(491L, 10945L);
        CallSiteLinker.constants[37] = decodeCachedString(490L, 22971L);
        CallSiteLinker.constants[38] = decodeCachedString(489L, -21956L);
        CallSiteLinker.constants[39] = decodeCachedString(488L, -21927L);
        CallSiteLinker.constants[40] = decodeCachedString(487L, -6533L);
        // Same pattern as slot 7: a preloaded primitive Class, with its text copied from another
        // decoded entry.
        CallSiteLinker.constants[41] = Boolean.TYPE;
        CallSiteLinker.decodedStrings[41] = CallSiteLinker.decodedStrings[decodeCachedString(486L, -18997L)];
        CallSiteLinker.constants[42] = decodeCachedString(485L, -28496L);
        CallSiteLinker.constants[43] = decodeCachedString(484L, -10922L);
        CallSiteLinker.constants[44] = decodeCachedString(483L, 25429L);
        CallSiteLinker.constants[45] = decodeCachedString(482L, -29527L);
        CallSiteLinker.constants[46] = decodeCachedString(481L, 4559L);
        CallSiteLinker.constants[47] = decodeCachedString(480L, 31355L);
        CallSiteLinker.constants[48] = decodeCachedString(511L, -12305L);
        CallSiteLinker.constants[49] = decodeCachedString(510L, 947L);
        CallSiteLinker.constants[50] = decodeCachedString(509L, 13626L);
        CallSiteLinker.constants[51] = decodeCachedString(508L, -18126L);
        CallSiteLinker.constants[52] = decodeCachedString(507L, -19886L);
        CallSiteLinker.constants[53] = decodeCachedString(506L, 9509L);
        CallSiteLinker.constants[54] = decodeCachedString(505L, -23493L);
        CallSiteLinker.constants[55] = decodeCachedString(504L, 27567L);
        CallSiteLinker.constants[56] = decodeCachedString(503L, 3712L);
        CallSiteLinker.constants[57] = decodeCachedString(502L, -31271L);
        CallSiteLinker.constants[58] = decodeCachedString(501L, -29088L);
        CallSiteLinker.constants[59] = decodeCachedString(500L, -26643L);
        CallSiteLinker.constants[60] = decodeCachedString(499L, -8576L);
        CallSiteLinker.constants[61] = decodeCachedString(498L, 10417L);
        CallSiteLinker.constants[62] = decodeCachedString(497L, -30580L);
        CallSiteLinker.constants[63] = decodeCachedString(496L, 23479L);
        CallSiteLinker.constants[64] = decodeCachedString(399L, -11239L);
        CallSiteLinker.constants[65] = decodeCachedString(398L, 23778L);
        CallSiteLinker.constants[66] = decodeCachedString(397L, 2500L);
        CallSiteLinker.constants[67] = decodeCachedString(396L, -26163L);
        CallSiteLinker.constants[68] = decodeCachedString(395L, 2151L);
        CallSiteLinker.constants[69] = decodeCachedString(394L, -16350L);
        CallSiteLinker.constants[70] = decodeCachedString(393L, 28056L);
        CallSiteLinker.constants[71] = decodeCachedString(392L, 14271L);
        CallSiteLinker.constants[72] = decodeCachedString(391L, -1454L);
        CallSiteLinker.constants[73] = decodeCachedString(390L, -8372L);
        CallSiteLinker.constants[74] = decodeCachedString(389L, -10717L);
        CallSiteLinker.constants[75] = decodeCachedString(388L, 24696L);
        CallSiteLinker.constants[76] = decodeCachedString(387L, -30556L);
        CallSiteLinker.constants[77] = decodeCachedString(386L, -437L);
        CallSiteLinker.constants[78] = decodeCachedString(385L, -4930L);
        CallSiteLinker.constants[79] = decodeCachedString(384L, -25146L);
        CallSiteLinker.constants[80] = decodeCachedString(415L, 31507L);
        CallSiteLinker.constants[81] = decodeCachedString(414L, -20144L);
        CallSiteLinker.constants[82] = decodeCachedString(413L, 31691L);
        CallSiteLinker.constants[83] = decodeCachedString(412L, 13128L);
        CallSiteLinker.constants[84] = decodeCachedString(411L, -28606L);
        CallSiteLinker.constants[85] = decodeCachedString(410L, -18402L);
        CallSiteLinker.constants[86] = decodeCachedString(409L, -17108L);
        CallSiteLinker.constants[87] = decodeCachedString(408L, -7124L);
        CallSiteLinker.constants[88] = decodeCachedString(407L, 25166L);
        CallSiteLinker.constants[89] = decodeCachedString(406L, -14876L);
        CallSiteLinker.constants[90] = decodeCachedString(405L, 1653L);
        CallSiteLinker.constants[91] = decodeCachedString(404L, 12817L);
        CallSiteLinker.constants[92] = decodeCachedString(403L, 19402L);
        CallSiteLinker.constants[93] = decodeCachedString(402L, -8036L);
        CallSiteLinker.constants[94] = decodeCachedString(401L, -13551L);
        CallSiteLinker.constants[95] = decodeCachedString(400L, -24068L);
        CallSiteLinker.constants[96] = decodeCachedString(431L, 9248L);
        CallSiteLinker.constants[97] = decodeCachedString(430L, -18234L);
        CallSiteLinker.constants[98] = decodeCachedString(429L, 12134L);
        CallSiteLinker.constants[99] = decodeCachedString(428L, 31225L);
        CallSiteLinker.constants[100] = decodeCachedString(427L, -15565L);
        CallSiteLinker.constants[101] = decodeCachedString(426L, 26553L);
        CallSiteLinker.constants[102] = decodeCachedString(425L, 30235L);
        CallSiteLinker.constants[103] = decodeCachedString(424L, 6529L);
        CallSiteLinker.constants[104] = decodeCachedString(423L, 32255L);
        CallSiteLinker.constants[105] = decodeCachedString(422L, -8542L);
        CallSiteLinker.constants[106] = decodeCachedString(421L, -12747L);
        CallSiteLinker.constants[107] = decodeCachedString(420L, 11332L);
        CallSiteLinker.constants[108] = decodeCachedString(419L, 22150L);
        CallSiteLinker.constants[109] = decodeCachedString(418L, -1113L);
        CallSiteLinker.constants[110] = decodeCachedString(417L, -7074L);
        CallSiteLinker.constants[111] = decodeCachedString(416L, -23375L);
        CallSiteLinker.constants[112] = decodeCachedString(447L, -4999L);
        CallSiteLinker.constants[113] = decodeCachedString(446L, -11870L);
        CallSiteLinker.constants[114] = decodeCachedString(445L, 12568L);
        CallSiteLinker.constants[115] = decodeCachedString(444L, 16308L);
        CallSiteLinker.constants[116] = decodeCachedString(443L, -21757L);
        CallSiteLinker.constants[117] = decodeCachedString(442L, 30556L);
        CallSiteLinker.constants[118] = decodeCachedString(441L, -3722L);
        CallSiteLinker.constants[119] = decodeCachedString(440L, 23804L);
        CallSiteLinker.constants[120] = decodeCachedString(439L, -21038L);
        CallSiteLinker.constants[121] = decodeCachedString(438L, -22755L);
        CallSiteLinker.constants[122] = decodeCachedString(437L, 7313L);
        CallSiteLinker.constants[123] = decodeCachedString(436L, 12929L);
        CallSiteLinker.constants[124] = decodeCachedString(435L, 2485L);
        CallSiteLinker.constants[125] = decodeCachedString(434L, 25568L);
        CallSiteLinker.constants[126] = decodeCachedString(433L, 9078L);
        CallSiteLinker.constants[127] = decodeCachedString(432L, 26165L);
        CallSiteLinker.constants[128] = decodeCachedString(335L, 17178L);
        CallSiteLinker.constants[129] = decodeCachedString(334L, 15486L);
        CallSiteLinker.constants[130] = decodeCachedString(333L, -1683L);
        CallSiteLinker.constants[131] = decodeCachedString(332L, -10765L);
        CallSiteLinker.constants[132] = decodeCachedString(331L, -19460L);
        CallSiteLinker.constants[133] = decodeCachedString(330L, 12550L);
        CallSiteLinker.constants[134] = decodeCachedString(329L, 797L);
        CallSiteLinker.constants[135] = decodeCachedString(328L, -3857L);
        CallSiteLinker.constants[136] = decodeCachedString(327L, -17606L);
        CallSiteLinker.constants[137] = decodeCachedString(326L, 3405L);
        CallSiteLinker.constants[138] = decodeCachedString(325L, 10217L);
        CallSiteLinker.constants[139] = decodeCachedString(324L, 8774L);
        CallSiteLinker.constants[140] = decodeCachedString(323L, 11749L);
        CallSiteLinker.constants[141] = decodeCachedString(322L, 21209L);
        CallSiteLinker.constants[142] = decodeCachedString(321L, -26745L);
        CallSiteLinker.constants[143] = decodeCachedString(320L, -28831L);
        CallSiteLinker.constants[144] = decodeCachedString(351L, -10304L);
        CallSiteLinker.constants[145] = decodeCachedString(350L, -22238L);
        CallSiteLinker.constants[146] = decodeCachedString(349L, -5612L);
        CallSiteLinker.constants[147] = decodeCachedString(348L, 21770L);
        CallSiteLinker.constants[148] = decodeCachedString(347L, -8763L);
        CallSiteLinker.constants[149] = decodeCachedString(346L, -29125L);
        CallSiteLinker.constants[150] = decodeCachedString(345L, 9559L);
        CallSiteLinker.constants[151] = decodeCachedString(344L, -21304L);
        CallSiteLinker.constants[152] = decodeCachedString(343L, 18654L);
        CallSiteLinker.constants[153] = decodeCachedString(342L, -720L);
        CallSiteLinker.constants[154] = decodeCachedString(341L, -3278L);
        CallSiteLinker.constants[155] = decodeCachedString(340L, -29177L);
        CallSiteLinker.constants[156] = decodeCachedString(339L, 1770L);
        CallSiteLinker.constants[157] = decodeCachedString(338L, -19014L);
        CallSiteLinker.constants[158] = decodeCachedString(337L, -32726L);
        CallSiteLinker.constants[159] = decodeCachedString(336L, 2734L);
        CallSiteLinker.constants[160] = decodeCachedString(367L, 15736L);
        CallSiteLinker.constants[161] = decodeCachedString(366L, -20400L);
        CallSiteLinker.constants[162] = decodeCachedString(365L, -16649L);
        CallSiteLinker.constants[163] = decodeCachedString(364L, 8858L);
        CallSiteLinker.constants[164] = decodeCachedString(363L, 10654L);
        CallSiteLinker.constants[165] = decodeCachedString(362L, -15095L);
        CallSiteLinker.constants[166] = decodeCachedString(361L, -21742L);
        CallSiteLinker.constants[167] = decodeCachedString(360L, -17740L);
        CallSiteLinker.constants[168] = decodeCachedString(359L, -7625L);
        CallSiteLinker.constants[169] = decodeCachedString(358L, 21716L);
        CallSiteLinker.constants[170] = decodeCachedString(357L, -23733L);
        CallSiteLinker.constants[171] = decodeCachedString(356L, -1328L);
        CallSiteLinker.constants[172] = decodeCachedString(355L, 5990L);
        CallSiteLinker.constants[173] = decodeCachedString(354L, 32238L);
        CallSiteLinker.constants[174] = decodeCachedString(353L, -874L);
        CallSiteLinker.constants[175] = decodeCachedString(352L, -325L);
        CallSiteLinker.constants[176] = decodeCachedString(383L, -7874L);
        CallSiteLinker.constants[177] = decodeCachedString(382L, -22292L);
        CallSiteLinker.constants[178] = decodeCachedString(381L, 10157L);
        CallSiteLinker.constants[179] = decodeCachedString(380L, -6949L);
        CallSiteLinker.constants[180] = decodeCachedString(379L, 19035L);
        CallSiteLinker.constants[181] = decodeCachedString(378L, -22995L);
        CallSiteLinker.constants[182] = decodeCachedString(377L, -31942L);
        CallSiteLinker.constants[183] = decodeCachedString(376L, -30420L);
        CallSiteLinker.constants[184] = decodeCachedString(375L, -9527L);
        CallSiteLinker.constants[185] = decodeCachedString(374L, 28894L);
        CallSiteLinker.constants[186] = decodeCachedString(373L, 4771L);
        CallSiteLinker.constants[187] = decodeCachedString(372L, 31613L);
        CallSiteLinker.constants[188] = decodeCachedString(371L, 11006L);
        CallSiteLinker.constants[189] = decodeCachedString(370L, -27672L);
        CallSiteLinker.constants[190] = decodeCachedString(369L, -28319L);
        CallSiteLinker.constants[191] = decodeCachedString(368L, 12243L);
        CallSiteLinker.constants[192] = decodeCachedString(271L, 23009L);
        CallSiteLinker.constants[193] = decodeCachedString(270L, 388L);
        CallSiteLinker.constants[194] = decodeCachedString(269L, -1425L);
        CallSiteLinker.constants[195] = decodeCachedString(268L, -14270L);
        CallSiteLinker.constants[196] = decodeCachedString(267L, -19709L);
        CallSiteLinker.constants[197] = decodeCachedString(266L, 13303L);
        CallSiteLinker.constants[198] = decodeCachedString(265L, -30394L);
        CallSiteLinker.constants[199] = decodeCachedString(264L, -1425L);
        CallSiteLinker.constants[200] = decodeCachedString(263L, -25165L);
        CallSiteLinker.constants[201] = decodeCachedString(262L, -18155L);
        CallSiteLinker.constants[202] = decodeCachedString(261L, 25838L);
        CallSiteLinker.constants[203] = decodeCachedString(260L, 7655L);
        CallSiteLinker.constants[204] = decodeCachedString(259L, -13221L);
        CallSiteLinker.constants[205] = decodeCachedString(258L, 2712L);
        CallSiteLinker.constants[206] = decodeCachedString(257L, 13095L);
        CallSiteLinker.constants[207] = decodeCachedString(256L, -27017L);
        CallSiteLinker.constants[208] = decodeCachedString(287L, 1798L);
        CallSiteLinker.constants[209] = decodeCachedString(286L, 21406L);
        CallSiteLinker.constants[210] = decodeCachedString(285L, 12054L);
        CallSiteLinker.constants[211] = decodeCachedString(284L, -24250L);
        CallSiteLinker.constants[212] = decodeCachedString(283L, -6912L);
        CallSiteLinker.constants[213] = decodeCachedString(282L, 18873L);
        CallSiteLinker.constants[214] = decodeCachedString(281L, -3750L);
        CallSiteLinker.constants[215] = decodeCachedString(280L, 30098L);
        CallSiteLinker.constants[216] = decodeCachedString(279L, 17989L);
        CallSiteLinker.constants[217] = decodeCachedString(278L, -28099L);
        CallSiteLinker.constants[218] = decodeCachedString(277L, -28693L);
        CallSiteLinker.constants[219] = decodeCachedString(276L, -24420L);
        CallSiteLinker.constants[220] = decodeCachedString(275L, -6268L);
        CallSiteLinker.constants[221] = decodeCachedString(274L, -29030L);
        CallSiteLinker.constants[222] = decodeCachedString(273L, 10962L);
        CallSiteLinker.constants[223] = decodeCachedString(272L, 30472L);
        CallSiteLinker.constants[224] = decodeCachedString(303L, 24995L);
        CallSiteLinker.constants[225] = decodeCachedString(302L, 19144L);
        CallSiteLinker.constants[226] = decodeCachedString(301L, -12801L);
        CallSiteLinker.constants[227] = decodeCachedString(300L, -27409L);
        CallSiteLinker.constants[228] = decodeCachedString(299L, 2797L);
        CallSiteLinker.constants[229] = decodeCachedString(298L, 23730L);
        CallSiteLinker.constants[230] = decodeCachedString(297L, -25357L);
        CallSiteLinker.constants[231] = decodeCachedString(296L, -6341L);
        CallSiteLinker.constants[232] = decodeCachedString(295L, 3672L);
        CallSiteLinker.constants[233] = decodeCachedString(294L, 7864L);
        CallSiteLinker.constants[234] = decodeCachedString(293L, 13436L);
        CallSiteLinker.constants[235] = decodeCachedString(292L, 29199L);
        CallSiteLinker.constants[236] = decodeCachedString(291L, 7518L);
        CallSiteLinker.constants[237] = decodeCachedString(290L, -10038L);
        CallSiteLinker.constants[238] = decodeCachedString(289L, -5819L);
        CallSiteLinker.constants[239] = decodeCachedString(288L, 21264L);
        CallSiteLinker.constants[240] = decodeCachedString(319L, -504L);
        CallSiteLinker.constants[241] = decodeCachedString(318L, 16196L);
        CallSiteLinker.constants[242] = decodeCachedString(317L, 28844L);
        CallSiteLinker.constants[243] = decodeCachedString(316L, 23828L);
        CallSiteLinker.constants[244] = decodeCachedString(315L, 31667L);
        CallSiteLinker.constants[245] = decodeCachedString(314L, 25496L);
        CallSiteLinker.constants[246] = decodeCachedString(313L, -19851L);
        CallSiteLinker.constants[247] = decodeCachedString(312L, 11894L);
        CallSiteLinker.constants[248] = decodeCachedString(311L, -30678L);
        CallSiteLinker.constants[249] = decodeCachedString(310L, 22896L);
        CallSiteLinker.constants[250] = decodeCachedString(309L, -7078L);
        CallSiteLinker.constants[251] = decodeCachedString(308L, 27843L);
        CallSiteLinker.constants[252] = decodeCachedString(307L, -26374L);
        CallSiteLinker.constants[253] = decodeCachedString(306L, -7646L);
        CallSiteLinker.constants[254] = decodeCachedString(305L, -5710L);
        CallSiteLinker.constants[255] = decodeCachedString(304L, -8914L);
        CallSiteLinker.constants[256] = decodeCachedString(207L, 19589L);
        CallSiteLinker.constants[257] = decodeCachedString(206L, 28240L);
        CallSiteLinker.constants[258] = decodeCachedString(205L, -9350L);
        CallSiteLinker.constants[259] = decodeCachedString(204L, -13524L);
        CallSiteLinker.constants[260] = decodeCachedString(203L, 28688L);
        CallSiteLinker.constants[261] = decodeCachedString(202L, -12356L);
        CallSiteLinker.constants[262] = decodeCachedString(201L, 5139L);
        CallSiteLinker.constants[263] = decodeCachedString(200L, -9587L);
        CallSiteLinker.constants[264] = decodeCachedString(199L, -16100L);
        CallSiteLinker.constants[265] = decodeCachedString(198L, 18393L);
        CallSiteLinker.constants[266] = decodeCachedString(197L, -25861L);
        CallSiteLinker.constants[267] = decodeCachedString(196L, 17473L);
        CallSiteLinker.constants[268] = decodeCachedString(195L, 3423L);
        CallSiteLinker.constants[269] = decodeCachedString(194L, -22637L);
        CallSiteLinker.constants[270] = decodeCachedString(193L, -9260L);
        CallSiteLinker.constants[271] = decodeCachedString(192L, -22387L);
        CallSiteLinker.constants[272] = decodeCachedString(223L, -17099L);
        CallSiteLinker.constants[273] = decodeCachedString(222L, -18446L);
        CallSiteLinker.constants[274] = decodeCachedString(221L, -13123L);
        CallSiteLinker.constants[275] = decodeCachedString(220L, 500L);
        CallSiteLinker.constants[276] = decodeCachedString(219L, -5444L);
        CallSiteLinker.constants[277] = decodeCachedString(218L, 21583L);
        CallSiteLinker.constants[278] = decodeCachedString(217L, -7573L);
        CallSiteLinker.constants[279] = decodeCachedString(216L, -5218L);
        CallSiteLinker.constants[280] = decodeCachedString(215L, -2390L);
        CallSiteLinker.constants[281] = decodeCachedString(214L, -334L);
        CallSiteLinker.constants[282] = decodeCachedString(213L, 15768L);
        CallSiteLinker.constants[283] = decodeCachedString(212L, 6538L);
        CallSiteLinker.constants[284] = decodeCachedString(211L, 6396L);
        CallSiteLinker.constants[285] = decodeCachedString(210L, -7622L);
        CallSiteLinker.constants[286] = decodeCachedString(209L, 8191L);
        CallSiteLinker.constants[287] = decodeCachedString(208L, 10555L);
        CallSiteLinker.constants[288] = decodeCachedString(239L, -17025L);
        CallSiteLinker.constants[289] = decodeCachedString(238L, -15368L);
        CallSiteLinker.constants[290] = decodeCachedString(237L, 3089L);
        CallSiteLinker.constants[291] = decodeCachedString(236L, -24243L);
        CallSiteLinker.constants[292] = decodeCachedString(235L, 5456L);
        CallSiteLinker.constants[293] = decodeCachedString(234L, -20428L);
        CallSiteLinker.constants[294] = decodeCachedString(233L, -12670L);
        CallSiteLinker.constants[295] = decodeCachedString(232L, 24996L);
        CallSiteLinker.constants[296] = decodeCachedString(231L, -31855L);
        CallSiteLinker.constants[297] = decodeCachedString(230L, 25191L);
        CallSiteLinker.constants[298] = decodeCachedString(229L, 11363L);
        CallSiteLinker.constants[299] = decodeCachedString(228L, 15318L);
        CallSiteLinker.constants[300] = decodeCachedString(227L, -19040L);
        CallSiteLinker.constants[301] = decodeCachedString(226L, 10379L);
        CallSiteLinker.constants[302] = decodeCachedString(225L, -14240L);
        CallSiteLinker.constants[303] = decodeCachedString(224L, 28692L);
        CallSiteLinker.constants[304] = decodeCachedString(255L, -24485L);
        CallSiteLinker.constants[305] = decodeCachedString(254L, -10794L);
        CallSiteLinker.constants[306] = decodeCachedString(253L, -4011L);
        CallSiteLinker.constants[307] = decodeCachedString(252L, 8031L);
        CallSiteLinker.constants[308] = decodeCachedString(251L, -2612L);
        CallSiteLinker.constants[309] = decodeCachedString(250L, -26260L);
        CallSiteLinker.constants[310] = decodeCachedString(249L, 14359L);
        CallSiteLinker.constants[311] = decodeCachedString(248L, -31219L);
        CallSiteLinker.constants[312] = decodeCachedString(247L, -1044L);
        CallSiteLinker.constants[313] = decodeCachedString(246L, 24568L);
        CallSiteLinker.constants[314] = decodeCachedString(245L, 2802L);
        CallSiteLinker.constants[315] = decodeCachedString(244L, -1385L);
        CallSiteLinker.constants[316] = decodeCachedString(243L, 3076L);
        CallSiteLinker.constants[317] = decodeCachedString(242L, -19582L);
        CallSiteLinker.constants[318] = decodeCachedString(241L, -6663L);
        CallSiteLinker.constants[319] = decodeCachedString(240L, -15832L);
        CallSiteLinker.constants[320] = decodeCachedString(143L, -8007L);
        CallSiteLinker.constants[321] = decodeCachedString(142L, 927L);
        CallSiteLinker.constants[322] = decodeCachedString(141L, -7001L);
        CallSiteLinker.constants[323] = decodeCachedString(140L, 2813L);
        CallSiteLinker.constants[324] = decodeCachedString(139L, 8849L);
        CallSiteLinker.constants[325] = decodeCachedString(138L, -9199L);
        CallSiteLinker.constants[326] = decodeCachedString(137L, -17402L);
        CallSiteLinker.constants[327] = decodeCachedString(136L, 17908L);
        CallSiteLinker.constants[328] = decodeCachedString(135L, -8006L);
        CallSiteLinker.constants[329] = decodeCachedString(134L, 10192L);
        CallSiteLinker.constants[330] = decodeCachedString(133L, -2747L);
        CallSiteLinker.constants[331] = decodeCachedString(132L, -23321L);
        CallSiteLinker.constants[332] = decodeCachedString(131L, 11171L);
        CallSiteLinker.constants[333] = decodeCachedString(130L, 1585L);
        CallSiteLinker.constants[334] = decodeCachedString(129L, 1936L);
        CallSiteLinker.constants[335] = decodeCachedString(128L, 23813L);
        CallSiteLinker.constants[336] = decodeCachedString(159L, -18915L);
        CallSiteLinker.constants[337] = decodeCachedString(158L, -9850L);
        CallSiteLinker.constants[338] = decodeCachedString(157L, 5263L);
        CallSiteLinker.constants[339] = decodeCachedString(156L, -31140L);
        CallSiteLinker.constants[340] = decodeCachedString(155L, 30077L);
        CallSiteLinker.constants[341] = decodeCachedString(154L, -14296L);
        CallSiteLinker.constants[342] = decodeCachedString(153L, -31243L);
        CallSiteLinker.constants[343] = decodeCachedString(152L, -29154L);
        CallSiteLinker.constants[344] = decodeCachedString(151L, -22378L);
        CallSiteLinker.constants[345] = decodeCachedString(150L, 23669L);
        CallSiteLinker.constants[346] = decodeCachedString(149L, -1519L);
        CallSiteLinker.constants[347] = decodeCachedString(148L, -8065L);
        CallSiteLinker.constants[348] = decodeCachedString(147L, -5361L);
        CallSiteLinker.constants[349] = decodeCachedString(146L, 5943L);
        CallSiteLinker.constants[350] = decodeCachedString(145L, -9940L);
        CallSiteLinker.constants[351] = decodeCachedString(144L, -4506L);
        CallSiteLinker.constants[352] = decodeCachedString(175L, -21248L);
        CallSiteLinker.constants[353] = decodeCachedString(174L, -26903L);
        CallSiteLinker.constants[354] = decodeCachedString(173L, -11233L);
        CallSiteLinker.constants[355] = decodeCachedString(172L, -22288L);
        CallSiteLinker.constants[356] = decodeCachedString(171L, 23856L);
        CallSiteLinker.constants[357] = decodeCachedString(170L, 4956L);
        CallSiteLinker.constants[358] = decodeCachedString(169L, 19022L);
        CallSiteLinker.constants[359] = decodeCachedString(168L, 6177L);
        CallSiteLinker.constants[360] = decodeCachedString(167L, 31975L);
        CallSiteLinker.constants[361] = decodeCachedString(166L, 26211L);
        CallSiteLinker.constants[362] = decodeCachedString(165L, 30983L);
        CallSiteLinker.constants[363] = decodeCachedString(164L, 16407L);
        CallSiteLinker.constants[364] = decodeCachedString(163L, -2638L);
        CallSiteLinker.constants[365] = decodeCachedString(162L, 2907L);
        CallSiteLinker.constants[366] = decodeCachedString(161L, -7591L);
        CallSiteLinker.constants[367] = decodeCachedString(160L, 17373L);
        CallSiteLinker.constants[368] = decodeCachedString(191L, 7418L);
        CallSiteLinker.constants[369] = decodeCachedString(190L, -12908L);
        CallSiteLinker.constants[370] = decodeCachedString(189L, 25697L);
        CallSiteLinker.constants[371] = decodeCachedString(188L, 4005L);
        CallSiteLinker.constants[372] = decodeCachedString(187L, -7899L);
        CallSiteLinker.constants[373] = decodeCachedString(186L, 6261L);
        CallSiteLinker.constants[374] = decodeCachedString(185L, 15031L);
        CallSiteLinker.constants[375] = decodeCachedString(184L, -30843L);
        CallSiteLinker.constants[376] = decodeCachedString(183L, 1288L);
        CallSiteLinker.constants[377] = decodeCachedString(182L, -15669L);
        CallSiteLinker.constants[378] = decodeCachedString(181L, -19856L);
        CallSiteLinker.constants[379] = decodeCachedString(180L, -4829L);
        CallSiteLinker.constants[380] = decodeCachedString(179L, 5181L);
        CallSiteLinker.constants[381] = decodeCachedString(178L, -17855L);
        CallSiteLinker.constants[382] = decodeCachedString(177L, -12924L);
        CallSiteLinker.constants[383] = decodeCachedString(176L, -31333L);
        CallSiteLinker.constants[384] = decodeCachedString(79L, 14278L);
        CallSiteLinker.constants[385] = decodeCachedString(78L, 15403L);
        CallSiteLinker.constants[386] = decodeCachedString(77L, -22087L);
        CallSiteLinker.constants[387] = decodeCachedString(76L, -29051L);
        CallSiteLinker.constants[388] = decodeCachedString(75L, -31210L);
        CallSiteLinker.constants[389] = decodeCachedString(74L, 3511L);
        CallSiteLinker.constants[390] = decodeCachedString(73L, -13950L);
        CallSiteLinker.constants[391] = decodeCachedString(72L, -16020L);
        CallSiteLinker.constants[392] = decodeCachedString(71L, 21045L);
        CallSiteLinker.constants[393] = decodeCachedString(70L, 30585L);
        CallSiteLinker.constants[394] = decodeCachedString(69L, 30578L);
        CallSiteLinker.constants[395] = decodeCachedString(68L, -12899L);
        CallSiteLinker.constants[396] = decodeCachedString(67L, -12058L);
        CallSiteLinker.constants[397] = decodeCachedString(66L, 18144L);
        CallSiteLinker.constants[398] = decodeCachedString(65L, 26548L);
        CallSiteLinker.constants[399] = decodeCachedString(64L, -6023L);
        CallSiteLinker.constants[400] = decodeCachedString(95L, 5043L);
        CallSiteLinker.constants[401] = decodeCachedString(94L, 32539L);
        CallSiteLinker.constants[402] = decodeCachedString(93L, 64L);
        CallSiteLinker.constants[403] = decodeCachedString(92L, 3512L);
        CallSiteLinker.constants[404] = decodeCachedString(91L, -25674L);
        CallSiteLinker.constants[405] = decodeCachedString(90L, -18044L);
        CallSiteLinker.constants[406] = decodeCachedString(89L, 30276L);
        CallSiteLinker.constants[407] = decodeCachedString(88L, -21625L);
        CallSiteLinker.constants[408] = decodeCachedString(87L, 5698L);
        CallSiteLinker.constants[409] = decodeCachedString(86L, -25614L);
        CallSiteLinker.constants[410] = decodeCachedString(85L, -27846L);
        CallSiteLinker.constants[411] = decodeCachedString(84L, -12828L);
        CallSiteLinker.constants[412] = decodeCachedString(83L, -28408L);
        CallSiteLinker.constants[413] = decodeCachedString(82L, -12642L);
        CallSiteLinker.constants[414] = decodeCachedString(81L, 20375L);
        CallSiteLinker.constants[415] = decodeCachedString(80L, -1307L);
        CallSiteLinker.constants[416] = decodeCachedString(111L, -20231L);
        CallSiteLinker.constants[417] = decodeCachedString(110L, 28487L);
        CallSiteLinker.constants[418] = decodeCachedString(109L, -16199L);
        CallSiteLinker.constants[419] = decodeCachedString(108L, 29113L);
        CallSiteLinker.constants[420] = decodeCachedString(107L, 11378L);
        CallSiteLinker.constants[421] = decodeCachedString(106L, -15716L);
        CallSiteLinker.constants[422] = decodeCachedString(105L, 26302L);
        CallSiteLinker.constants[423] = decodeCachedString(104L, -30483L);
        CallSiteLinker.constants[424] = decodeCachedString(103L, -25588L);
        CallSiteLinker.constants[425] = decodeCachedString(102L, -45L);
        CallSiteLinker.constants[426] = decodeCachedString(101L, -15006L);
        CallSiteLinker.constants[427] = decodeCachedString(100L, 1307L);
        CallSiteLinker.constants[428] = decodeCachedString(99L, -7147L);
        CallSiteLinker.constants[429] = decodeCachedString(98L, -29867L);
        CallSiteLinker.constants[430] = decodeCachedString(97L, 7345L);
        CallSiteLinker.constants[431] = decodeCachedString(96L, 9824L);
        CallSiteLinker.constants[432] = decodeCachedString(127L, -20778L);
        CallSiteLinker.constants[433] = decodeCachedString(126L, -15993L);
        CallSiteLinker.constants[434] = decodeCachedString(125L, 14913L);
        CallSiteLinker.constants[435] = decodeCachedString(124L, -9204L);
        CallSiteLinker.constants[436] = decodeCachedString(123L, 23135L);
        CallSiteLinker.constants[437] = decodeCachedString(122L, 27530L);
        CallSiteLinker.constants[438] = decodeCachedString(121L, -25874L);
        CallSiteLinker.constants[439] = decodeCachedString(120L, -5599L);
        CallSiteLinker.constants[440] = decodeCachedString(119L, 20876L);
        CallSiteLinker.constants[441] = decodeCachedString(118L, 21041L);
        CallSiteLinker.constants[442] = decodeCachedString(117L, -4573L);
        CallSiteLinker.constants[443] = decodeCachedString(116L, -31283L);
        CallSiteLinker.constants[444] = decodeCachedString(115L, -9506L);
        CallSiteLinker.constants[445] = decodeCachedString(114L, -17262L);
        CallSiteLinker.constants[446] = decodeCachedString(113L, -8098L);
        CallSiteLinker.constants[447] = decodeCachedString(112L, -27911L);
        CallSiteLinker.constants[448] = decodeCachedString(15L, 6388L);
        CallSiteLinker.constants[449] = decodeCachedString(14L, -2366L);
        CallSiteLinker.constants[450] = decodeCachedString(13L, -8332L);
        CallSiteLinker.constants[451] = decodeCachedString(12L, -16101L);
        CallSiteLinker.constants[452] = decodeCachedString(11L, 429L);
        CallSiteLinker.constants[453] = decodeCachedString(10L, 11903L);
        CallSiteLinker.constants[454] = decodeCachedString(9L, 12398L);
        CallSiteLinker.constants[455] = decodeCachedString(8L, -22427L);
        CallSiteLinker.constants[456] = decodeCachedString(7L, -17531L);
        CallSiteLinker.constants[457] = decodeCachedString(6L, 18264L);
        CallSiteLinker.constants[458] = decodeCachedString(5L, 31210L);
        CallSiteLinker.constants[459] = decodeCachedString(4L, -2668L);
        CallSiteLinker.constants[460] = decodeCachedString(3L, -4581L);
        CallSiteLinker.constants[461] = decodeCachedString(2L, 24023L);
        CallSiteLinker.constants[462] = decodeCachedString(1L, -693L);
        CallSiteLinker.constants[463] = decodeCachedString(0L, -26610L);
        CallSiteLinker.constants[464] = decodeCachedString(31L, -32031L);
        CallSiteLinker.constants[465] = decodeCachedString(30L, 28403L);
        CallSiteLinker.constants[466] = decodeCachedString(29L, -1468L);
        CallSiteLinker.constants[467] = decodeCachedString(28L, 24758L);
        CallSiteLinker.constants[468] = decodeCachedString(27L, 17815L);
        CallSiteLinker.constants[469] = decodeCachedString(26L, 28606L);
        CallSiteLinker.constants[470] = decodeCachedString(25L, -23727L);
        CallSiteLinker.constants[471] = decodeCachedString(24L, -14019L);
        CallSiteLinker.constants[472] = decodeCachedString(23L, -29661L);
        CallSiteLinker.constants[473] = decodeCachedString(22L, 1708L);
        CallSiteLinker.constants[474] = decodeCachedString(21L, 23225L);
        CallSiteLinker.constants[475] = decodeCachedString(20L, 28818L);
        CallSiteLinker.constants[476] = decodeCachedString(19L, -19216L);
        CallSiteLinker.constants[477] = decodeCachedString(18L, 27714L);
        CallSiteLinker.constants[478] = decodeCachedString(17L, 643L);
        CallSiteLinker.constants[479] = decodeCachedString(16L, -29791L);
        CallSiteLinker.constants[480] = decodeCachedString(47L, -4056L);
        CallSiteLinker.constants[481] = decodeCachedString(46L, 10874L);
        CallSiteLinker.constants[482] = decodeCachedString(45L, -13235L);
        CallSiteLinker.constants[483] = decodeCachedString(44L, -17749L);
        CallSiteLinker.constants[484] = decodeCachedString(43L, 29947L);
        CallSiteLinker.constants[485] = decodeCachedString(42L, -14446L);
        CallSiteLinker.constants[486] = decodeCachedString(41L, 16128L);
        CallSiteLinker.constants[487] = decodeCachedString(40L, 6662L);
        CallSiteLinker.constants[488] = decodeCachedString(39L, -18055L);
        CallSiteLinker.constants[489] = decodeCachedString(38L, 10682L);
        CallSiteLinker.constants[490] = decodeCachedString(37L, 28701L);
        CallSiteLinker.constants[491] = decodeCachedString(36L, -12788L);
        CallSiteLinker.constants[492] = decodeCachedString(35L, 30655L);
        CallSiteLinker.constants[493] = decodeCachedString(34L, -24142L);
        CallSiteLinker.constants[494] = decodeCachedString(33L, -11637L);
        CallSiteLinker.constants[495] = decodeCachedString(32L, 134L);
        CallSiteLinker.constants[496] = decodeCachedString(63L, 24577L);
        CallSiteLinker.constants[497] = decodeCachedString(62L, -189L);
        CallSiteLinker.constants[498] = decodeCachedString(61L, 14027L);
        CallSiteLinker.constants[499] = decodeCachedString(60L, -11387L);
        CallSiteLinker.constants[500] = decodeCachedString(59L, 30715L);
        CallSiteLinker.constants[501] = decodeCachedString(58L, -13365L);
        CallSiteLinker.constants[502] = decodeCachedString(57L, -13122L);
        CallSiteLinker.constants[503] = decodeCachedString(56L, 19023L);
        CallSiteLinker.constants[504] = decodeCachedString(55L, 10872L);
        CallSiteLinker.constants[505] = decodeCachedString(54L, -27514L);
        CallSiteLinker.constants[506] = decodeCachedString(53L, -22541L);
        CallSiteLinker.constants[507] = decodeCachedString(52L, 23612L);
        CallSiteLinker.constants[508] = decodeCachedString(51L, -31477L);
        CallSiteLinker.constants[509] = decodeCachedString(50L, 221L);
        CallSiteLinker.constants[510] = decodeCachedString(49L, 20878L);
        CallSiteLinker.constants[511] = decodeCachedString(48L, 1439L);
        // From slot 512 the XOR leaves bit 9 set, so first arguments rise again: 512 ^ 463 = 975.
        CallSiteLinker.constants[512] = decodeCachedString(975L, 24028L);
        CallSiteLinker.constants[513] = decodeCachedString(974L, 19473L);
        CallSiteLinker.constants[514] = decodeCachedString(973L, 18628L);
        CallSiteLinker.constants[515] = decodeCachedString(972L, 22643L);
        CallSiteLinker.constants[516] = decodeCachedString(971L, -5735L);
        CallSiteLinker.constants[517] = decodeCachedString(970L, -21736L);
        CallSiteLinker.constants[518] = decodeCachedString(969L, 26685L);
        CallSiteLinker.constants[519] = decodeCachedString(968L, -7607L);
        CallSiteLinker.constants[520] = decodeCachedString(967L, 3714L);
        CallSiteLinker.constants[521] = decodeCachedString(966L, 32163L);
        CallSiteLinker.constants[522] = decodeCachedString(965L, 9073L);
        CallSiteLinker.constants[523] = decodeCachedString(964L, 2394L);
        CallSiteLinker.constants[524] = decodeCachedString(963L, 3404L);
        CallSiteLinker.constants[525] = decodeCachedString(962L, 31849L);
        CallSiteLinker.constants[526] = decodeCachedString(961L, -2530L);
        CallSiteLinker.constants[527] = decodeCachedString(960L, -12543L);
        CallSiteLinker.constants[528] = decodeCachedString(991L, 24497L);
        CallSiteLinker.constants[529] = decodeCachedString(990L, 10932L);
        CallSiteLinker.constants[530] = decodeCachedString(989L, 1889L);
        CallSiteLinker.constants[531] = decodeCachedString(988L, 1707L);
        CallSiteLinker.constants[532] = decodeCachedString(987L, -889L);
        CallSiteLinker.constants[533] = decodeCachedString(986L, -13223L);
        CallSiteLinker.constants[534] = decodeCachedString(985L, 29611L);
        CallSiteLinker.constants[535] = decodeCachedString(984L, -14068L);
        CallSiteLinker.constants[536] = decodeCachedString(983L, 25087L);
        CallSiteLinker.constants[537] = decodeCachedString(982L, 2911L);
        CallSiteLinker.constants[538] = decodeCachedString(981L, -300L);
        CallSiteLinker.constants[539] = decodeCachedString(980L, 6906L);
        CallSiteLinker.constants[540] = decodeCachedString(979L, 12139L);
        CallSiteLinker.constants[541] = decodeCachedString(978L, 9621L);
        CallSiteLinker.constants[542] = decodeCachedString(977L, -16656L);
        CallSiteLinker.constants[543] = decodeCachedString(976L, 28218L);
        CallSiteLinker.constants[544] = decodeCachedString(1007L, -11332L);
        CallSiteLinker.constants[545] = decodeCachedString(1006L, -5614L);
        CallSiteLinker.constants[546] = decodeCachedString(1005L, -18423L);
        CallSiteLinker.constants[547] = decodeCachedString(1004L, 8864L);
        CallSiteLinker.constants[548] = decodeCachedString(1003L, -23123L);
        CallSiteLinker.constants[549] = decodeCachedString(1002L, 18143L);
        CallSiteLinker.constants[550] = decodeCachedString(1001L, 15701L);
        CallSiteLinker.constants[551] = decodeCachedString(1000L, -20988L);
        CallSiteLinker.constants[552] = decodeCachedString(999L, 18363L);
        CallSiteLinker.constants[553] = decodeCachedString(998L, 21463L);
        CallSiteLinker.constants[554] = decodeCachedString(997L, -19221L);
        CallSiteLinker.constants[555] = decodeCachedString(996L, -13558L);
        CallSiteLinker.constants[556] = decodeCachedString(995L, -25322L);
        CallSiteLinker.constants[557] = decodeCachedString(994L, -30432L);
        CallSiteLinker.constants[558] = decodeCachedString(993L, -26422L);
        CallSiteLinker.constants[559] = decodeCachedString(992L, 30444L);
        CallSiteLinker.constants[560] = decodeCachedString(1023L, -19494L);
        CallSiteLinker.constants[561] = decodeCachedString(1022L, 8015L);
        CallSiteLinker.constants[562] = decodeCachedString(1021L, 28890L);
        CallSiteLinker.constants[563] = decodeCachedString(1020L, -29780L);
        CallSiteLinker.constants[564] = decodeCachedString(1019L, 32437L);
        CallSiteLinker.constants[565] = decodeCachedString(1018L, -12506L);
        CallSiteLinker.constants[566] = decodeCachedString(1017L, 11851L);
        CallSiteLinker.constants[567] = decodeCachedString(1016L, -709L);
        CallSiteLinker.constants[568] = decodeCachedString(1015L, 28950L);
        CallSiteLinker.constants[569] = decodeCachedString(1014L, -21544L);
        CallSiteLinker.constants[570] = decodeCachedString(1013L, -23084L);
        CallSiteLinker.constants[571] = decodeCachedString(1012L, -9328L);
        CallSiteLinker.constants[572] = decodeCachedString(1011L, 28621L);
        CallSiteLinker.constants[573] = decodeCachedString(1010L, 3369L);
        CallSiteLinker.constants[574] = decodeCachedString(1009L, 553L);
        CallSiteLinker.constants[575] = decodeCachedString(1008L, 8205L);
        CallSiteLinker.constants[576] = decodeCachedString(911L, 25317L);
        CallSiteLinker.constants[577] = decodeCachedString(910L, -30135L);
        CallSiteLinker.constants[578] = decodeCachedString(909L, 19706L);
        CallSiteLinker.constants[579] = decodeCachedString(908L, 9657L);
        CallSiteLinker.constants[580] = decodeCachedString(907L, 20666L);
        CallSiteLinker.constants[581] = decodeCachedString(906L, -9814L);
        CallSiteLinker.constants[582] = decodeCachedString(905L, -24213L);
        CallSiteLinker.constants[583] = decodeCachedString(904L, -6177L);
        CallSiteLinker.constants[584] = decodeCachedString(903L, 13816L);
        CallSiteLinker.constants[585] = decodeCachedString(902L, -14314L);
        CallSiteLinker.constants[586] = decodeCachedString(901L, 12417L);
        CallSiteLinker.constants[587] = decodeCachedString(900L, 2575L);
        CallSiteLinker.constants[588] = decodeCachedString(899L, -29496L);
        CallSiteLinker.constants[589] = decodeCachedString(898L, -9564L);
        CallSiteLinker.constants[590] = decodeCachedString(897L, -26473L);
        CallSiteLinker.constants[591] = decodeCachedString(896L, -30298L);
        CallSiteLinker.constants[592] = decodeCachedString(927L, -31482L);
        CallSiteLinker.constants[593] = decodeCachedString(926L, -24000L);
        CallSiteLinker.constants[594] = decodeCachedString(925L, 19096L);
        CallSiteLinker.constants[595] = decodeCachedString(924L, 29428L);
        CallSiteLinker.constants[596] = decodeCachedString(923L, -12935L);
        CallSiteLinker.constants[597] = decodeCachedString(922L, 23945L);
        CallSiteLinker.constants[598] = decodeCachedString(921L, -25633L);
        CallSiteLinker.constants[599] = decodeCachedString(920L, -20632L);
        CallSiteLinker.constants[600] = decodeCachedString(919L, 29770L);
        CallSiteLinker.constants[601] = decodeCachedString(918L, 29581L);
        CallSiteLinker.constants[602] = decodeCachedString(917L, 6298L);
        CallSiteLinker.constants[603] = decodeCachedString(916L, 25742L);
        CallSiteLinker.constants[604] = decodeCachedString(915L, 12404L);
        CallSiteLinker.constants[605] = decodeCachedString(914L, -19776L);
        CallSiteLinker.constants[606] = decodeCachedString(913L, 20288L);
        CallSiteLinker.constants[607] = decodeCachedString(912L, 10480L);
        CallSiteLinker.constants[608] = decodeCachedString(943L, 14662L);
        CallSiteLinker.constants[609] = decodeCachedString(942L, 13073L);
        CallSiteLinker.constants[610] = decodeCachedString(941L, -1791L);
        CallSiteLinker.constants[611] = decodeCachedString(940L, 31872L);
        CallSiteLinker.constants[612] = decodeCachedString(939L, -15005L);
        CallSiteLinker.constants[613] = decodeCachedString(938L, -6558L);
        CallSiteLinker.constants[614] = decodeCachedString(937L, -3135L);
        CallSiteLinker.constants[615] = decodeCachedString(936L, -22354L);
        CallSiteLinker.constants[616] = decodeCachedString(935L, -11062L);
        CallSiteLinker.constants[617] = decodeCachedString(934L, 7200L);
        CallSiteLinker.constants[618] = decodeCachedString(933L, 21506L);
        CallSiteLinker.constants[619] = decodeCachedString(932L, -15994L);
        CallSiteLinker.constants[620] = decodeCachedString(931L, 25406L);
        CallSiteLinker.constants[621] = decodeCachedString(930L, 17875L);
        CallSiteLinker.constants[622] = decodeCachedString(929L, -27880L);
        CallSiteLinker.constants[623] = decodeCachedString(928L, 29683L);
        CallSiteLinker.constants[624] = decodeCachedString(959L, 2490L);
        CallSiteLinker.constants[625] = decodeCachedString(958L, -22105L);
        CallSiteLinker.constants[626] = decodeCachedString(957L, -611L);
        CallSiteLinker.constants[627] = decodeCachedString(956L, -11752L);
        CallSiteLinker.constants[628] = decodeCachedString(955L, 8171L);
        CallSiteLinker.constants[629] = decodeCachedString(954L, 11715L);
        CallSiteLinker.constants[630] = decodeCachedString(953L, 10495L);
        CallSiteLinker.constants[631] = decodeCachedString(952L, -21581L);
        CallSiteLinker.constants[632] = decodeCachedString(951L, 21238L);
        CallSiteLinker.constants[633] = decodeCachedString(950L, 9886L);
        CallSiteLinker.constants[634] = decodeCachedString(949L, -22473L);
        CallSiteLinker.constants[635] = decodeCachedString(948L, -9680L);
        CallSiteLinker.constants[636] = decodeCachedString(947L, -30509L);
        CallSiteLinker.constants[637] = decodeCachedString(946L, 27682L);
        CallSiteLinker.constants[638] = decodeCachedString(945L, -457L);
        CallSiteLinker.constants[639] = decodeCachedString(944L, -19304L);
        CallSiteLinker.constants[640] = decodeCachedString(847L, 24610L);
        CallSiteLinker.constants[641] = decodeCachedString(846L, -3961L);
        CallSiteLinker.constants[642] = decodeCachedString(845L, 14004L);
        CallSiteLinker.constants[643] = decodeCachedString(844L, 20009L);
        CallSiteLinker.constants[644] = decodeCachedString(843L, -31801L);
        CallSiteLinker.constants[645] = decodeCachedString(842L, 15128L);
        CallSiteLinker.constants[646] = decodeCachedString(841L, -28347L);
        CallSiteLinker.constants[647] = decodeCachedString(840L, 12121L);
        CallSiteLinker.constants[648] = decodeCachedString(839L, 2880L);
        CallSiteLinker.constants[649] = decodeCachedString(838L, -13884L);
        CallSiteLinker.constants[650] = decodeCachedString(837L, -31187L);
        CallSiteLinker.constants[651] = decodeCachedString(836L, 1092L);
        CallSiteLinker.constants[652] = decodeCachedString(835L, -26495L);
        CallSiteLinker.constants[653] = decodeCachedString(834L, -12503L);
        CallSiteLinker.constants[654] = decodeCachedString(833L, -2112L);
        CallSiteLinker.constants[655] = decodeCachedString(832L, -8453L);
        CallSiteLinker.constants[656] = decodeCachedString(863L, -14308L);
        CallSiteLinker.constants[657] = decodeCachedString(862L, -15295L);
        CallSiteLinker.constants[658] = decodeCachedString(861L, -23264L);
        CallSiteLinker.constants[659] = decodeCachedString(860L, -23418L);
        CallSiteLinker.constants[660] = decodeCachedString(859L, -1108L);
        CallSiteLinker.constants[661] = decodeCachedString(858L, -24108L);
        CallSiteLinker.constants[662] = decodeCachedString(857L, 8743L);
        CallSiteLinker.constants[663] = decodeCachedString(856L, 31609L);
        CallSiteLinker.constants[664] = decodeCachedString(855L, -32387L);
        CallSiteLinker.constants[665] = decodeCachedString(854L, 32088L);
        CallSiteLinker.constants[666] = decodeCachedString(853L, 2651L);
        CallSiteLinker.constants[667] = decodeCachedString(852L, -4484L);
        CallSiteLinker.constants[668] = decodeCachedString(851L, -12199L);
        CallSiteLinker.constants[669] = decodeCachedString(850L, 30666L);
        CallSiteLinker.constants[670] = decodeCachedString(849L, -2269L);
        CallSiteLinker.constants[671] = decodeCachedString(848L, 20726L);
        CallSiteLinker.constants[672] = decodeCachedString(879L, 7504L);
        CallSiteLinker.constants[673] = decodeCachedString(878L, 23250L);
        CallSiteLinker.constants[674] = decodeCachedString(877L, -13434L);
        CallSiteLinker.constants[675] = decodeCachedString(876L, -10052L);
        CallSiteLinker.constants[676] = decodeCachedString(875L, 30270L);
        CallSiteLinker.constants[677] = decodeCachedString(874L, -9048L);
        CallSiteLinker.constants[678] = decodeCachedString(873L, -27840L);
        CallSiteLinker.constants[679] = decodeCachedString(872L, 19881L);
        CallSiteLinker.constants[680] = decodeCachedString(871L, 22195L);
        CallSiteLinker.constants[681] = decodeCachedString(870L, -31774L);
        CallSiteLinker.constants[682] = decodeCachedString(869L, 32381L);
        CallSiteLinker.constants[683] = decodeCachedString(868L, -4257L);
        CallSiteLinker.constants[684] = decodeCachedString(867L, -8889L);
        CallSiteLinker.constants[685] = decodeCachedString(866L, 14429L);
        CallSiteLinker.constants[686] = decodeCachedString(865L, -8452L);
        CallSiteLinker.constants[687] = decodeCachedString(864L, 4441L);
        CallSiteLinker.constants[688] = decodeCachedString(895L, 23033L);
        CallSiteLinker.constants[689] = decodeCachedString(894L, -393L);
        CallSiteLinker.constants[690] = decodeCachedString(893L, -24723L);
        CallSiteLinker.constants[691] = decodeCachedString(892L, -25826L);
        CallSiteLinker.constants[692] = decodeCachedString(891L, 797L);
        CallSiteLinker.constants[693] = decodeCachedString(890L, -24138L);
        CallSiteLinker.constants[694] = decodeCachedString(889L, -25051L);
        // Slot 695 is the last one filled here; every higher slot of constants starts as null.
        CallSiteLinker.constants[695] = decodeCachedString(888L, 24369L);
    }


    /**
     * Returns the Class for a reference, loading it by name on first use. With s = 0 the state
     * equals a, so the slot is a >>> 46; the base-36 keys parsed by resolveField and resolveMethod
     * therefore carry the slot number in their top bits. The loaded Class replaces the String in
     * constants, so later calls skip Class.forName.
     */
    private static Class resolveClass(long a, long s) {
        int i = decodeCachedString(a, s);
        Class c;
        Object constant = constants[i];
        try {
            if (constant instanceof String) {
                // Class.forName with one argument uses this class's defining loader and
                // initializes the named class before returning it.
                c = Class.forName(decodedStrings[i]);
                constants[i] = c;
                return c;
            }
        } catch (Exception ex) {
            // Any failure, such as ClassNotFoundException, becomes a RuntimeException carrying
            // only the message text; the original exception is not attached as a cause.
            throw new RuntimeException(ex.toString());
        }
        // A slot that already holds a Class is returned as is. A null slot yields null, and a slot
        // holding a Field, Method or Integer throws ClassCastException here.
        c = (Class) constant;
        return c;
    }

    /**
     * Scans only the fields declared by cls, of any access, and returns the first whose name is
     * equal and whose type is the identical Class object. Inherited fields are not seen, and no
     * match gives null.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name)) {
                continue;
            }
            Class fieldType = field.getType();
            // Types compare by identity, so a field declared as List does not match a requested
            // ArrayList, even though the assignment would be allowed.
            if (fieldType != type) {
                continue;
            }
            return field;
        }
        return null;
    }

    /**
     * Looks in cls first, then in each of its interfaces depth-first in the order getInterfaces
     * returns them. Superclasses are not searched here; resolveField walks that chain itself.
     */
    private static Field findFieldDeep(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                // Recursion covers superinterfaces, and the first hit in this order wins even when
                // another interface declares a field with the same name and type.
                field = findFieldDeep(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Turns a reference into a Field and caches it in constants. A slot that is no longer a String
     * is returned cast to Field, so a second call for the same reference does no parsing and no
     * reflection.
     */
    public static Field resolveField(long a, long s) {
        int i = decodeCachedString(a, s);
        // Read after decodeCachedString, which has by then decoded the slot's text if the slot
        // still held a String.
        Object constant = constants[i];
        if (!(constant instanceof String)) {
            return (Field) constant;
        }
        // Encoded as: owner class key (base 36), '\b', field name, '\b', field type key (base 36)
        String encoded = decodedStrings[i];
        int j = 0;
        // 8 is the '\b' separator, and the text must contain two of them or substring throws
        // StringIndexOutOfBoundsException. For example "a\bcount\bz" gives owner key 10, name
        // "count" and type key 35, since "a" and "z" are 10 and 35 in base 36.
        int k = encoded.indexOf(8);
        // Passing 0 as the second argument makes resolveClass use the parsed key itself as its
        // state, so the key's top bits choose the slot.
        Class cls = resolveClass(Long.parseLong(encoded.substring(j, k), 36), 0);
        j = k + 1;
        k = encoded.indexOf(8, j);
        String fieldName = encoded.substring(j, k);
        j = k + 1;
        // The type key runs to the end of the string, so it has no trailing separator.
        Class fieldType = resolveClass(Long.parseLong(encoded.substring(j), 36), 0);
        // Keeps the starting class for the error message, since cls moves up the hierarchy during
        // the search.
        Class older_cls = cls;
        Field field;
        // Search order at each level: fields declared by cls, then fields reachable through its
        // interfaces, then the superclass. This is the order the JVM uses to resolve an inherited
        // field reference, interfaces before the superclass.
        while (true) {
            field = findDeclaredField(cls, fieldName, fieldType);
            if (field != null) {
                // Caching the Field in the slot means every later call returns at the instanceof
                // check above.
                constants[i] = field;
                return field;
            }
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int idx = 0; idx < interfaces.length; idx++) {
                    field = findFieldDeep(interfaces[idx], fieldName, fieldType);
                    if (field != null) {
                        constants[i] = field;
                        return field;
                    }
                }
            }
            // The walk ends only after Object itself has been searched.
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            // getSuperclass returns null for interfaces and primitive types; the walk then
            // continues from whatever class this fixed key resolves to.
            if (cls == null) cls = resolveClass(1591968308119328L, 0);
        }
        // Reached only when no level matched; the message names the starting class, the field type
        // and the field name.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchFieldException in ").append(older_cls.getName()).append(' ')
           .append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(buf.toString());
    }

    /**
     * Returns the first method declared by cls whose name, return type and parameter types all
     * match, comparing Class objects by identity. Inherited methods are not seen, and no match
     * gives null. Because the return type must match too, a covariant override and its bridge
     * method, which differ only in return type, are told apart.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] arrayOfClass) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name)) {
                continue;
            }
            if (method.getReturnType() != returnType) {
                continue;
            }
            Class[] argTypes = method.getParameterTypes();
            if (argTypes.length != paramCount) {
                continue;
            }
            int k;
            // k stops at the first parameter that differs. For a requested (int, String) against a
            // method taking (int, Object), k ends at 1 and the method is skipped.
            for (k = 0; k < paramCount; k++) {
                if (argTypes[k] != arrayOfClass[k]) {
                    break;
                }
            }
            // k equals paramCount only when every parameter matched, which includes the case of no
            // parameters at all.
            if (k != paramCount) {
                continue;
            }
            return method;
        }
        return null;
    }

    /**
     * Same order as findFieldDeep: the methods declared by cls, then each interface and its
     * superinterfaces depth-first. Superclasses are left to resolveMethod.
     */
    private static Method findMethodDeep(Class cls, String name, Class returnType, int paramCount, Class[] arrayOfClass) {
        Method method =
            findDeclaredMethod(cls, name, returnType, paramCount, arrayOfClass);
        if (method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method =
                    findMethodDeep(interfaces[i], name, returnType, paramCount,
                                   arrayOfClass);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Turns a reference into a Method and caches it in constants. A slot that is no longer a
     * String is returned cast to Method without parsing.
     */
    public static Method resolveMethod(long a, long s) {
        int i = decodeCachedString(a, s);
        Object constant = constants[i];
        if (!(constant instanceof String)) {
            return (Method) constant;
        }
        // Encoded as: owner class key, '\b', method name, then '\b'-terminated class keys
        // for each parameter followed by the return type
        String encoded = decodedStrings[i];
        int j = 0;
        // The owner key and the method name are split off exactly as in resolveField.
        int k = encoded.indexOf(8);
        Class cls = resolveClass(Long.parseLong(encoded.substring(j, k), 36), 0);
        j = k + 1;
        k = encoded.indexOf(8, j);
        String methodName = encoded.substring(j, k);
        // j is left on the separator after the name, so the loop below counts only the separators
        // that follow it.
        j = k;
        int paramCount = -1;
        // paramCount ends as the number of '\b' characters after the name, one per class key
        // including the return type. For "o\bm\bA\bB\bR\b" the loop finds the separators after A,
        // B and R, so paramCount is 3 and two of those keys are parameters.
        do {
            ++paramCount;
            ++j;
        } while ((j = encoded.indexOf(8, j)) > -1);
        // The last key is the return type, so one slot fewer is needed. If the name's separator is
        // followed by nothing, paramCount is 0 and the size is -1, which throws
        // NegativeArraySizeException.
        Class[] argTypes = new Class[paramCount - 1];
        Class returnType = null;
        j = k + 1;
        // Each substring ends at the next separator, which is why every key, the return type's
        // included, needs a trailing '\b'.
        for (int idx = 0; idx < paramCount; idx++) {
            k = encoded.indexOf(8, j);
            // Every key is resolved into returnType, and all but the last are also stored as
            // parameters, so after the loop returnType holds the last key's class. In the example,
            // A and B become argTypes[0] and argTypes[1] and R is the return type.
            returnType = resolveClass(Long.parseLong(encoded.substring(j, k), 36), 0);
            if (idx < paramCount - 1) {
                argTypes[idx] = returnType;
            }
            j = k + 1;
        }
        Method method = null;
        Class older_cls = cls;
        // First pass: methods declared by the class and by each superclass up to Object, with no
        // interfaces. A method declared in a class therefore wins over an interface method with
        // the same signature.
        while (true) {
            method = findDeclaredMethod(cls, methodName, returnType, 
                paramCount - 1, argTypes);
            if (method != null) {
                constants[i] = method;
                return method;
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            // A chain that ends without reaching Object, as for an interface, ends the first pass
            // here.
            if (cls == null) {
                resolveClass(1591968308119328L, 0);
                break;
            }
        }
        // Second pass restarts from the original class and searches the interfaces of each level
        // depth-first. Interface methods, default or abstract, are found only when no class in the
        // chain declares the method.
        cls = older_cls;
        while (true) {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int idx = 0; idx < interfaces.length; 
                     idx++) {
                    method =
                        findMethodDeep(interfaces[idx], methodName, returnType,
                                       paramCount - 1, argTypes);
                    if (method != null) {
                        constants[i] = method;
                        return method;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            // As in resolveField, a null superclass continues the walk from the class this fixed
            // key resolves to.
            if (cls == null) cls = resolveClass(1591968308119328L, 0);
        }
        // Reached only when neither pass matched; the message lists the starting class, the return
        // type, the name and the parameter types.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException in ").append(older_cls.getName())
                .append(' ').append(returnType.getName()).append(' ').append(methodName)
                .append('(');
        for (j = 0; j < paramCount - 1; j++) {
            buf.append(argTypes[j].getName());
            // A comma goes between parameters but not after the last one.
            if (j + 1 < paramCount - 1) {
                buf.append(", ");
            }
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
    }

    /**
     * Builds a MethodHandle for the field or method named by a and b, with two extra ignored long
     * parameters so its type lines up with the call site's. The first character of encodedKind
     * picks the operation. lookup performs every access check, so the member must be accessible
     * from the class that holds the call site.
     */
    public static MethodHandle createHandle(MethodHandles.Lookup lookup,
                                            MutableCallSite callSite,
                                            String encodedKind, MethodType methodType,
                                            long a, long b) {
        // Only the first character is used; an empty name throws StringIndexOutOfBoundsException,
        // which is outside the try and so is not rewrapped.
        char kind = encodedKind.charAt(0);
        MethodHandle methodHandle = null;
        Field field = null;
        Method method = null;
        try {
            // These four characters mark field access; any other character is taken as a method
            // reference.
            if (kind == 'Å' || kind == 'k' || kind == 'É' ||
                kind == 'æ') {
                field =
                        resolveField(a, b);
                // The handle is looked up on the declaring class, which can be a superclass or
                // interface of the owner named in the encoded text, since resolveField searches
                // upward.
                Class<?> fieldClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                // Å reads an instance field, k writes one, É reads a static field, and the
                // remaining field kind æ writes a static field. Instance getters take the owner
                // object; setters take the owner and the new value. Both setter lookups reject
                // final fields with IllegalAccessException.
                if (kind == 'Å') {
                    methodHandle =
                        lookup.findGetter(fieldClass, fieldName, fieldType);
                } else
                if (kind == 'k') {
                    methodHandle =
                        lookup.findSetter(fieldClass, fieldName, fieldType);
                } else
                if (kind == 'É') {
                    methodHandle =
                        lookup.findStaticGetter(fieldClass, fieldName, fieldType);
                } else {
                    methodHandle =
                        lookup.findStaticSetter(fieldClass, fieldName, fieldType);
                }
            } else {
                method =
                    resolveMethod(a, b);
                // The declaring class can differ from the encoded owner when the method was found
                // in a superclass or interface.
                Class methodOwner = method.getDeclaringClass();
                String methodName = method.getName();
                // The type is rebuilt from the resolved Method, so lookup searches for exactly
                // that signature.
                MethodType type =
                    MethodType.methodType(method.getReturnType(),
                                          method.getParameterTypes());
                // Z binds a virtual call, dispatched on the receiver's runtime class, and ä a
                // static call. Every other kind uses findSpecial, which calls this exact
                // implementation with no virtual dispatch; it receives methodOwner as the special
                // caller, so it succeeds only when lookup may act for that class.
                if (kind == 'Z') {
                    methodHandle =
                        lookup.findVirtual(methodOwner, methodName, type);
                } else if (kind == 'ä') {
                    methodHandle =
                        lookup.findStatic(methodOwner, methodName, type);
                } else {
                    methodHandle =
                        lookup.findSpecial(methodOwner, methodName, type,
                                           methodOwner);
                }
            }
            // Inserts two long parameters at position parameterCount - 2; they are accepted and
            // ignored. For a call-site type (Object, int, long, long) the position is 2, so a
            // handle taking (Object, int) becomes (Object, int, long, long). The handle must
            // therefore have exactly two fewer parameters than the call site.
            return MethodHandles.dropArguments(methodHandle,
                                               methodType.parameterCount() -
                                               2, long.class,
                                               long.class);
        } catch (Exception ex) {
            // Any failure, such as IllegalAccessException or a RuntimeException from the resolve
            // methods, becomes a RuntimeException whose message names the exception class, the
            // member if one was resolved, and the original text. The original is not attached as a
            // cause.
            StringBuilder builder = new StringBuilder();
            builder.append(ex.getClass().getName()).append(" : ").append(
                field != null ? field.toString() :
                    method != null ? method.toString() :
                    " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on the first call through a call site: it resolves the target, makes it the call site's
     * target, then performs this call. args holds every call-site argument, boxed by the collector
     * built in bootstrap.
     */
    public static Object linkAndInvoke(MethodHandles.Lookup lookup,
                                       MutableCallSite callSite,
                                       String encodedKind, MethodType methodType,
                                       Object[] args) throws Throwable {
        // The last two arguments are always the reference pair, matching the two ignored long
        // parameters createHandle appends at the end.
        int i = args.length - 2;
        // The trailing values arrive boxed as Long; any other type there throws
        // ClassCastException.
        long fileId = (Long) args[i];
        i++;
        long lineId = (Long) args[i];
        MethodHandle methodHandle =
            createHandle(lookup, callSite, encodedKind, methodType, fileId,
                         lineId);
        // explicitCastArguments adapts the handle to the exact call-site type, adding casts,
        // boxing and unboxing as needed, because setTarget accepts only a handle of the call
        // site's own type and throws WrongMethodTypeException otherwise.
        MethodHandle castMethodHandle =
            MethodHandles.explicitCastArguments(methodHandle,
                                                methodType);
        // Later calls at this site go straight to the member's handle and no longer pass through
        // here.
        callSite.setTarget(castMethodHandle);
        // The current call goes through the uncast handle, with args spread back into separate
        // arguments. Because invoke is signature-polymorphic, args is passed as one Object[]
        // argument and not expanded as varargs. The Object result is converted to the call-site
        // return type by the cast applied in bootstrap.
        return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
    }

    /**
     * Bootstrap method for invokedynamic: receives the caller's lookup, the call-site name as
     * encodedKind and the call-site type, and returns a MutableCallSite whose first target calls
     * linkAndInvoke. The JVM reports an exception thrown here as a BootstrapMethodError at the
     * call site.
     */
    public static CallSite bootstrap(MethodHandles.Lookup lookup,
                                     String encodedKind, MethodType methodType) {
        // Created first so the same object can be bound into its own initial target; linkAndInvoke
        // later replaces that target through it.
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // The shared handle to linkAndInvoke, of type (Lookup, MutableCallSite, String,
            // MethodType, Object[])Object. It is looked up once and reused for every call site.
            MethodHandle bootstrapBinder = linkAndInvokeHandle();
            // The trailing Object[] becomes one Object parameter per call-site argument. For a
            // site of type (String, long, long)int, binder takes the four fixed values followed by
            // three Objects.
            MethodHandle binder = bootstrapBinder.asCollector(Object[].class, methodType.parameterCount());
            // The four fixed values are bound in the order linkAndInvokeType declares them,
            // leaving (Object, Object, Object)Object in the example.
            MethodHandle bound = MethodHandles.insertArguments(binder, 0, lookup, callSite, encodedKind, methodType);
            // Casting gives exactly (String, long, long)int in the example: the longs are boxed on
            // the way in and the Object result is unboxed to int on the way out.
            MethodHandle castBound = MethodHandles.explicitCastArguments(bound, methodType);
            callSite.setTarget(castBound);
            return callSite;
        } catch (Exception ex) {
            // The message carries the call-site name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException("com/jetbrains/dotTrace/e" + " : " + encodedKind + " : " + methodType.toString(), ex);
        }
    }


  // Decodes the encrypted string in the slot picked by id, keyed by seed, and caches the result.
  private static String decodeCachedString(int id, int seed) {
    // Calls with int arguments resolve to this overload, which uses the encrypted and decoded
    // tables instead of constants. The XOR and mask keep the index in 0..65535: id 0 maps to 463
    // and id 463 maps to 0.
    int index = (id ^ 0x1CF) & 0xFFFF;
    // A cached entry is returned as is. On the first call encrypted[index] must hold a non-empty
    // string, since chars[0] is read below.
    if (decoded[index] == null) {
      String s = encrypted[index];
      // The decode runs on a copy; the encrypted table keeps its text.
      char[] chars = s.toCharArray();
      int start;
      // The low byte of the first character picks the starting key from this table; that character
      // is still decoded with the rest in the loop below.
      switch (chars[0] & 255) {
        case 0: start = 99; break;
        case 1: start = 71; break;
        case 2: start = 199; break;
        case 3: start = 189; break;
        case 4: start = 5; break;
        case 5: start = 138; break;
        case 6: start = 186; break;
        case 7: start = 91; break;
        case 8: start = 35; break;
        case 9: start = 113; break;
        case 10: start = 152; break;
        case 11: start = 235; break;
        case 12: start = 237; break;
        case 13: start = 47; break;
        case 14: start = 61; break;
        case 15: start = 114; break;
        case 16: start = 50; break;
        case 17: start = 33; break;
        case 18: start = 180; break;
        case 19: start = 153; break;
        case 20: start = 123; break;
        case 21: start = 19; break;
        case 22: start = 193; break;
        case 23: start = 145; break;
        case 24: start = 90; break;
        case 25: start = 53; break;
        case 26: start = 179; break;
        case 27: start = 249; break;
        case 28: start = 86; break;
        case 29: start = 176; break;
        case 30: start = 23; break;
        case 31: start = 58; break;
        case 32: start = 159; break;
        case 33: start = 228; break;
        case 34: start = 233; break;
        case 35: start = 107; break;
        case 36: start = 240; break;
        case 37: start = 236; break;
        case 38: start = 98; break;
        case 39: start = 214; break;
        case 40: start = 231; break;
        case 41: start = 32; break;
        case 42: start = 80; break;
        case 43: start = 116; break;
        case 44: start = 211; break;
        case 45: start = 151; break;
        case 46: start = 163; break;
        case 47: start = 60; break;
        case 48: start = 132; break;
        case 49: start = 206; break;
        case 50: start = 183; break;
        case 51: start = 55; break;
        case 52: start = 164; break;
        case 53: start = 250; break;
        case 54: start = 223; break;
        case 55: start = 220; break;
        case 56: start = 195; break;
        case 57: start = 120; break;
        case 58: start = 49; break;
        case 59: start = 213; break;
        case 60: start = 166; break;
        case 61: start = 7; break;
        case 62: start = 130; break;
        case 63: start = 241; break;
        case 64: start = 205; break;
        case 65: start = 119; break;
        case 66: start = 217; break;
        case 67: start = 224; break;
        case 68: start = 255; break;
        case 69: start = 239; break;
        case 70: start = 62; break;
        case 71: start = 191; break;
        case 72: start = 77; break;
        case 73: start = 209; break;
        case 74: start = 178; break;
        case 75: start = 16; break;
        case 76: start = 88; break;
        case 77: start = 121; break;
        case 78: start = 110; break;
        case 79: start = 158; break;
        case 80: start = 12; break;
        case 81: start = 84; break;
        case 82: start = 201; break;
        case 83: start = 102; break;
        case 84: start = 79; break;
        case 85: start = 229; break;
        case 86: start = 66; break;
        case 87: start = 141; break;
        case 88: start = 18; break;
        case 89: start = 38; break;
        case 90: start = 34; break;
        case 91: start = 225; break;
        case 92: start = 248; break;
        case 93: start = 207; break;
        case 94: start = 74; break;
        case 95: start = 128; break;
        case 96: start = 226; break;
        case 97: start = 215; break;
        case 98: start = 148; break;
        case 99: start = 37; break;
        case 100: start = 81; break;
        case 101: start = 22; break;
        case 102: start = 87; break;
        case 103: start = 149; break;
        case 104: start = 200; break;
        case 105: start = 167; break;
        case 106: start = 171; break;
        case 107: start = 30; break;
        case 108: start = 89; break;
        case 109: start = 184; break;
        case 110: start = 15; break;
        case 111: start = 192; break;
        case 112: start = 42; break;
        case 113: start = 67; break;
        case 114: start = 182; break;
        case 115: start = 234; break;
        case 116: start = 26; break;
        case 117: start = 190; break;
        case 118: start = 100; break;
        case 119: start = 242; break;
        case 120: start = 202; break;
        case 121: start = 20; break;
        case 122: start = 129; break;
        case 123: start = 59; break;
        case 124: start = 244; break;
        case 125: start = 108; break;
        case 126: start = 172; break;
        case 127: start = 54; break;
        case 128: start = 24; break;
        case 129: start = 147; break;
        case 130: start = 197; break;
        case 131: start = 3; break;
        case 132: start = 9; break;
        case 133: start = 203; break;
        case 134: start = 154; break;
        case 135: start = 29; break;
        case 136: start = 83; break;
        case 137: start = 216; break;
        case 138: start = 6; break;
        case 139: start = 4; break;
        case 140: start = 36; break;
        case 141: start = 125; break;
        case 142: start = 104; break;
        case 143: start = 157; break;
        case 144: start = 196; break;
        case 145: start = 101; break;
        case 146: start = 185; break;
        case 147: start = 63; break;
        case 148: start = 76; break;
        case 149: start = 247; break;
        case 150: start = 82; break;
        case 151: start = 48; break;
        case 152: start = 169; break;
        case 153: start = 8; break;
        case 154: start = 252; break;
        case 155: start = 68; break;
        case 156: start = 27; break;
        case 157: start = 43; break;
        case 158: start = 253; break;
        case 159: start = 198; break;
        case 160: start = 136; break;
        case 161: start = 177; break;
        case 162: start = 168; break;
        case 163: start = 221; break;
        case 164: start = 115; break;
        case 165: start = 117; break;
        case 166: start = 52; break;
        case 167: start = 218; break;
        case 168: start = 146; break;
        case 169: start = 245; break;
        case 170: start = 40; break;
        case 171: start = 134; break;
        case 172: start = 210; break;
        case 173: start = 230; break;
        case 174: start = 96; break;
        case 175: start = 222; break;
        case 176: start = 170; break;
        case 177: start = 57; break;
        case 178: start = 92; break;
        case 179: start = 39; break;
        case 180: start = 69; break;
        case 181: start = 14; break;
        case 182: start = 131; break;
        case 183: start = 118; break;
        case 184: start = 21; break;
        case 185: start = 133; break;
        case 186: start = 162; break;
        case 187: start = 122; break;
        case 188: start = 208; break;
        case 189: start = 65; break;
        case 190: start = 142; break;
        case 191: start = 219; break;
        case 192: start = 75; break;
        case 193: start = 70; break;
        case 194: start = 112; break;
        case 195: start = 144; break;
        case 196: start = 227; break;
        case 197: start = 72; break;
        case 198: start = 95; break;
        case 199: start = 2; break;
        case 200: start = 140; break;
        case 201: start = 25; break;
        case 202: start = 93; break;
        case 203: start = 28; break;
        case 204: start = 64; break;
        case 205: start = 111; break;
        case 206: start = 212; break;
        case 207: start = 105; break;
        case 208: start = 73; break;
        case 209: start = 188; break;
        case 210: start = 126; break;
        case 211: start = 1; break;
        case 212: start = 254; break;
        case 213: start = 103; break;
        case 214: start = 137; break;
        case 215: start = 124; break;
        case 216: start = 143; break;
        case 217: start = 160; break;
        case 218: start = 127; break;
        case 219: start = 51; break;
        case 220: start = 246; break;
        case 221: start = 41; break;
        case 222: start = 238; break;
        case 223: start = 44; break;
        case 224: start = 109; break;
        case 225: start = 45; break;
        case 226: start = 139; break;
        case 227: start = 251; break;
        case 228: start = 46; break;
        case 229: start = 173; break;
        case 230: start = 97; break;
        case 231: start = 17; break;
        case 232: start = 155; break;
        case 233: start = 94; break;
        case 234: start = 187; break;
        case 235: start = 106; break;
        case 236: start = 56; break;
        case 237: start = 161; break;
        case 238: start = 150; break;
        case 239: start = 0; break;
        case 240: start = 165; break;
        case 241: start = 135; break;
        case 242: start = 156; break;
        case 243: start = 243; break;
        case 244: start = 78; break;
        case 245: start = 175; break;
        case 246: start = 11; break;
        case 247: start = 204; break;
        case 248: start = 232; break;
        case 249: start = 31; break;
        case 250: start = 194; break;
        case 251: start = 13; break;
        case 252: start = 174; break;
        case 253: start = 10; break;
        case 254: start = 181; break;
        // Only 255 reaches the default, as the 255 mask limits the selector to 0..255.
        default: start = 85;
      }
      // Both chains start from the same table value but from different bytes of seed.
      int key = start;
      // Each byte of the low 16 bits of seed is offset by the start key modulo 256. Example: seed
      // 0x1234 and start 32 give s1 = 0x34 - 32 = 20 and s2 = 0x12 - 32 + 256 = 242.
      int s1 = ((seed) & 0x00FF) - key;
      if (s1 < 0) s1 += 256;
      int s2 = ((seed & 0xFFFF) >>> 8) - key;
      if (s2 < 0) s2 += 256;
      // Even and odd characters each run their own rolling key.
      for (int j = 0; j < chars.length; ++j)
        if (j % 2 == 0) {
          // Only the low byte can change, since s1 stays in 0..255.
          chars[j] ^= s1;
          // The next key mixes the just-decoded character with s1 rotated right by three bits
          // within a byte. For s1 = 20, (20 >>> 3) | (20 << 5) contributes 2 | 128 = 130 once
          // masked. Each key depends on the characters before it, so decoding must run left to
          // right.
          s1 = (chars[j] ^ ((s1 >>> 3) | (s1 << 5))) & 0xFF;
        }
        else {
          // Odd positions follow the same rule with their own key, so the even and odd chains
          // never mix.
          chars[j] ^= s2;
          s2 = (chars[j] ^ ((s2 >>> 3) | (s2 << 5))) & 0xFF;
        }
      // Interning makes equal decoded strings share one instance. The cached result is returned to
      // every later call whose id maps to this index, whatever its seed.
      decoded[index] = new String(chars).intern();
    }
    return decoded[index];
  }

  // Resolves and caches the static bootstrap handle; a failed lookup is cached and rethrown.
  private static MethodHandle linkAndInvokeHandle() {
    // Slot 0 of LinkageCache.cells holds either the handle or the error from the first lookup.
    LinkageCache result = LinkageCache.cells.get(0);
    // Two threads may both find the slot empty and both do the lookup; keep stores only the first
    // result, and both return that one.
    if (result == null)
      try {
        // The target is linkAndInvoke, whose type matches linkAndInvokeType exactly.
        result = LinkageCache.keep(0, MethodHandles.lookup().findStatic(CallSiteLinker.class, "linkAndInvoke", linkAndInvokeType()), null);
      }
      catch (ReflectiveOperationException ex1) {
        // A reflective failure is turned into the matching LinkageError and cached, so every later
        // call throws that same error without trying again.
        result = LinkageCache.keep(0, null, LinkageCache.failure(ex1));
      }
      catch (LinkageError ex2) {
        // A LinkageError, such as a class that cannot be loaded, is cached in the same way.
        result = LinkageCache.keep(0, null, ex2);
      }
    // get throws the cached error or returns the handle.
    return (MethodHandle)result.get();
  }

  /**
   * Builds (Lookup, MutableCallSite, String, MethodType, Object[])Object. It must match
   * linkAndInvoke's declaration exactly, or findStatic fails with NoSuchMethodException. The first
   * four types are also the values bootstrap binds, in this order.
   */
  private static MethodType linkAndInvokeType() {
    Class<?>[] classes = new Class<?>[5];
    classes[0] = MethodHandles.Lookup.class;
    classes[1] = MutableCallSite.class;
    classes[2] = String.class;
    classes[3] = MethodType.class;
    // The last parameter is an array, so asCollector in bootstrap can fold any number of call-site
    // arguments into it.
    classes[4] = Object[].class;
    return MethodType.methodType(Object.class, classes);
  }

  /**
   * Immutable holder for one lazily looked-up value, or for the LinkageError its lookup produced.
   * It is kept in a single-slot atomic array, so the first stored result is the one every caller
   * sees.
   */
  private static final class LinkageCache {
    final Object value;
    final LinkageError error;
    /**
     * Length 1, so 0 is the only valid index.
     */
    static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<LinkageCache>(1);

    LinkageCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Stores a new entry only if the slot is empty and returns whatever the slot holds afterwards,
     * which may be an entry another thread stored first.
     */
    static LinkageCache keep(int i, Object value, LinkageError error) {
      // compareAndSet from null makes the first stored entry permanent; later stores are ignored.
      cells.compareAndSet(i, null, new LinkageCache(value, error));
      return cells.get(i);
    }

    /**
     * Returns the value or throws the stored error; with both null it returns null.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * Invokes a bootstrap-style method with args and checks that it returned a CallSite whose
     * target type equals args[2], the expected call-site type. Errors pass through unchanged. Any
     * other Throwable, including the ClassCastException and WrongMethodTypeException thrown by the
     * checks, is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle method, Object... args) {
      try {
        Object site = method.invokeWithArguments(args);
        if (!(site instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)site).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return site;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Invokes a method that must take at least two parameters with a Lookup first, then passes the
     * result through identity for the Class in args[2]. That casts or unboxes it to that type and
     * throws if it does not fit. As in site, Errors, including the BootstrapMethodError from the
     * check, pass through, and other Throwables become BootstrapMethodError.
     */
    static Object constant(MethodHandle method, Object... args) {
      try {
        if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)args[2]).invoke(method.invokeWithArguments(args));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective exception to the LinkageError that linking would raise. A LinkageError
     * cause is reused as is. Otherwise IllegalAccessException becomes IllegalAccessError,
     * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
     * NoSuchFieldError, and anything else IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError)
        return (LinkageError)ex.getCause();
      LinkageError ex2 = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException)
        ex2 = new IllegalAccessError(ex.getMessage());
      if (ex instanceof NoSuchMethodException)
        ex2 = new NoSuchMethodError(ex.getMessage());
      if (ex instanceof NoSuchFieldException)
        ex2 = new NoSuchFieldError(ex.getMessage());
      // The new error's cause is the wrapped cause when there is one, else the reflective
      // exception itself. initCause succeeds because none of these message-only constructors set a
      // cause.
      ex2.initCause(ex.getCause() == null ? ex : ex.getCause());
      return ex2;
    }

    /**
     * Throws value unchanged, checked or not: the cast to T is erased, so nothing is checked at
     * run time, and T lets callers declare no checked exception. The RuntimeException return type
     * lets a caller write throw pass(e), so the compiler sees that branch end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
      throw (T)value;
    }
  }
}
