package com.jetbrains.dotTrace;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CallSiteLinker {
  private static final Object[] constants;
  private static final String[] encrypted;
  private static final String[] decoded;

  // Decodes the encrypted string in the slot picked by id, keyed by seed, and caches the result.
  private static String decodeCachedString(int id, int seed) {
    // The slot is the id XORed with 0x1CF and masked to 16 bits, so it is 0 to 65535 and must fall
    // inside encrypted and decoded. For example, id 0x1CF gives slot 0 and id 0x1CE gives slot 1.
    int index = (id ^ 0x1CF) & 0xFFFF;
    // The cache is keyed by slot alone, so seed only matters on the first call for a slot, and
    // later calls get that first result. Without locking, two threads may both decode, and the
    // last store wins.
    if (decoded[index] == null) {
      String s = encrypted[index];
      // An empty entry throws ArrayIndexOutOfBoundsException on chars[0]. The first char picks the
      // table start and is also decoded itself at j = 0.
      char[] chars = s.toCharArray();
      int start;
      // Only the low byte of the first char picks the start value. Byte 255 falls to the default.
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
        default: start = 85;
      }
      int key = start;
      // Both keys are a seed byte minus start, wrapped into 0..255. For example, seed 0x1234 and
      // start 64 give s1 = 52 - 64 + 256 = 244 and s2 = 18 - 64 + 256 = 210.
      int s1 = ((seed) & 0x00FF) - key;
      if (s1 < 0) s1 += 256;
      int s2 = ((seed & 0xFFFF) >>> 8) - key;
      if (s2 < 0) s2 += 256;
      // Even and odd characters each run their own rolling key.
      for (int j = 0; j < chars.length; ++j)
        if (j % 2 == 0) {
          chars[j] ^= s1;
          // The next key depends on the char just decoded, so the loop must run left to right and
          // no char can be decoded alone. The shifts rotate the 8-bit key right by 3, and the mask
          // drops the bits pushed above bit 7.
          s1 = (chars[j] ^ ((s1 >>> 3) | (s1 << 5))) & 0xFF;
        }
        else {
          chars[j] ^= s2;
          s2 = (chars[j] ^ ((s2 >>> 3) | (s2 << 5))) & 0xFF;
        }
      // Interning makes equal decoded strings share one instance.
      decoded[index] = new String(chars).intern();
    }
    return decoded[index];
  }

  // Resolves and caches the static bootstrap handle; a failed lookup is cached and rethrown.
  private static MethodHandle linkAndInvokeHandle() {
    // Slot 0 holds either the resolved handle or the failure, whichever thread stores first. A
    // failure is kept and thrown again on every later call rather than retried.
    LinkageCache result = LinkageCache.cells.get(0);
    if (result == null)
      try {
        // The target must be a static method named a whose type matches linkAndInvokeType exactly,
        // or findStatic fails.
        result = LinkageCache.keep(0, MethodHandles.lookup().findStatic(CallSiteLinker.class, "a", linkAndInvokeType()), null);
      }
      catch (ReflectiveOperationException ex1) {
        result = LinkageCache.keep(0, null, LinkageCache.failure(ex1));
      }
      catch (LinkageError ex2) {
        result = LinkageCache.keep(0, null, ex2);
      }
    return (MethodHandle)result.get();
  }

  /**
   * The type is (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object.
   */
  private static MethodType linkAndInvokeType() {
    Class<?>[] classes = new Class<?>[5];
    classes[0] = MethodHandles.Lookup.class;
    classes[1] = MutableCallSite.class;
    classes[2] = String.class;
    classes[3] = MethodType.class;
    classes[4] = Object[].class;
    return MethodType.methodType(Object.class, classes);
  }

  private static final class LinkageCache {
    final Object value;
    final LinkageError error;
    /**
     * Length 1, so index 0 is the only valid slot.
     */
    static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<LinkageCache>(1);

    LinkageCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first stored entry, so the caller gets the winner, which may differ
     * from the value and error passed in.
     */
    static LinkageCache keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new LinkageCache(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * args[2] must be the MethodType the call site expects. The result must be a CallSite whose
     * target has exactly that type.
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

    static Object constant(MethodHandle method, Object... args) {
      try {
        // The method must take at least a Lookup followed by one more argument, and args[2] must
        // be a Class.
        if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        // Invoking through an identity handle on args[2] converts the result to that class,
        // unboxing for a primitive class. A value that does not fit throws and is then wrapped.
        return MethodHandles.identity((Class<?>)args[2]).invoke(method.invokeWithArguments(args));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      // A LinkageError cause is returned as it stands, without wrapping.
      if (ex.getCause() instanceof LinkageError)
        return (LinkageError)ex.getCause();
      // IncompatibleClassChangeError is the fallback. The exception kinds below do not overlap, so
      // at most one replaces it.
      LinkageError ex2 = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException)
        ex2 = new IllegalAccessError(ex.getMessage());
      if (ex instanceof NoSuchMethodException)
        ex2 = new NoSuchMethodError(ex.getMessage());
      if (ex instanceof NoSuchFieldException)
        ex2 = new NoSuchFieldError(ex.getMessage());
      // The cause is the original's cause when it has one, otherwise the reflective exception
      // itself.
      ex2.initCause(ex.getCause() == null ? ex : ex.getCause());
      return ex2;
    }

    /**
     * T is erased, so this throws any Throwable without declaring it. The RuntimeException return
     * type lets callers write throw pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
      throw (T)value;
    }
  }
}
