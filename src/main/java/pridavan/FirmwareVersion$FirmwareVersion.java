/*
 * Decrypts character arrays with AES-128 rounds in output feedback mode and caches the resulting
 * strings. On first use, initTables builds the S-box, four round tables, the expanded key and a
 * four-word seed. It also records a stack depth through locateCaller and publishes everything in
 * keys. Decrypt then mixes the seed with a hash of the class and method at that depth and a
 * per-call nonce, encrypts the block repeatedly, and XORs the output into the chars. Helper calls
 * go through link methods, which build a method-handle call site once per slot via bootstrap and
 * keep it, or its linkage error, in Linkage.cells.
 */
package pridavan;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import nhy.hnn.ur;

public class FirmwareVersion$FirmwareVersion {
	/**
	 * Maps each encrypted string, read before its chars are changed, to its plaintext; put and
	 * decrypt are the only code here that touches it.
	 */
	private static volatile ur cache = new ur(96);

	/**
	 * Layout set by initTables: 0 the S-box, 1 to 4 the round tables, 5 the 44-word expanded key,
	 * 6 the seed words, 7 the boxed stack index; it is assigned only after res is filled, so a
	 * non-null value is complete.
	 */
	private static volatile Object[] keys;

	/**
	 * Builds every table decrypt reads and publishes them in keys; decrypt calls it whenever keys
	 * is still null.
	 */
	private static final void initTables() {
		int[] ALOG = new int[256];
		byte[] SBox = new byte[256];
		int[] Tables0 = new int[256];
		int[] Tables1 = new int[256];
		int[] Tables2 = new int[256];
		int[] Tables3 = new int[256];
		int[] rcon = new int[30];
		long _init_time = Long.MAX_VALUE;
		int power = 1;
		// ALOG[i] is 3 to the power i in GF(2^8) reduced by 283 (0x11B), because power ^
		// xtime(power) multiplies by 3, e.g. 1, 3, 5, 15, 17.
		for (int i = 0; i < 256; i++) {
			ALOG[i] = power;
			power ^= (power << 1) ^ (((power >>> 7) & 0xFF) * 283);
		}
		// Zero has no inverse, so its S-box entry is set directly to the affine constant.
		SBox[0] = 0x63;
		try {
			// Since 3 has order 255, ALOG[255 - i] is the inverse of ALOG[i]; doubling the byte
			// into 16 bits lets the shifts act as rotations for the affine transform, and the byte
			// cast keeps the low eight bits.
			for (int i = 0; i < 255; i++) {
				int next = ALOG[255 - i];
				next |= next << 8;
				next ^= (next >> 4) ^ (next >> 5) ^ (next >> 6) ^ (next >> 7)
						^ 0x63;
				SBox[ALOG[i]] = (byte) next;
			}
			// Each entry packs the mixing column for S-box output s as 2s in the low byte, s in
			// the two middle bytes and 3s in the top byte; Tables1 to Tables3 hold the same word
			// rotated left by 8, 16 and 24, as a shift by -8 is a shift by 24.
			for (int i = 0; i < 256; i++) {
				int Tp1 = SBox[i] & 0xFF;
				int Tp2 = (((Tp1) << 1) ^ ((((Tp1) >>> 7) & 0xFF) * 283));
				int Tp3 = Tp1 ^ Tp2;
				int x = ((Tp3 << 24) ^ (Tp1 << 16) ^ (Tp1 << 8) ^ (Tp2))
						& 0xFFFFFFFF;
				Tables0[i] = x;
				Tables1[i] = ((x << 8) | (x >>> -8));
				Tables2[i] = ((x << 16) | (x >>> -16));
				Tables3[i] = ((x << 24) | (x >>> -24));
			}
			// Round constants double in GF(2^8): 1, 2, 4 up to 0x80, then 0x80 << 1 ^ 283 gives
			// 0x1B; key expansion reads only the first ten of them.
			int iteration = 1;
			for (int i = 0; i < 30; i++) {
				rcon[i] = iteration;
				iteration = (iteration << 1) ^ (((iteration >>> 7) & 0xFF) * 283);
			}
		} catch (Exception e) {
		}
		// Each char becomes two bytes; the picks below read indices up to position 255 and use its
		// bytes as positions into table, so both need at least 256 bytes.
		byte[] table = string_to_bytes((char[]) linkToCharArray(""));
		byte[] indices = string_to_bytes((char[]) linkToCharArrayIndexed(""));
		// the cipher key is picked from the first table at positions named by the second
		byte[] key = new byte[16];
		try {
			key[0] = table[indices[169] & 0xFF];
			key[1] = table[indices[164] & 0xFF];
			key[2] = table[indices[149] & 0xFF];
			key[3] = table[indices[250] & 0xFF];
			key[4] = table[indices[28] & 0xFF];
			key[5] = table[indices[17] & 0xFF];
			key[6] = table[indices[255] & 0xFF];
			key[7] = table[indices[26] & 0xFF];
		} catch (Exception e) {
		} finally {
			// Bytes 8 to 15 sit in the finally block, so they are still attempted after an earlier
			// pick throws; a failure here ends initTables and keys stays null.
			key[8] = table[indices[124] & 0xFF];
			key[9] = table[indices[175] & 0xFF];
			key[10] = table[indices[195] & 0xFF];
			key[11] = table[indices[230] & 0xFF];
			key[12] = table[indices[41] & 0xFF];
			key[13] = table[indices[212] & 0xFF];
			key[14] = table[indices[125] & 0xFF];
			key[15] = table[indices[18] & 0xFF];
		}
		// Sizes in words and the round count: 4 + 4 + 2 gives 10 rounds, and 4 * 11 gives 44 key
		// words.
		final int Nb = 4;
		final int Nk = 4;
		final int Nr = Nb + Nk + 2;
		int[] exp_key = new int[(Nb * (Nr + 1))];
		try {
			try {
				// Packs the key little-endian, four bytes per word; the index expression equals
				// index itself, so word 0 holds bytes 0 to 3 with byte 0 lowest.
				for (int i = 0, index = 0; i < key.length; i += 4, index++) {
					exp_key[((index >> 2) * 4) + (index & 0x3)] = (key[i] & 0xFF) | ((key[i + 1] & 0xFF) << 8)
							| ((key[i + 2] & 0xFF) << 16) | (key[i + 3] << 24);
				}
			} catch (Exception e) {
			}
			// Each new word XORs word i - Nk with the previous word; every fourth word first
			// passes the previous one through linkRotate with 8 and linkSubWord with the S-box,
			// then adds a round constant, e.g. word 4 uses rcon[0] = 1.
			int Nbxf = (Nr + 1) << 2;
			for (int i = Nk; i < Nbxf; i++) {
				int temp = exp_key[(((i - 1) >> 2) * 4) + ((i - 1) & 0x03)];
				if ((i % Nk) == 0) {
					temp = linkSubWord(SBox, linkRotate(temp, 8)) ^ rcon[(i / Nk) - 1];
				} else if ((Nk > 6) && ((i % Nk) == 4)) {
					temp = linkSubBytes(SBox, temp);
				}
				exp_key[((i >> 2) * 4) + (i & 0x03)] = exp_key[(((i - Nk) >> 2) * 4) + ((i - Nk) & 0x03)] ^ temp;
			}
		} catch (Exception e) {
		}
		// Seed block for decrypt: each word is XORed with the caller hash, and word 2 also with
		// the nonce.
		int[] ci = new int[] { 717583824, 2016613843, -395834063, 764633151 };
		Object[] res = new Object[8];
		res[0] = SBox;
		res[1] = Tables0;
		res[2] = Tables1;
		res[3] = Tables2;
		res[4] = Tables3;
		res[5] = exp_key;
		res[6] = ci;
		// Runs before keys is assigned, so the index decrypt reads is already in place when the
		// array becomes visible.
		linkLocateCaller(res);
		keys = res;
	}

	// Stores in res[7] the index of the first stack frame whose class and method name hash to the expected value.
	private static final void locateCaller(Object[] res) {
		try {
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			// Starts at 1 to pass over the getStackTrace frame; the first match returns, so the
			// index kept is the shallowest frame with that hash.
			for (int i = 1, l = ste.length; i < l; i++) {
				StringBuilder found = new StringBuilder();
				try {
					found.append(ste[i].getClassName()).append(ste[i].getMethodName());
				} catch (Exception noo) {
					// A failure to read the names records 4, but the loop goes on and a later
					// match replaces it.
					res[7] = 4;
				} finally {
					if (found.toString().hashCode() == 465218221) {
						res[7] = i;
						return;
					}
				}
			}
		} catch (Exception al) {
			// Records 3 when the stack itself cannot be read.
			res[7] = 3;
		}
	}

	private static final void put(String k, String toStore) {
		// Keyed by the encrypted text, so the next decrypt of the same chars returns without any
		// work.
		cache.put(k, toStore);
	}

	/**
	 * Returns the plaintext of _arrKey and overwrites that array in place with it; k is copied
	 * first, so the cache key is the encrypted text, and a cached entry is returned whatever nonce
	 * or caller is given.
	 */
	static final String decrypt(Object _arrKey, int nonce, final byte negFlag, boolean toCache) {
		String k = new String((char[]) _arrKey);
		if (cache.get(k) != null) {
			return (String) cache.get(k);
		}
		final int nonce_temp = nonce;
		if (keys == null) {
			initTables();
		}
		// The context hash comes from the live stack at the index stored in keys[7], so the same
		// chars and nonce give the same text only when the class and method at that index are the
		// same.
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		int ctx = (ste[((Integer) keys[7]).intValue()].getClassName()
				+ ste[((Integer) keys[7]).intValue()].getMethodName()).hashCode();
		int[] input = new int[4];
		input[0] = ((int[]) keys[6])[0] ^ (ctx);
		input[1] = ((int[]) keys[6])[1] ^ (ctx);
		input[2] = ((int[]) keys[6])[2] ^ ctx ^ nonce_temp;
		input[3] = ((int[]) keys[6])[3] ^ (ctx);
		char[] clear = (char[]) _arrKey;
		final int[] exp_key = (int[]) keys[5];
		final int[] Tables0 = (int[]) keys[1];
		final int[] Tables1 = (int[]) keys[2];
		final int[] Tables2 = (int[]) keys[3];
		final int[] Tables3 = (int[]) keys[4];
		byte[] SBox = (byte[]) keys[0];
		final int Nr = 10;
		// each encrypted block becomes the input of the next one
		int x0 = input[0], x1 = input[1], x2 = input[2], x3 = input[3];
		try {
			// One block is encrypted every eight chars and its four words are used two chars each,
			// high half first; e.g. chars 0 and 1 take x0 >> 16 and x0, and the compound
			// assignment keeps the low 16 bits.
			for (int pos = 0, l = clear.length; pos < l; pos++) {
				if (pos % 8 == 0) {
					int tmp1 = 0, tmp2 = 0, tmp3 = 0;
					// Initial round key: words 0 to 3 of the expanded key.
					x0 ^= exp_key[0];
					x1 ^= exp_key[1];
					x2 ^= exp_key[2];
					x3 ^= exp_key[3];
					int i = 4;
					int k_index = Nr - 1;
					// k_index << 2 is 36, so the loop runs with i at 4, 12, 20 and 28 and does two
					// rounds each, eight in all; the round after it uses words 36 to 39 and the
					// last uses 40 to 43, for ten rounds.
					while (i < (k_index << 2)) {
						{
							// x3 can be rewritten in place because it is computed last, after the
							// three temporaries have read its old value, and x0 to x2 are still
							// unchanged when its own line reads them.
							tmp1 = Tables0[x0 & 0xFF] ^ Tables1[(x1 >> 8) & 0xFF] ^ Tables2[(x2 >> 16) & 0xFF]
									^ Tables3[(x3 >>> 24)] ^ exp_key[i];
							tmp2 = Tables0[x1 & 0xFF] ^ Tables1[(x2 >> 8) & 0xFF] ^ Tables2[(x3 >> 16) & 0xFF]
									^ Tables3[(x0 >>> 24)] ^ exp_key[i + 1];
							tmp3 = Tables0[x2 & 0xFF] ^ Tables1[(x3 >> 8) & 0xFF] ^ Tables2[(x0 >> 16) & 0xFF]
									^ Tables3[(x1 >>> 24)] ^ exp_key[i + 2];
							x3 = Tables0[x3 & 0xFF] ^ Tables1[(x0 >> 8) & 0xFF] ^ Tables2[(x1 >> 16) & 0xFF]
									^ Tables3[(x2 >>> 24)] ^ exp_key[i + 3];
						}
						i += 4;
						{
							// The second round reads the temporaries and the new x3, again writing
							// x3 last for the same reason.
							x0 = Tables0[tmp1 & 0xFF] ^ Tables1[(tmp2 >> 8) & 0xFF] ^ Tables2[(tmp3 >> 16) & 0xFF]
									^ Tables3[(x3 >>> 24)] ^ exp_key[i];
							x1 = Tables0[tmp2 & 0xFF] ^ Tables1[(tmp3 >> 8) & 0xFF] ^ Tables2[(x3 >> 16) & 0xFF]
									^ Tables3[(tmp1 >>> 24)] ^ exp_key[i + 1];
							x2 = Tables0[tmp3 & 0xFF] ^ Tables1[(x3 >> 8) & 0xFF] ^ Tables2[(tmp1 >> 16) & 0xFF]
									^ Tables3[(tmp2 >>> 24)] ^ exp_key[i + 2];
							x3 = Tables0[x3 & 0xFF] ^ Tables1[(tmp1 >> 8) & 0xFF] ^ Tables2[(tmp2 >> 16) & 0xFF]
									^ Tables3[(tmp3 >>> 24)] ^ exp_key[i + 3];
						}
						i += 4;
					}
					tmp1 = Tables0[x0 & 0xFF] ^ Tables1[(x1 >> 8) & 0xFF] ^ Tables2[(x2 >> 16) & 0xFF]
							^ Tables3[(x3 >>> 24)] ^ exp_key[i];
					tmp2 = Tables0[x1 & 0xFF] ^ Tables1[(x2 >> 8) & 0xFF] ^ Tables2[(x3 >> 16) & 0xFF]
							^ Tables3[(x0 >>> 24)] ^ exp_key[i + 1];
					tmp3 = Tables0[x2 & 0xFF] ^ Tables1[(x3 >> 8) & 0xFF] ^ Tables2[(x0 >> 16) & 0xFF]
							^ Tables3[(x1 >>> 24)] ^ exp_key[i + 2];
					x3 = Tables0[x3 & 0xFF] ^ Tables1[(x0 >> 8) & 0xFF] ^ Tables2[(x1 >> 16) & 0xFF]
							^ Tables3[(x2 >>> 24)] ^ exp_key[i + 3];
					i += 4;
					// Final round substitutes bytes through the S-box only, without the column
					// tables; the top byte needs no mask because shifting left by 24 drops its
					// sign bits.
					x0 = (SBox[tmp1 & 0xFF] & 0xFF) ^ ((SBox[(tmp2 >> 8) & 0xFF] & 0xFF) << 8)
							^ ((SBox[(tmp3 >> 16) & 0xFF] & 0xFF) << 16) ^ (SBox[x3 >>> 24] << 24)
							^ exp_key[i];
					x1 = (SBox[tmp2 & 0xFF] & 0xFF) ^ ((SBox[(tmp3 >> 8) & 0xFF] & 0xFF) << 8)
							^ ((SBox[(x3 >> 16) & 0xFF] & 0xFF) << 16) ^ (SBox[tmp1 >>> 24] << 24)
							^ exp_key[i + 1];
					x2 = (SBox[tmp3 & 0xFF] & 0xFF) ^ ((SBox[(x3 >> 8) & 0xFF] & 0xFF) << 8)
							^ ((SBox[(tmp1 >> 16) & 0xFF] & 0xFF) << 16) ^ (SBox[tmp2 >>> 24] << 24)
							^ exp_key[i + 2];
					x3 = (SBox[x3 & 0xFF] & 0xFF) ^ ((SBox[(tmp1 >> 8) & 0xFF] & 0xFF) << 8)
							^ ((SBox[(tmp2 >> 16) & 0xFF] & 0xFF) << 16) ^ (SBox[tmp3 >>> 24] << 24)
							^ exp_key[i + 3];
				}
				switch (pos % 8) {
				case 0: {
					clear[pos] ^= x0 >> 16;
					break;
				}
				case 1: {
					clear[pos] ^= x0;
					break;
				}
				case 2: {
					clear[pos] ^= x1 >> 16;
					break;
				}
				case 3: {
					clear[pos] ^= x1;
					break;
				}
				case 4: {
					clear[pos] ^= x2 >> 16;
					break;
				}
				case 5: {
					clear[pos] ^= x2;
					break;
				}
				case 6: {
					clear[pos] ^= x3 >> 16;
					break;
				}
				case 7: {
					clear[pos] ^= x3;
					break;
				}
				}
			}
		} catch (Exception e) {
		}
		// If an exception stops the loop early, the partly processed chars are still turned into a
		// string and cached.
		String ret = new String(clear);
		put(k, ret);
		return ret;
	}

	/**
	 * Each char becomes two bytes, low byte first, so the result is twice as long; e.g. char
	 * 0x1234 gives 0x34 then 0x12.
	 */
	static byte[] string_to_bytes(char[] s) {
		byte[] b = new byte[s.length * 2];
		for (int i = 0; i < s.length; i++) {
			b[i * 2] = (byte) ((int) s[i] & 0xFF);
			b[i * 2 + 1] = (byte) (((int) ((int) (s[i]) & 0xFF00)) >> 8);
		}
		return b;
	}

	/**
	 * Resolves the method named by the static arguments: type is loaded by class name, descriptor
	 * is parsed with this class's loader, kind 182 or 185 uses findVirtual and 184 findStatic; the
	 * handle is adapted to the call site's type and fixed in a ConstantCallSite, and any other
	 * kind or exception becomes a BootstrapMethodError without a cause.
	 */
	private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType, int kind, String type, String name, String descriptor) {
		MethodHandle target = null;

		try {
			Class<?> clazz = Class.forName(type);
			MethodHandle method;
			MethodType mtype = MethodType.fromMethodDescriptorString(descriptor, FirmwareVersion$FirmwareVersion.class.getClassLoader());

			switch (kind) {
			case Opcodes.INVOKEVIRTUAL:
			case Opcodes.INVOKEINTERFACE:
				method = caller.findVirtual(clazz, name, mtype);
				break;
			case Opcodes.INVOKESTATIC:
				method = caller.findStatic(clazz, name, mtype);
				break;
			default:
				throw new BootstrapMethodError();
			}

			target = method.asType(invokedType);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}

		return new ConstantCallSite(target);
	}

	/**
	 * Assembles a little-endian int from four bytes of block whose positions are the four bytes of
	 * offset, lowest first; e.g. offset 0x03020100 reads block[0] to block[3].
	 */
	private static final int loadWord(byte[] block, int offset) {
		int n0 = block[10] << 16;
		try {
			n0 = ((block[offset & 0xFF] & 0xFF)) | ((((block[(offset >> 8) & 0xFF]) & 0xFF)) << 8) | (((((block[(offset >> 16) & 0xFF]) & 0xFF)) << 16) | ((block[(offset >> 24) & 0xFF]) << 24));
			return n0;
		} catch (Throwable u) {
			try {
				return block[offset & 0x7F] >> 8;
			} catch (Throwable v) {
				return n0;
			}
		}
	}

	/**
	 * The test always holds, so this returns value rotated right by positions, e.g.
	 * rotate(0x11223344, 8) gives 0x44112233.
	 */
	private static final int rotate(int value, int positions) {
		int started = 0;
		return (started = 3) * 1 >= 0 ? (value >>> positions) | (value << -positions) : (positions += value) >> 24;
	}

	/**
	 * JVM instruction codes for invokevirtual, invokestatic and invokeinterface, matched against
	 * bootstrap's kind argument.
	 */
	private interface Opcodes {
		int INVOKEVIRTUAL = 182;
		int INVOKESTATIC = 184;
		int INVOKEINTERFACE = 185;
	}

	/**
	 * Each link method owns one slot of Linkage.cells: the first call builds its call site through
	 * bootstrapHandle and site, and later calls reuse it, including a stored LinkageError, which
	 * get rethrows on every call.
	 */
	private static final Object linkToCharArray(Object p0) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0,
						Linkage.site(FirmwareVersion$FirmwareVersion.bootstrapHandle(), MethodHandles.lookup(), "", FirmwareVersion$FirmwareVersion.toCharArrayType(), Opcodes.INVOKEVIRTUAL, "java.lang.String", "toCharArray", ""), null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(0, null, failure);
			}
		}
		try {
			// invokeExact needs the target type to match exactly, which site checked against
			// toCharArrayType when the call site was built.
			Object value = ((CallSite) linkage.get()).getTarget().invokeExact(p0);
			return value;
		} catch (Throwable throwable) {
			// pass rethrows the Throwable unchanged, checked ones included, while letting this
			// method be written as a throw.
			throw Linkage.<RuntimeException> pass(throwable);
		}
	}

	/**
	 * Same pattern as slot 0, kept in slot 2 with its own call-site name.
	 */
	private static final Object linkToCharArrayIndexed(Object p0) {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2,
						Linkage.site(FirmwareVersion$FirmwareVersion.bootstrapHandle(), MethodHandles.lookup(), "CpDDDokaAger", FirmwareVersion$FirmwareVersion.toCharArrayType(), Opcodes.INVOKEVIRTUAL, "java.lang.String", "toCharArray", ""), null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(2, null, failure);
			}
		}
		try {
			Object value = ((CallSite) linkage.get()).getTarget().invokeExact(p0);
			return value;
		} catch (Throwable throwable) {
			throw Linkage.<RuntimeException> pass(throwable);
		}
	}

	/**
	 * Slot 3 links a static method of this class taking a byte array and an int and returning an
	 * int.
	 */
	private static final int linkSubWord(byte[] p0, int p1) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3,
						Linkage.site(FirmwareVersion$FirmwareVersion.bootstrapHandle(), MethodHandles.lookup(), "", FirmwareVersion$FirmwareVersion.subWordType(), Opcodes.INVOKESTATIC, "pridavan.FirmwareVersion$FirmwareVersion", "", ""), null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(3, null, failure);
			}
		}
		try {
			int value = (int) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
			return value;
		} catch (Throwable throwable) {
			throw Linkage.<RuntimeException> pass(throwable);
		}
	}

	/**
	 * Slot 4 links a static int method of two ints.
	 */
	private static final int linkRotate(int p0, int p1) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4,
						Linkage.site(FirmwareVersion$FirmwareVersion.bootstrapHandle(), MethodHandles.lookup(), "", FirmwareVersion$FirmwareVersion.rotateType(), Opcodes.INVOKESTATIC, "pridavan.FirmwareVersion$FirmwareVersion", "", ""), null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(4, null, failure);
			}
		}
		try {
			int value = (int) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
			return value;
		} catch (Throwable throwable) {
			throw Linkage.<RuntimeException> pass(throwable);
		}
	}

	/**
	 * Slot 5 uses the same method type as slot 3 but keeps a separate call site.
	 */
	private static final int linkSubBytes(byte[] p0, int p1) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5,
						Linkage.site(FirmwareVersion$FirmwareVersion.bootstrapHandle(), MethodHandles.lookup(), "", FirmwareVersion$FirmwareVersion.subWordType(), Opcodes.INVOKESTATIC, "pridavan.FirmwareVersion$FirmwareVersion", "", ""), null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(5, null, failure);
			}
		}
		try {
			int value = (int) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
			return value;
		} catch (Throwable throwable) {
			throw Linkage.<RuntimeException> pass(throwable);
		}
	}

	/**
	 * Slot 6 links a static void method taking Object[], as its descriptor states.
	 */
	private static final void linkLocateCaller(Object[] p0) {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6,
						Linkage.site(FirmwareVersion$FirmwareVersion.bootstrapHandle(), MethodHandles.lookup(), "", FirmwareVersion$FirmwareVersion.locateType(), Opcodes.INVOKESTATIC, "pridavan.FirmwareVersion$FirmwareVersion", "", "([Ljava/lang/Object;)V"), null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(6, null, failure);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(p0);
			return;
		} catch (Throwable throwable) {
			throw Linkage.<RuntimeException> pass(throwable);
		}
	}

	/**
	 * Slot 1 holds the handle to a static method of this class with bootstrapType; reflective
	 * failures become the matching LinkageError through Linkage.failure and are stored like any
	 * other failure.
	 */
	private static final MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(FirmwareVersion$FirmwareVersion.class, "", FirmwareVersion$FirmwareVersion.bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				linkage = Linkage.keep(1, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				linkage = Linkage.keep(1, null, failure);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static final MethodType bootstrapType() {
		// Matches bootstrap's parameters: the lookup, the call-site name and type, the kind, and
		// the owner, name and descriptor strings.
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, int.class, String.class, String.class, String.class });
	}

	private static final MethodType toCharArrayType() {
		return MethodType.methodType(Object.class, new Class<?>[] { Object.class });
	}

	private static final MethodType subWordType() {
		return MethodType.methodType(int.class, new Class<?>[] { byte[].class, int.class });
	}

	private static final MethodType rotateType() {
		return MethodType.methodType(int.class, new Class<?>[] { int.class, int.class });
	}

	private static final MethodType locateType() {
		return MethodType.methodType(void.class, new Class<?>[] { Object[].class });
	}

	/**
	 * One immutable cell per link slot, 0 to 6, holding either a resolved value or the
	 * LinkageError met while resolving it.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int ordinal, Object value, LinkageError error) {
			// compareAndSet stores only the first cell; a thread that loses the race gets the
			// winner's cell back, so every caller shares one result.
			cells.compareAndSet(ordinal, null, new Linkage(value, error));
			return cells.get(ordinal);
		}

		Object get() {
			if (error != null) {
				throw error;
			}

			return value;
		}

		/**
		 * arguments[2] is the expected MethodType, because the arguments begin with the lookup and
		 * the call-site name.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object object = bootstrap.invokeWithArguments(arguments);
				if (!(object instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return object;
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires a bootstrap taking a Lookup first and at least two parameters, then
				// passes its result through an identity handle for the class in arguments[2],
				// which casts it to that class.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// Prefers a LinkageError already given as cause; otherwise the exception type picks
			// the error, later checks replacing the default IncompatibleClassChangeError, and the
			// underlying cause is chained.
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}

			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());

			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}

			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}

			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}

			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T) error;
		}
	}
}
