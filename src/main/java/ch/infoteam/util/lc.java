/*
 * Decodes an encoded char array into a String by XORing it with a keystream from a 10-round
 * AES-style block transform, keyed by a 16-byte key and seeded from the hash of one stack frame's
 * class and method name. On the first call of e, initTables builds the substitution and lookup
 * tables and the expanded key, passes the array to markCaller, and then publishes it through the
 * volatile state field that later calls read. Decoded text is cached per encoded text, so repeated
 * requests skip both the stack walk and the cipher. Calls made while building the tables go
 * through Linkage, which links each call site once via the bootstrap W and keeps either the site
 * or its LinkageError in a shared cell.
 */
package ch.infoteam.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import nhy.hnn.ur;

public class lc
{
  
  /**
   * Read with get and filled with put in e, keyed by the encoded text as it was before decoding.
   */
  private static volatile ur cache = new ur(96);
  
  /**
   * Null until initTables runs. Afterwards it holds the substitution table (0), four lookup tables
   * (1–4), the 44-word expanded key (5), the seed masks (6) and the frame index (7). Because the
   * field is volatile and is assigned only after markCaller returns, a thread that reads it as
   * non-null sees the filled array.
   */
  private static volatile Object[] state;
  
  // Bootstrap method for the dynamic call sites; 182/185 link a virtual method, 184 a static one
  private static Object W(MethodHandles.Lookup lookup, String name, MethodType type, int opcode, String owner, String methodName, String descriptor)
  {
    MethodHandle handle;
    try
    {
      Class<?> ownerClass = Class.forName(owner);
      MethodType targetType = MethodType.fromMethodDescriptorString(descriptor, lc.class.getClassLoader());
      MethodHandle target;
      switch (opcode)
      {
      case 182: 
      case 185: 
        target = lookup.findVirtual(ownerClass, methodName, targetType);
        break;
      case 184: 
        target = lookup.findStatic(ownerClass, methodName, targetType);
        break;
      default: 
        throw new BootstrapMethodError();
      }
      // asType adapts the handle it found to the call-site type, for example to (Object)Object for
      // the toCharArray sites; a type that cannot be adapted throws and ends up in the catch.
      handle = target.asType(type);
    }
    catch (Exception e)
    {
      // Every failure, including an unknown owner class or method, is reported as a
      // BootstrapMethodError without the original cause.
      throw new BootstrapMethodError();
    }
    // The target never changes after linking, so each Linkage cell resolves only once.
    return new ConstantCallSite(handle);
  }
  
  // Builds the AES tables and the expanded key used by e()
  private static final void initTables()
  {
    int[] alog = new int[256];
    byte[] log = new byte[256];
    
    int[] t0 = new int[256];
    int[] t1 = new int[256];
    int[] t2 = new int[256];
    int[] t3 = new int[256];
    
    int[] RCON = new int[30];
    
    // x starts at 1, and each step XORs it with its own doubled value, reducing by 283 whenever
    // bit 7 was set so that it stays below 256: 1, 3, 5, 15, 17, ...
    int x = 1;
    for (int n = 0; n < 256; n++)
    {
      alog[n] = x;
      x ^= (x << 1) ^ (x >>> 7) * 283;
    }
    
    // Index 0 is set directly; the loop below fills the other entries at the indices alog[n].
    log[0] = 99;
    for (int n = 0; n < 255; n++)
    {
      int temp = alog[(255 - n)];
      // Copying the byte into bits 8–15 lets the right shifts by 4 to 7 act as byte rotations;
      // only the low 8 bits survive the byte cast below.
      temp |= (temp << 8);
      temp ^= (temp >> 4) ^ (temp >> 5) ^ (temp >> 6) ^ (temp >> 7);
      temp ^= 99;
      log[alog[n]] = ((byte)temp);
    }
    for (int n = 0; n < 256; n++)
    {
      int temp = log[n] & 0xFF;
      // temp2 is temp doubled with the same 283 reduction, so the packed word holds the bytes
      // (temp^temp2, temp, temp, temp2) from high to low.
      int temp2 = (temp << 1) ^ (temp >>> 7) * 283;
      temp = ((temp ^ temp2) << 24 ^ temp << 16 ^ temp << 8 ^ temp2) & 0xFFFFFFFF;
      t0[n] = temp;
      // Java masks shift counts to 5 bits, so >>> -8 equals >>> 24 and t1 is t0 rotated left by 8;
      // t2 and t3 rotate by 16 and 24.
      t1[n] = (temp << 8 | temp >>> -8);
      t2[n] = (temp << 16 | temp >>> -16);
      t3[n] = (temp << 24 | temp >>> -24);
    }
    // RCON runs 1, 2, 4, ... 128, then 128 << 1 = 256 ^ 283 = 27; with a 16-byte key only
    // RCON[0..9] are read.
    int m = 1;
    for (int n = 0; n < 30; n++)
    {
      RCON[n] = m;
      m = m << 1 ^ (m >>> 7) * 283;
    }
    byte[] key = new byte[16];
    
    // Both strings are widened to bytes two per char, low byte first; tmp2_a supplies the indices
    // into tmp_a that pick the 16 key bytes.
    char[] tmp = (char[])toCharArray0("");
    byte[] tmp_a = new byte[tmp.length * 2];
    for (int i = 0; i < tmp.length; i++)
    {
      tmp_a[(i * 2)] = ((byte)(tmp[i] & 0xFF));
      tmp_a[(i * 2 + 1)] = ((byte)((tmp[i] & 0xFF00) >> 8));
    }
    tmp = (char[])toCharArray1("");
    byte[] tmp2_a = new byte[tmp.length * 2];
    for (int i = 0; i < tmp.length; i++)
    {
      tmp2_a[(i * 2)] = ((byte)(tmp[i] & 0xFF));
      tmp2_a[(i * 2 + 1)] = ((byte)((tmp[i] & 0xFF00) >> 8));
    }
    // If one of the first eight picks fails, those bytes stay zero, and the finally block still
    // fills bytes 8–15.
    try
    {
      key[0] = tmp_a[(tmp2_a[231] & 0xFF)];
      key[1] = tmp_a[(tmp2_a[116] & 0xFF)];
      key[2] = tmp_a[(tmp2_a[70] & 0xFF)];
      key[3] = tmp_a[(tmp2_a[151] & 0xFF)];
      key[4] = tmp_a[(tmp2_a[9] & 0xFF)];
      key[5] = tmp_a[(tmp2_a[190] & 0xFF)];
      key[6] = tmp_a[(tmp2_a[66] & 0xFF)];
      key[7] = tmp_a[(tmp2_a[226] & 0xFF)];
    }
    catch (Exception ignored) {}
    finally
    {
      key[8] = tmp_a[(tmp2_a[183] & 0xFF)];
      key[9] = tmp_a[(tmp2_a[90] & 0xFF)];
      key[10] = tmp_a[(tmp2_a[29] & 0xFF)];
      key[11] = tmp_a[(tmp2_a[135] & 0xFF)];
      key[12] = tmp_a[(tmp2_a[196] & 0xFF)];
      key[13] = tmp_a[(tmp2_a[232] & 0xFF)];
      key[14] = tmp_a[(tmp2_a[194] & 0xFF)];
      key[15] = tmp_a[(tmp2_a[52] & 0xFF)];
    }
    
    // Nk = 4 words and Nr = 10 rounds give 4 * 11 = 44 words in w, which e reads as w[0..43].
    int keysize = 16;
    
    int Nk = keysize >> 2;
    int Nr = Nk + 6;
    
    int[] w = new int[4 * (Nr + 1)];
    try
    {
      try
      {
        int n = 0;
        for (int i = 0; i < key.length; i += 4) {
          // Words are little-endian, with key[i] in the low byte. key[i+3] needs no mask because
          // its sign-extended bits shift past bit 31, and (n >> 2) * 4 + (n & 3) simply equals n.
          w[(n >> 2) * 4 + (n & 0x3)] = (key[i] & 0xFF | (key[(i + 1)] & 0xFF) << 8 | (key[(i + 2)] & 0xFF) << 16 | key[(i + 3)] << 24);
          n++;
        }
      }
      catch (Exception ignored) {}
      // i is (10 + 1) * 4 = 44, so j runs from 4 to 43, and each new word is the word Nk places
      // back XORed with the previous word.
      int i = Nr + 1 << 2;
      for (int j = Nk; j < i; j++)
      {
        int tmp3 = w[(j - 1 >> 2) * 4 + (j - 1 & 0x3)];
        if (j % Nk == 0)
        {
          // At j = 4, 8, ..., 40, the previous word is rotated by 8 bits, substituted through
          // readWord with the table, and XORed with RCON[j / 4 - 1]; j = 8, for example, uses
          // RCON[1] = 2.
          tmp3 = readWord(log, rotateRight(tmp3, 8)) ^ RCON[(j / Nk - 1)];
        }
        else if ((Nk > 6) && (j % Nk == 4)) {
          tmp3 = readWordTwo(log, tmp3);
        }
        w[((j >> 2) * 4 + (j & 0x3))] = (w[((j - Nk >> 2) * 4 + (j - Nk & 0x3))] ^ tmp3);
      }
    }
    catch (Exception ignored) {}
    // Masks that e XORs with the caller hash to form the first block.
    int[] xor = {1308073104, -253252082, 1965943079, 1838611232};
    
    // slot 7 receives the stack depth of the caller
    Object[] tables = { log, t0, t1, t2, t3, w, xor, null };
    
    // Slot 7 must be set before the array is published, since e indexes the stack trace with it
    // right after its null check.
    markCaller(tables);
    state = tables;
  }
  
  // Rotates right by n bits
  private static final int u(int x, int n)
  {
    // Java masks the counts, so for n = 8 this is x << 24 | x >>> 8.
    return x << -n | x >>> n;
  }
  
  // Substitutes each byte of the word through the given table
  private static final int M(byte[] a, int offset)
  {
    int fallback = a[10] << 16;
    try
    {
      // Each byte of offset indexes a, and the results go back into the same byte positions; the
      // top byte needs no mask because its sign bits shift out.
      int b1 = a[(offset & 0xFF)] & 0xFF;
      int b2 = (a[(offset >> 8 & 0xFF)] & 0xFF) << 8;
      int b3 = (a[(offset >> 16 & 0xFF)] & 0xFF) << 16;
      
      return b1 | b2 | b3 | a[(offset >> 24 & 0xFF)] << 24;
    }
    catch (Throwable t)
    {
      try
      {
        return a[(offset & 0x7F)] >> 8;
      }
      catch (Throwable t2)
      {
        return fallback;
      }
    }
  }
  
  // Decrypts an obfuscated string in place, keyed by the calling class and method, and caches the result
  static final String e(Object cipherText, int kn, short sl, short fl)
  {
    // The key is built before decoding because in is the same array as cipherText and gets
    // overwritten below.
    String hash = new String((char[])cipherText);
    // A hit returns without reading the stack, so the cached text comes back for any caller,
    // whichever frame first decoded it.
    if (cache.get(hash) != null) {
      return (String)cache.get(hash);
    }
    // Two threads may both see null here; each then builds and assigns its own complete array.
    if (state == null) {
      initTables();
    }
    StackTraceElement[] seq = Thread.currentThread().getStackTrace();
    // The frame at index state[7] is hashed as class name plus method name; a different frame at
    // that depth gives a different keystream.
    int seed = (seq[((Integer)state[7]).intValue()].getClassName() + seq[((Integer)state[7]).intValue()].getMethodName()).hashCode();
    
    int[] xor = (int[])state[6];
    int a0 = seed ^ xor[0];
    int a1 = seed ^ xor[1];
    // kn enters only the third word, so the same text under different kn values is decoded with
    // different keystreams.
    int a2 = seed ^ xor[2] ^ kn;
    int a3 = seed ^ xor[3];
    
    int[] w = (int[])state[5];
    int[] T0 = (int[])state[1];
    int[] T1 = (int[])state[2];
    int[] T2 = (int[])state[3];
    int[] T3 = (int[])state[4];
    byte[] log = (byte[])state[0];
    
    char[] in = (char[])cipherText;
    try
    {
      for (int i = 0; i < in.length; i++)
      {
        // a new keystream block every 8 chars
        if (i % 8 == 0)
        {
          int t10 = a0 ^ w[0];int t11 = a1 ^ w[1];
          int t12 = a2 ^ w[2];int t13 = a3 ^ w[3];
          // Round keys start at w[4]. Each loop pass applies two table rounds and r advances by 8,
          // so the passes at r = 4, 12, 20 and 28 cover rounds 1–8.
          int r = 4;
          while (r < 36)
          {
            int r0 = T0[(t10 & 0xFF)] ^ T1[(t11 >> 8 & 0xFF)] ^ T2[(t12 >> 16 & 0xFF)] ^ T3[(t13 >>> 24)] ^ w[r];
            int r1 = T0[(t11 & 0xFF)] ^ T1[(t12 >> 8 & 0xFF)] ^ T2[(t13 >> 16 & 0xFF)] ^ T3[(t10 >>> 24)] ^ w[(r + 1)];
            int r2 = T0[(t12 & 0xFF)] ^ T1[(t13 >> 8 & 0xFF)] ^ T2[(t10 >> 16 & 0xFF)] ^ T3[(t11 >>> 24)] ^ w[(r + 2)];
            int r3 = T0[(t13 & 0xFF)] ^ T1[(t10 >> 8 & 0xFF)] ^ T2[(t11 >> 16 & 0xFF)] ^ T3[(t12 >>> 24)] ^ w[(r + 3)];
            r += 4;
            t10 = T0[(r0 & 0xFF)] ^ T1[(r1 >> 8 & 0xFF)] ^ T2[(r2 >> 16 & 0xFF)] ^ T3[(r3 >>> 24)] ^ w[r];
            t11 = T0[(r1 & 0xFF)] ^ T1[(r2 >> 8 & 0xFF)] ^ T2[(r3 >> 16 & 0xFF)] ^ T3[(r0 >>> 24)] ^ w[(r + 1)];
            t12 = T0[(r2 & 0xFF)] ^ T1[(r3 >> 8 & 0xFF)] ^ T2[(r0 >> 16 & 0xFF)] ^ T3[(r1 >>> 24)] ^ w[(r + 2)];
            t13 = T0[(r3 & 0xFF)] ^ T1[(r0 >> 8 & 0xFF)] ^ T2[(r1 >> 16 & 0xFF)] ^ T3[(r2 >>> 24)] ^ w[(r + 3)];
            
            r += 4;
          }
          // Round 9 uses w[36..39].
          int r0 = T0[(t10 & 0xFF)] ^ T1[(t11 >> 8 & 0xFF)] ^ T2[(t12 >> 16 & 0xFF)] ^ T3[(t13 >>> 24)] ^ w[r];
          int r1 = T0[(t11 & 0xFF)] ^ T1[(t12 >> 8 & 0xFF)] ^ T2[(t13 >> 16 & 0xFF)] ^ T3[(t10 >>> 24)] ^ w[(r + 1)];
          int r2 = T0[(t12 & 0xFF)] ^ T1[(t13 >> 8 & 0xFF)] ^ T2[(t10 >> 16 & 0xFF)] ^ T3[(t11 >>> 24)] ^ w[(r + 2)];
          int r3 = T0[(t13 & 0xFF)] ^ T1[(t10 >> 8 & 0xFF)] ^ T2[(t11 >> 16 & 0xFF)] ^ T3[(t12 >>> 24)] ^ w[(r + 3)];
          r += 4;
          // The last round substitutes through log instead of T0–T3 and uses w[40..43]. The result
          // replaces a0..a3, so the next block encrypts this output rather than the seed.
          a0 = ((log[(r0 & 0xFF)] & 0xFF) ^ (log[(r1 >> 8 & 0xFF)] & 0xFF) << 8 ^ (log[(r2 >> 16 & 0xFF)] & 0xFF) << 16 ^ log[(r3 >>> 24)] << 24 ^ w[(r + 0)]);
          
          a1 = ((log[(r1 & 0xFF)] & 0xFF) ^ (log[(r2 >> 8 & 0xFF)] & 0xFF) << 8 ^ (log[(r3 >> 16 & 0xFF)] & 0xFF) << 16 ^ log[(r0 >>> 24)] << 24 ^ w[(r + 1)]);
          
          a2 = ((log[(r2 & 0xFF)] & 0xFF) ^ (log[(r3 >> 8 & 0xFF)] & 0xFF) << 8 ^ (log[(r0 >> 16 & 0xFF)] & 0xFF) << 16 ^ log[(r1 >>> 24)] << 24 ^ w[(r + 2)]);
          
          a3 = ((log[(r3 & 0xFF)] & 0xFF) ^ (log[(r0 >> 8 & 0xFF)] & 0xFF) << 8 ^ (log[(r1 >> 16 & 0xFF)] & 0xFF) << 16 ^ log[(r2 >>> 24)] << 24 ^ w[(r + 3)]);
        }
        try
        {
          // Each word feeds two chars, high half first: i = 0 XORs with a0 >> 16, i = 1 with the
          // low 16 bits of a0, and i = 8 starts a fresh block. The char cast keeps 16 bits, and
          // XORing again with the same stream restores the input.
          switch (i % 8)
          {
          case 0: 
            in[i] = ((char)(a0 >> 16 ^ in[i]));
            break;
          case 1: 
            in[i] = ((char)(a0 ^ in[i]));
            break;
          case 2: 
            in[i] = ((char)(a1 >> 16 ^ in[i]));
            break;
          case 3: 
            in[i] = ((char)(a1 ^ in[i]));
            break;
          case 4: 
            in[i] = ((char)(a2 >> 16 ^ in[i]));
            break;
          case 5: 
            in[i] = ((char)(a2 ^ in[i]));
            break;
          case 6: 
            in[i] = ((char)(a3 >> 16 ^ in[i]));
            break;
          case 7: 
            in[i] = ((char)(a3 ^ in[i]));
          }
        }
        catch (Exception ignored) {}
      }
    }
    catch (Exception ignored) {}
    // Reuses the parameter to hold the decoded String, which is both cached and returned.
    cipherText = new String(in);
    
    cache.put(hash, cipherText);
    return (String)cipherText;
  }
  
  private static Object toCharArray0(Object p0)
  {
    // Cell 0 holds the linked call site; only the first keep for a cell is stored, so concurrent
    // callers end up sharing one result.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try
      {
        // Opcode 182 links String.toCharArray as a virtual call adapted to (Object)Object.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toCharsType(), 182, "java.lang.String", "toCharArray", ""), null);
      }
      catch (LinkageError error)
      {
        // A linkage failure is stored as well, so later calls rethrow the same error instead of
        // linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the static types to match toCharsType exactly, so both the argument and
      // the result are Object here.
      return ((CallSite)linked.get()).getTarget().invokeExact(p0);
    }
    catch (Throwable thrown)
    {
      // pass rethrows any throwable, checked or not, unchanged.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 caches a static handle of lc found with bootstrapType.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(lc.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // Reflective exceptions are turned into the matching LinkageError so they can be kept in
        // the cell.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType()
  {
    // Matches W's parameters (lookup, name, call type, opcode, owner, method name and descriptor)
    // and its Object return.
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Integer.TYPE, String.class, String.class, String.class };
    
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodType toCharsType()
  {
    Class[] parameters = { Object.class };
    
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static Object toCharArray1(Object p0)
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toCharsType(), 182, "java.lang.String", "toCharArray", ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    try
    {
      return ((CallSite)linked.get()).getTarget().invokeExact(p0);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static int readWord(byte[] p0, int p1)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try
      {
        // Opcode 184 links a static call typed by wordType, cached in cell 3.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wordType(), 184, "ch.infoteam.util.lc", "", ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      // The (int) cast is part of the exact call type and matches the int return of wordType.
      return (int)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType wordType()
  {
    Class[] parameters = { byte[].class, Integer.TYPE };
    
    return MethodType.methodType(Integer.TYPE, parameters);
  }
  
  private static int rotateRight(int p0, int p1)
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try
      {
        // Cell 4, typed (int, int) int by rotateType.
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", rotateType(), 184, "ch.infoteam.util.lc", "", ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    try
    {
      return (int)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType rotateType()
  {
    Class[] parameters = { Integer.TYPE, Integer.TYPE };
    
    return MethodType.methodType(Integer.TYPE, parameters);
  }
  
  private static int readWordTwo(byte[] p0, int p1)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try
      {
        // Cell 5 shares wordType with cell 3 but is linked and cached separately.
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wordType(), 184, "ch.infoteam.util.lc", "", ""), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      return (int)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static void markCaller(Object[] p0)
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try
      {
        // Cell 6; the descriptor matches initType, which takes the tables array and returns
        // nothing.
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initType(), 184, "ch.infoteam.util.lc", "", "([Ljava/lang/Object;)V"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(6, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(p0);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType initType()
  {
    Class[] parameters = { Object[].class };
    
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  // Stores in s[7] the stack depth of the frame whose class and method name hash to the target
  private static final void j(Object[] s)
  {
    try
    {
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      // Frames are scanned from index 1 upward, and the first whose hash equals target wins; if no
      // frame matches, s[7] keeps its earlier value.
      int len = stack.length;int target = 1870001320;
      for (int i = 1; i < len; i++)
      {
        StringBuilder buildStr = new StringBuilder();
        try
        {
          buildStr.append(stack[i].getClassName()).append(stack[i].getMethodName());
        }
        catch (Exception e)
        {
          // If reading a frame fails, slot 7 is set to 4, but the scan goes on and may overwrite
          // it.
          s[7] = 4;
        }
        int hash = buildStr.toString().hashCode();
        if (hash == target)
        {
          s[7] = i;
          return;
        }
      }
    }
    catch (Exception e)
    {
      // Any other failure, such as one from getStackTrace, sets slot 7 to 3.
      s[7] = 3;
    }
  }
  
  private static final class Linkage
  {
    /**
     * Seven cells, one per wrapper method, indexed 0 to 6.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet stores only into an empty cell, and the get that follows returns whichever
      // Linkage won, so a losing thread's value is dropped.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      
      return (Linkage)cells.get(cell);
    }
    
    Object get()
    {
      // A cell that stored an error rethrows it on every use.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the call-site MethodType that each wrapper passes; a target of any other
        // type is rejected.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors, including a BootstrapMethodError from W, pass through as they are; other
        // throwables are wrapped.
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned as it is. Otherwise the exception type picks
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
      // IncompatibleClassChangeError.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the exception's own cause when it has one, and the exception itself
      // otherwise.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The cast to T is erased, so any Throwable, checked ones included, leaves without wrapping;
      // the RuntimeException return type only lets callers write throw pass(...).
      throw (T)thrown;
    }
  }
}
