/*
 * Turns encoded char arrays back into text by XOR with a keystream from an AES-128 style block
 * cipher, keyed per call site. The first decrypt call runs initTables. It builds the GF(2^8) power
 * table, the S-box, four round tables and round constants. It expands a 16-byte key picked from
 * two char arrays returned by dynamically linked call sites. It then publishes everything in the
 * volatile tables array. Each decrypt starts its block from a fixed IV mixed with the hash of a
 * caller frame's class and method name, plus the mode value. Every helper links its call site once
 * and memoises the link or its failure in its own CallSiteLinkage slot. Decoded strings are
 * memoised in cache by their encoded text.
 */
package org.hid4java;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import nhy.hnn.ur;

public class HidManager$HidManager {

  /**
   * decrypt reads this before any table work and writes each new result into it, keyed by the
   * encoded text.
   */
  private static volatile ur cache = new ur(96);

  /**
   * Bootstrap that loads class val and parses descriptor type_ with this class's loader. Kind 184
   * (invokestatic) uses findStatic; 182 and 185 (invokevirtual, invokeinterface) use findVirtual.
   * The handle is adapted to the call site's methodType_ and fixed in a ConstantCallSite. An
   * unknown kind or any lookup failure ends as a BootstrapMethodError without a cause, and
   * callName is not read.
   */
  private static Object createCallSite(Lookup lookup_, String callName, MethodType methodType_, int kind_, String val, String name, String type_) {
    MethodHandle mh;
    try {
      Class<?> class_ = Class.forName(val);
      MethodType methodType = MethodType.fromMethodDescriptorString(type_, HidManager$HidManager.class.getClassLoader());
      switch (kind_) {
      case 184:
        mh = lookup_.findStatic(class_, name, methodType);
        break;
      case 182:
      case 185:
        mh = lookup_.findVirtual(class_, name, methodType);
        break;
      default:
        throw new BootstrapMethodError();
      }
      mh = mh.asType(methodType_);
    } catch (Exception e) {
      throw new BootstrapMethodError();
    }
    return new ConstantCallSite(mh);
  }

  /**
   * Slot 0 holds the S-box, 1 to 4 the round tables, 5 the expanded key, 6 the IV and 7 a stack
   * index. decrypt unboxes slot 7 as an Integer, so it must be set before the array is published.
   * The array is assigned only after it is fully built, and volatile makes that write visible to
   * other threads.
   */
  private static volatile Object[] tables;

  /**
   * Both branches compute the same rotation, because Java shifts use only the low five bits of the
   * distance. For example, rotateRight(0x12345678, 8) gives 0x78123456.
   */
  private static final int rotateRight(int value, int distance) {
    return (0 < distance) ? ((value >>> distance) | (value << -distance)) : ((value << -distance) | (value >>> distance));
  }

  /**
   * Builds a little-endian int from four bytes of block, each index taken from one byte of offset;
   * offset 0x03020100 reads block[0] to block[3]. The top byte needs no mask, because its sign
   * bits are shifted out. The fallback is computed before the try, so a block shorter than 11
   * bytes throws there.
   */
  private static final int readWord(byte[] block, int offset) {
    final int fallback = block[10] << 16;
    try {
      return ((block[offset & 0xFF] & 0xFF) | ((block[(offset >> 8) & 0xFF] & 0xFF) << 8) | ((block[(offset >> 16) & 0xFF] & 0xFF) << 16) | ((block[(offset >> 24) & 0xFF]) << 24));
    } catch (Throwable t) {
      try {
        return block[offset & 0x7f] >> 8;
      } catch (Throwable t2) {
        return fallback;
      }
    }
  }

  private static final void initTables() {
    final int[] exp = new int[256],
                t0 = new int[256], t1 = new int[256], t2 = new int[256], t3 = new int[256],
                rcon = new int[30];
    final byte[] sbox = new byte[256];
    // exp[i] becomes 3^i in GF(2^8) reduced by 0x11b: 1, 3, 5, 15 and so on. XOR with 0x11b clears
    // bit 8 whenever the doubling overflows, and exp[255] returns to 1.
    int x = 1;
    for (int i = 0; i < 256; ++i) {

      exp[i] = x;
      x = x ^ (x << 1) ^ ((x >>> 7) * 0x11b);

    }
    // Zero has no inverse and is never reached by the loop below, so its S-box entry (0x63) is set
    // directly. encSBox aliases sbox, so the loop fills the array the round tables and key
    // schedule read.
    sbox[0] = 99;
    final byte[] encSBox = sbox;

    try {
      for (x = 0; encSBox.length - 1 != x; ++x) {
          final int e = exp[255 - x];
          // Doubling the byte makes the right shifts by 4 to 7 act as 8-bit left rotations, giving
          // the affine map applied to the inverse exp[255 - x]. For x = 0, e = 1 and y = 0x101, so
          // the XOR gives 0x11f, whose low byte 0x1f ^ 0x63 stores 0x7c at index 1.
          final int y = e | (e << 8);
          encSBox[exp[x]] = (byte)((y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7)) ^ 99);
      }

      for (int i = 0; i < 256; ++i) {
        // Packs the MixColumns column (2s, s, s, 3s) from low byte to high. For i = 0, s = 0x63
        // gives t0[0] = 0xa56363c6.
        final int sxi = sbox[i] & 0xff;
        final int sxi1 = (sxi << 1) ^ ((sxi >>> 7) * 0x11b);
        final int v = ((sxi ^ sxi1) << 24) ^ (sxi << 16) ^ (sxi << 8) ^ sxi1;
        t0[i] = v;
        // t1, t2 and t3 are t0 rotated left by 8, 16 and 24 bits, so each byte position of a round
        // costs one lookup.
        t1[i] = (v << 8 & -256) | (v >>> (-8));
        t2[i] = (v << 16 & -65536) | (v >>> (-16));
        t3[i] = (v << 24) | (v >>> -24);
      }

      int r = 1;
      // Powers of two in GF(2^8): 1, 2, 4 … 0x80, 0x1b, 0x36. The key schedule reads rcon[0] to
      // rcon[9].
      for (int i = 0; i < 30; i++) {
        rcon[i] = r;
        r = (r << 1) ^ ((r >>> 7) * 0x11b);
      }
    }
    catch (Exception e) {
    }

    char[] salt1;
    byte[] saltBytes1;

    char[] salt2;
    byte[] saltBytes2;

    salt1 = (char[]) HidManager$HidManager.resolveFirst("");
    // Each char becomes two bytes, low byte first: 0x0141 gives 0x41 then 0x01.
    saltBytes1 = new byte[salt1.length * 2];
    for (int i=0; i<salt1.length; i++) {
      saltBytes1[i * 2] = (byte)(salt1[i] & 0xff);
      saltBytes1[i * 2 + 1] =
              (byte)((salt1[i] & 0xff00) >> 8);
    }

    salt2 = (char[]) HidManager$HidManager.resolveSecond("");
    saltBytes2 = new byte[salt2.length * 2];
    for (int i=0; i<salt2.length; i++) {
      saltBytes2[i * 2] = (byte)(salt2[i] & 0xff);
      saltBytes2[i * 2 + 1] =
              (byte)((salt2[i] & 0xff00) >> 8);
    }

    // The key bytes are picked out of the first salt by positions taken from the second
    final int keySize = 16;
    final byte[] keyBytes = new byte[keySize];
    try {
      // Indexes are masked to 0–255 and position 255 of saltBytes2 is read, so both salts need at
      // least 128 chars for every pick to succeed. If a read here throws, the remaining first-half
      // key bytes stay 0. The finally block still runs, and an exception there propagates.
      keyBytes[0] = saltBytes1[saltBytes2[19] & 0xff];
      keyBytes[1] = saltBytes1[saltBytes2[176] & 0xff];
      keyBytes[2] = saltBytes1[saltBytes2[195] & 0xff];
      keyBytes[3] = saltBytes1[saltBytes2[183] & 0xff];
      keyBytes[4] = saltBytes1[saltBytes2[200] & 0xff];
      keyBytes[5] = saltBytes1[saltBytes2[255] & 0xff];
      keyBytes[6] = saltBytes1[saltBytes2[51] & 0xff];
      keyBytes[7] = saltBytes1[saltBytes2[190] & 0xff];
    } catch (Exception ex) {}
    finally {
      keyBytes[8] = saltBytes1[saltBytes2[35] & 0xff];
      keyBytes[9] = saltBytes1[saltBytes2[54] & 0xff];
      keyBytes[10] = saltBytes1[saltBytes2[43] & 0xff];
      keyBytes[11] = saltBytes1[saltBytes2[94] & 0xff];
      keyBytes[12] = saltBytes1[saltBytes2[150] & 0xff];
      keyBytes[13] = saltBytes1[saltBytes2[248] & 0xff];
      keyBytes[14] = saltBytes1[saltBytes2[81] & 0xff];
      keyBytes[15] = saltBytes1[saltBytes2[30] & 0xff];
    }

    // Four key words give nr = 10 rounds and 44 expanded words.
    final int nk = 4;

    final int nr = nk + 6;
    final int[] w = new int[4 * (nr + 1)];

    try {
      int i = 0, j = 0;
      try {
          while (j < keySize) {
            // For i from 0 to 3 this index evaluates to i, so the 16 key bytes fill w[0..3]
            // little-endian.
            w[(i >> 2) * 4 + i & 3] =
                    (keyBytes[j++] & 0xff)
                    | ((keyBytes[j++] & 0xff) << 8)
                    | ((keyBytes[j++] & 0xff) << 16)
                    | ((keyBytes[j++]) << 24);
            i++;
          }
      } catch (Exception ex) {
      }

      for (x = nk; x < (nr + 1) << 2; x++) {

        // The index arithmetic here and at the store reduces to plain x - 1, x and x - nk.
        int var = w[((x - 1) >> 2) * 4 + ((x - 1) & 3)];

        // Each fourth word goes through the two linked helpers and is XORed with a round constant:
        // x = 4 uses rcon[0] = 1, and x = 40 uses rcon[9].
        if (x % nk == 0) {
            var = rotateWord(var, 8);
            var = substituteWord(sbox, var);
            var ^= rcon[x / nk - 1];
          } else if (nk > 6 && x % nk == 4) {
            var = substituteWordOnly(sbox, var);
        }

        w[(x >> 2) * 4 + (x & 3)] = w[((x - nk) >> 2) * 4 + ((x - nk) & 3)] ^ var;
      }
    } catch (Exception ex) {
    }

    // XORed word by word with the caller hash in decrypt to form the first block.
    final int[] IV = {1456286416, -1176499048, -1710353119, 1265203254};
    // Slot 7 receives the stack depth of the caller
    final Object[] blockTables = {
      encSBox,
      t0, t1, t2, t3,
      w,
      IV,
      null,
    };
    // Runs while slot 7 is still null and before the array becomes visible through tables.
    verifyTables(blockTables);

    tables = blockTables;
  }

  /**
   * Walks the current stack from frame 1 and joins each frame's class and method name. The first
   * index whose joined hash equals the constant goes into ctx[7]. A frame whose name cannot be
   * built records 4 and the walk goes on, while a failure of the whole walk records 3. If no frame
   * matches, ctx[7] keeps its value.
   */
  private static final void findCallerIndex(Object[] ctx) {
    try {
      StackTraceElement[] stackTrEs = Thread.currentThread().getStackTrace();
      for (int i = 1; i < stackTrEs.length; ++i) {
        StringBuilder sB = new StringBuilder();
        try {
          sB = sB.append(stackTrEs[i].getClassName()).append(stackTrEs[i].getMethodName());
        } catch (Exception e) {
          ctx[7] = 4;
        } finally {
          if (sB.toString().hashCode() == 997526304) {
            ctx[7] = i;
            break;
          }
        }
      }
    } catch (Exception e) {
      ctx[7] = 3;
    }
  }

  /**
   * Decodes an obfuscated string with a key derived from the calling class and method,
   * caching the result.
   */
  static final String decrypt(final Object val, final int mode, final boolean ignoredVal, final short off) {
    // String(char[]) copies the chars, so the key keeps the encoded text even though out, the same
    // array as val, is overwritten below.
    final String negKey = new String((char[])(val));
    // The key ignores the caller and mode, so a hit returns whatever was first decoded for this
    // text.
    if (cache.get(negKey) != null) {
      return (String)(cache.get(negKey));
    }

    final int ctx = mode;

    if (tables == null) {
      HidManager$HidManager.initTables();
    }
    
    StackTraceElement[] stackTrEs = Thread.currentThread().getStackTrace();
    // The caller frame chosen by slot 7 ties the key to one class and method, and decoding from
    // another frame gives different chars.
    String call = stackTrEs[((Integer) (tables[7])).intValue()].getClassName() + stackTrEs[((Integer) (tables[7])).intValue()].getMethodName();
    int var = call.hashCode();
    int k1 = (var ^ ((int[])(tables[6]))[0]),
    k2 = (var ^ ((int[])(tables[6]))[1]),
    k3 = (var ^ ((int[])(tables[6]))[2] ^ ctx),
    k4 = (var ^ ((int[])(tables[6]))[3]);

    final int[] w = ((int[]) tables[5]);
    final int[] t0 = ((int[]) tables[1]),
            t1 = ((int[]) tables[2]),
            t2 = ((int[]) tables[3]),
            t3 = ((int[]) tables[4]);
    final byte[] encSBox = ((byte[]) tables[0]);

    // Decoding is done in place, so the caller's array holds the plain text afterwards.
    char[] out = (char[]) val;

    try {
        int l = out.length;

        int NBr = 4;
        // 44 words / 4 - 1 gives 10 rounds.
        int nr = w.length / NBr - 1;
        for (int byt = 0; byt < l; byt++) {
        if (byt % 8 == 0) {
            // Every 8 chars the key block is encrypted once more to give the next keystream
            int T1, T2, T3, T4;
            byte b1 = 0, b2 = 1, b3 = 2;
            // Initial round-key XOR with w[0..3]. Each keystream block is the encryption of the
            // previous one, so chars must be processed in order from 0.
            k1 ^= w[0];
            k2 ^= w[1];
            k3 ^= w[2];
            k4 ^= w[3];

            // Rounds 1 to nr - 2 use the tables; round nr - 1 and the S-box-only final round
            // follow. T1 to T3 hold new words because each new word reads all four old ones. k4
            // can be written at once, since it is computed last.
            for (int r = 1; r < nr - 1; r++) {
                // Byte j of new word i comes from old word (i + j) mod 4, which folds ShiftRows
                // into the lookups. The >>> 24 index needs no mask.
                T1 = t0[(k1) & 255] ^
                        t1[(k2 >> 8) & 255] ^
                        t2[(k3 >> 16) & 255] ^
                        t3[(k4 >>> 24)] ^
                        w[r * 4 + b1];
                T2 = t0[(k2) & 255] ^
                        t1[(k3 >> 8) & 255] ^
                        t2[(k4 >> 16) & 255] ^
                        t3[(k1 >>> 24)] ^
                        w[r * 4 + b2];
                T3 = t0[(k3) & 255] ^
                        t1[(k4 >> 8) & 255] ^
                        t2[(k1 >> 16) & 255] ^
                        t3[(k2 >>> 24)] ^
                        w[r * 4 + b3];
                k4 = t0[(k4) & 255] ^
                        t1[(k1 >> 8) & 255] ^
                        t2[(k2 >> 16) & 255] ^
                        t3[(k3 >>> 24)] ^
                        w[r * 4 + 3];
                k1 = T1;
                k2 = T2;
                k3 = T3;
            }

            T1 = t0[(k1) & 255] ^
                    t1[(k2 >> 8) & 255] ^
                    t2[(k3 >> 16) & 255] ^
                    t3[(k4 >>> 24)] ^
                    w[(nr - 1) * 4 + b1];
            T2 = t0[(k2) & 255] ^
                    t1[(k3 >> 8) & 255] ^
                    t2[(k4 >> 16) & 255] ^
                    t3[(k1 >>> 24)] ^
                    w[(nr - 1) * 4 + b2];
            T3 = t0[(k3) & 255] ^
                    t1[(k4 >> 8) & 255] ^
                    t2[(k1 >> 16) & 255] ^
                    t3[(k2 >>> 24)] ^
                    w[(nr - 1) * 4 + b3];
            T4 = t0[(k4) & 255] ^ t1[(k1 >> 8) & 255] ^
                    t2[(k2 >> 16) & 255] ^
                    t3[(k3 >>> 24)] ^
                    w[(nr - 1) * 4 + 3];
            // The final round applies only the S-box and the last key words w[40..43], with no
            // column mixing. The unmasked top byte loses its sign bits to the shift.
            k1 = ((encSBox[T1 & 255] & 255)
                    ^ ((encSBox[(T2 >> 8) & 255] & 255) << 8)
                    ^ ((encSBox[(T3 >> 16) & 255] & 255) << 16)
                    ^ ((encSBox[(T4 >>> 24)]) << 24)
                    ^ w[NBr * nr + b1]);
            k2 = ((encSBox[T2 & 255] & 255)
                    ^ (encSBox[(T3 >> 8) & 255] & 255) << 8
                    ^ ((encSBox[(T4 >> 16) & 255] & 255) << 16)
                    ^ ((encSBox[(T1 >>> 24)]) << 24)
                    ^ w[NBr * nr + b2]);
            k3 = ((encSBox[T3 & 255] & 255)
                    ^ (encSBox[(T4 >> 8) & 255] & 255) << 8
                    ^ (encSBox[(T1 >> 16) & 255] & 255) << 16
                    ^ ((encSBox[(T2 >>> 24)]) << 24)
                    ^ w[NBr * nr + b3]);
            k4 = ((encSBox[T4 & 255] & 255)
                    ^ (encSBox[(T1 >> 8) & 255] & 255) << 8
                    ^ (encSBox[(T2 >> 16) & 255] & 255) << 16
                    ^ (encSBox[T3 >>> 24] << 24)
                    ^ w[NBr * nr + 3]);
        }
        // Each word gives two chars, high 16 bits first. For example, byt = 9 takes the low half
        // of k1 from the block made at byt = 8. The char cast keeps only the low 16 bits of each
        // XOR.
        switch (byt % 8) {
            case 0:
                out[byt] = (char) ((k1 >> 16) ^ out[byt]);
                break;
            case 1:
                out[byt] = (char) (k1 ^ out[byt]);
                break;
            case 2:
                out[byt] = (char) ((k2 >> 16) ^ out[byt]);
                break;
            case 3:
                out[byt] = (char) (k2 ^ out[byt]);
                break;
            case 4:
                out[byt] = (char) ((k3 >> 16) ^ out[byt]);
                break;
            case 5:
                out[byt] = (char) (k3 ^ out[byt]);
                break;
            case 6:
                out[byt] = (char) ((k4 >> 16) ^ out[byt]);
                break;
            case 7:
                out[byt] = (char) (k4 ^ out[byt]);
                break;
        }
      }
    } catch (Exception ign) {
    }
    // Cached under the encoded text captured before decoding.
    final String decrypted = new String(out);

    cache.put(negKey, decrypted);

    return decrypted;
  }

  /**
   * Links slot 0 once as a virtual call of type (Object)Object. invokeExact needs that exact
   * signature, hence the casts. A linkage error is stored and rethrown by get on every later call,
   * and pass rethrows target failures unwrapped.
   */
  private static Object resolveFirst(Object obj) { 
    Object v;
    CallSiteLinkage newLink = CallSiteLinkage.cells.get(0);
    if (newLink == null) {
      try {
        newLink = CallSiteLinkage.keep(0, CallSiteLinkage.link(HidManager$HidManager.bootstrapHandle(), MethodHandles.lookup(), "", HidManager$HidManager.objectToObjectType(), 182, "", "", ""), null);
      }
      catch (LinkageError linkageError) {
        newLink = CallSiteLinkage.keep(0, null, linkageError);
      }
    }
    try {
      v = (Object)((CallSite)newLink.get()).getTarget().invokeExact(obj);
    }
    catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
    return (Object)v;
  }

  private static MethodHandle bootstrapHandle() { 
    CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
    if (linkage == null) {
      try {
        // The looked-up type matches createCallSite's parameter list; the handle or the mapped
        // failure is kept in slot 1.
        MethodHandle method = MethodHandles.lookup().findStatic(HidManager$HidManager.class, "", HidManager$HidManager.bootstrapType());
        linkage = CallSiteLinkage.keep(1, method, null);
      }
      catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
      }
      catch (LinkageError linkageError) {
        linkage = CallSiteLinkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() { 
    Class[] clsArray = new Class[]{Lookup.class, String.class, MethodType.class, Integer.TYPE, String.class, String.class, String.class};
    return MethodType.methodType(Object.class, clsArray);
  }

  private static MethodType objectToObjectType() { 
    Class[] clsArray = new Class[]{Object.class};
    return MethodType.methodType(Object.class, clsArray);
  }

  /**
   * Same pattern as resolveFirst, using slot 2.
   */
  private static Object resolveSecond(Object obj) { 
    Object v;
    CallSiteLinkage newLink = CallSiteLinkage.cells.get(2);
    if (newLink == null) {
      try {
        newLink = CallSiteLinkage.keep(2, CallSiteLinkage.link(HidManager$HidManager.bootstrapHandle(), MethodHandles.lookup(), "", HidManager$HidManager.objectToObjectType(), 182, "", "", ""), null);
      }
      catch (LinkageError linkageError) {
        newLink = CallSiteLinkage.keep(2, null, linkageError);
      }
    }
    try {
      v = (Object)((CallSite)newLink.get()).getTarget().invokeExact(obj);
    }
    catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
    return (Object)v;
  }

  /**
   * Slot 3, linked as a static call of type (byte[], int)int.
   */
  private static int substituteWord(byte[] bArray, int n) { 
    int n2;
    CallSiteLinkage newLink = CallSiteLinkage.cells.get(3);
    if (newLink == null) {
      try {
        newLink = CallSiteLinkage.keep(3, CallSiteLinkage.link(HidManager$HidManager.bootstrapHandle(), MethodHandles.lookup(), "", HidManager$HidManager.bytesIntToIntType(), 184, "", "", ""), null);
      }
      catch (LinkageError linkageError) {
        newLink = CallSiteLinkage.keep(3, null, linkageError);
      }
    }
    try {
      n2 = (int)((CallSite)newLink.get()).getTarget().invokeExact(bArray, n);
    }
    catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
    return n2;
  }

  private static MethodType bytesIntToIntType() { 
    Class[] clsArray = new Class[]{byte[].class, Integer.TYPE};
    return MethodType.methodType(Integer.TYPE, clsArray);
  }

  /**
   * Slot 4, linked as a static call of type (int, int)int.
   */
  private static int rotateWord(int n, int n2) { 
    int n3;
    CallSiteLinkage newLink = CallSiteLinkage.cells.get(4);
    if (newLink == null) {
      try {
        newLink = CallSiteLinkage.keep(4, CallSiteLinkage.link(HidManager$HidManager.bootstrapHandle(), MethodHandles.lookup(), "", HidManager$HidManager.intIntToIntType(), 184, "", "", ""), null);
      }
      catch (LinkageError linkageError) {
        newLink = CallSiteLinkage.keep(4, null, linkageError);
      }
    }
    try {
      n3 = (int)((CallSite)newLink.get()).getTarget().invokeExact(n, n2);
    }
    catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
    return n3;
  }

  private static MethodType intIntToIntType() { 
    Class[] clsArray = new Class[]{Integer.TYPE, Integer.TYPE};
    return MethodType.methodType(Integer.TYPE, clsArray);
  }

  /**
   * Slot 5, with the same static type as substituteWord but its own link.
   */
  private static int substituteWordOnly(byte[] bArray, int n) { 
    int n2;
    CallSiteLinkage newLink = CallSiteLinkage.cells.get(5);
    if (newLink == null) {
      try {
        newLink = CallSiteLinkage.keep(5, CallSiteLinkage.link(HidManager$HidManager.bootstrapHandle(), MethodHandles.lookup(), "", HidManager$HidManager.bytesIntToIntType(), 184, "", "", ""), null);
      }
      catch (LinkageError linkageError) {
        newLink = CallSiteLinkage.keep(5, null, linkageError);
      }
    }
    try {
      n2 = (int)((CallSite)newLink.get()).getTarget().invokeExact(bArray, n);
    }
    catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
    return n2;
  }

  /**
   * Slot 6, a static call of type (Object[])void; its result is only any exception it throws.
   */
  private static void verifyTables(Object[] arrobject) { 
    CallSiteLinkage newLink = CallSiteLinkage.cells.get(6);
    if (newLink == null) {
      try {
        newLink = CallSiteLinkage.keep(6, CallSiteLinkage.link(HidManager$HidManager.bootstrapHandle(), MethodHandles.lookup(), "", HidManager$HidManager.arrayToVoidType(), 184, "", "", ""), null);
      }
      catch (LinkageError linkageError) {
        newLink = CallSiteLinkage.keep(6, null, linkageError);
      }
    }
    try {
      ((CallSite)newLink.get()).getTarget().invokeExact(arrobject);
    }
    catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static MethodType arrayToVoidType() { 
    Class[] clsArray = new Class[]{Object[].class};
    return MethodType.methodType(Void.TYPE, clsArray);
  }

  /**
   * One memo per call site, and the seven cells match the seven slot numbers 0–6 used above.
   */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object object, LinkageError linkageError) {
      this.value = object;
      this.error = linkageError;
    }

    /**
     * compareAndSet lets only the first stored result win when threads race, and the caller always
     * gets the stored winner, not its own copy.
     */
    static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
      cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
      return (CallSiteLinkage)cells.get(n);
    }

    /**
     * A stored error makes the failure permanent for that slot.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Element 2 of the arguments is the requested MethodType. The bootstrap result must be a
     * CallSite whose target has exactly that type; Errors pass through and anything else becomes a
     * BootstrapMethodError.
     */
    static Object link(MethodHandle methodHandle, Object ... arrobject) {
      Object object;
      try {
        object = methodHandle.invokeWithArguments(arrobject);
        if (!(object instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)object).getTarget().type().equals(arrobject[2])) {
          throw new WrongMethodTypeException();
        }
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
      return object;
    }

    static Object constant(MethodHandle methodHandle, Object ... arrobject) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first. Its result goes
        // through identity of the class in element 2, and invoke casts it to that type.
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)arrobject[2]).invoke(methodHandle.invokeWithArguments(arrobject));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Uses the cause if it is already a LinkageError. Otherwise it maps IllegalAccess,
     * NoSuchMethod and NoSuchField to their Error forms and anything else to
     * IncompatibleClassChangeError. The original cause, or the exception itself, becomes the
     * cause.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError)reflectiveOperationException.getCause();
      }
      LinkageError t = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        t = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        t = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        t = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      ((Throwable)t).initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
      return t;
    }

    /**
     * The cast to T is erased, so the throwable, checked or not, is rethrown unchanged. The return
     * type only lets callers write throw pass(t); the method never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
