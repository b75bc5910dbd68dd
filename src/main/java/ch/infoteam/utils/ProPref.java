/*
 * Resolves string, integer and boolean settings through a chain of stores that is built once, when
 * the class loads, from a configuration bundle. The private constructor reads priority entries
 * from that bundle, orders them in a TreeMap and turns each into a KeyValueGet store (the shared
 * NamedBundle, the system properties, a PropStoreBundle, PrefStoreFile, PrefStoreNode or
 * PrefStoreVolatile). Some stores are also registered as the KeyValueSet for USER or SYSTEM. The
 * static get methods ask the stores in ascending priority order and fall back to the caller's
 * default, while the set methods forward to the writer registered for the given Mode.
 */
package ch.infoteam.utils;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TreeMap;
import java.util.Vector;

/**
 * All state lives in the single instance held by propref; callers reach it only through the static
 * methods.
 */
public class ProPref {
    private static final String _myBundle;

    static {
        char[] myBundleEnc = "".toCharArray();
        myBundleEnc[5] ^= 0x2726;
        _myBundle = Util.PropStoreBundle.M(myBundleEnc, 18245 << 16 | 0x5539, (short) 2, true);
    }

	/**
	 * get0 treats a null from getString as "not in this store" and moves on to the next store in
	 * the chain.
	 */
	interface KeyValueGet {
		public Iterator getKeys(String bundleName);

		public String getString(String bundleName, String key);

		public int getPriority();
		public String getName(String possibleName);
	}

    /*
     * interface extention 
     */
	interface KeyValueSet {
		/**
		 * The constructor leaves exactly one implementation per Mode in _keyValueSetHash, and set0
		 * picks it by Mode.
		 */
		public void setString(String key, String value);
	}

	/**
	 * Each instance takes the next value of the static counter, so USER gets 0 and SYSTEM gets 1.
	 * Mode does not override equals or hashCode, so as Hashtable keys they compare by identity.
	 */
	public static class Mode {
		private static int c = 0;
		private int _i = c++;

		Mode() {}

		/**
		 * Because every constructor call takes a fresh number, this is true only for the same
		 * instance.
		 */
		boolean is(Mode _m) {
			return _i == _m._i;
		}
	}

	/**
	 * USER and SYSTEM must be initialized before propref further down, because the constructor
	 * uses them as Hashtable keys and Hashtable rejects null keys.
	 */
	public static final Mode USER = new Mode();
	public static final Mode SYSTEM = new Mode();

	/**
	 * This is the lookup order for get0, lowest priority first. It stays empty if the constructor
	 * fails before assigning it, and then every get returns its default.
	 */
	private KeyValueGet[] _keyValueGetStack = new KeyValueGet[0];
	/**
	 * After construction both Modes are present here, possibly mapped to the same object.
	 */
	private Hashtable<ProPref.Mode, KeyValueSet> _keyValueSetHash = new Hashtable<ProPref.Mode, KeyValueSet>();

	/**
	 * The bundle name is ignored, so every bundle sees the same JVM system properties.
	 */
	class PropStoreSystem implements KeyValueGet {
		public PropStoreSystem(int p) {
			_priority = p;
		}

		/* (non-Javadoc)
         * @see ch.infoteam.utils.ProPref.KeyValueGet#getKeys(java.lang.String)
         */
		@Override
		public Iterator getKeys(String bundleName) {
			return System.getProperties().keySet().iterator();
		}

		/* (non-Javadoc)
         * @see ch.infoteam.utils.ProPref.KeyValueGet#getString(java.lang.String, java.lang.String)
		 */
		@Override
		public String getString(String bundleName, String key) {
			return System.getProperty(key);
		}

		/* (non-Javadoc)
         * @see ch.infoteam.utils.ProPref.KeyValueGet#getPriority()
		 */
		@Override
		public int getPriority() {
			return _priority;
		}

		private final int _priority;

        /* (non-Javadoc)
         * @see ch.infoteam.utils.ProPref.KeyValueGet#getName(java.lang.String)
         */
        @Override
        public String getName(String possibleName) {
            // possibleName is ignored; the same constant name is rebuilt on every call.
            char[] nameEnc = "".toCharArray();
            nameEnc[1] ^= 0x6200;
            return Util.PropStoreBundle.M(nameEnc, 10611 << 16 | 0x2fe6, (short) 0, true);
        }
	}

	/**
	 * Resolves a bundle name to a store on first use and caches it in _theBundles. The cached
	 * stores get priority 0; only this object's own priority places it in the chain.
	 */
	class NamedBundle implements KeyValueGet {
		private int _priority = 0;

		/* (non-Javadoc)
         * @see ch.infoteam.utils.ProPref.KeyValueGet#getKeys(java.lang.String)
		 */
		@Override
		public Iterator getKeys(String bundleName) {
			if (bundleName == null)
				return null;
			// Only the resource-bundle form is tried here, while getString also tries a file. A
			// missing bundle is not cached, so it is reloaded on every call.
			if (!_theBundles.containsKey(bundleName)) {
				try {
					_theBundles.put(bundleName, new PropStoreBundle(0,
							bundleName));
				} catch (MissingResourceException mre) {
					return (new Vector<String>()).iterator();
				}
			}
			KeyValueGet kvg = (KeyValueGet) _theBundles.get(bundleName);
			return kvg.getKeys(bundleName);
		}

		/* (non-Javadoc)
         * @see ch.infoteam.utils.ProPref.KeyValueGet#getString(java.lang.String, java.lang.String)
		 */
		@Override
		public String getString(String bundleName, String key) {
			if (bundleName == null) {
				return null;
			}
			// On first use of a name, a resource bundle is tried, then a file at that path. If
			// both fail, null is returned and nothing is cached, so later calls try again.
			if (!_theBundles.containsKey(bundleName)) {
				try {
					_theBundles.put(bundleName,
							new PropStoreBundle(0, bundleName));
				} catch (MissingResourceException mre) {
					try {
						_theBundles.put(bundleName, new PrefStoreFile(0, new File(
								bundleName)));
					} catch (MissingResourceException | IOException mre2) {
						return null;
					}
				}
			}
			KeyValueGet kvg = (KeyValueGet) _theBundles.get(bundleName);
			return kvg.getString(bundleName, key);
		}

		/**
		 * The constructor sets this to the priority of the configuration entry that placed this
		 * object in the chain.
		 */
		public void setPriority(int i) {
			_priority = i;
		}

		/* (non-Javadoc)
         * @see ch.infoteam.utils.ProPref.KeyValueGet#getPriority()
		 */
		@Override
		public int getPriority() {
			return _priority;
		}

        /* (non-Javadoc)
         * @see ch.infoteam.utils.ProPref.KeyValueGet#getName(java.lang.String)
         */
        @Override
        public String getName(String possibleName) {
            return possibleName;
        }

		private Hashtable<String, KeyValueGet> _theBundles = new Hashtable<String, KeyValueGet>();
	}

	/**
	 * Runs once, from the propref initializer. Any exception, including one from a malformed
	 * entry, jumps to the final catch, which keeps the writers registered so far.
	 */
	private ProPref() {
		try {
			NamedBundle getBundle = new NamedBundle();
			char[] storesEnc = "".toCharArray();
			storesEnc[1] ^= 0x462b;
			Iterator<String> getIt = getBundle.getKeys(Util.PropStoreBundle.M(storesEnc, 15691 << 16 | 0x39a9, (short) 3,
					false));
			// compute the chain of property stores.
			TreeMap<Integer, String> prio_storage = new TreeMap<Integer, String>();
			while (getIt.hasNext()) {
				final String key = getIt.next();
				char[] prioSuffixEnc = "".toCharArray();
				prioSuffixEnc[1] ^= 0x6e05;
				// Only keys ending in this suffix describe a store. Their value must parse as an
				// int; a non-numeric or missing value throws and ends construction.
				if (key.endsWith(Util.PropStoreBundle.M(prioSuffixEnc, 32673 << 16 | 0x7602, (short) 2, false))) {
					char[] prioBundleEnc = "".toCharArray();
					prioBundleEnc[0] ^= 0x15fb;
					int prio = new Integer(getBundle.getString(Util.PropStoreBundle.M(prioBundleEnc, 2574 << 16 | 0x7386, (short) 1, false),
							key));
					char[] separatorEnc = "".toCharArray();
					separatorEnc[7] ^= 0x3a78;
					// k is the key with everything from the last separator onward removed, which
					// leaves the store's base name.
					String k = key.substring(0, key.lastIndexOf(Util.PropStoreBundle.M(separatorEnc, 12479 << 16 | 0x484d, (short) 2, false)));
					char[] firstBundleEnc = "".toCharArray();
					firstBundleEnc[5] ^= 0x41ed;
					char[] firstKeyEnc = "".toCharArray();
					firstKeyEnc[0] ^= 0x238b;
					// Three keys derived from k are probed in turn. The first that has a value
					// decides how k is extended, and the last else branch is the fallback. Two
					// entries with the same priority keep only the later one.
					if (getBundle.getString(Util.PropStoreBundle.M(firstBundleEnc, 19769 << 16 | 0x6a1f, (short) 1, true), k
							+ Util.PropStoreBundle.M(firstKeyEnc, 31559 << 16 | 0x241f, (short) 4, true)) != null) {
						char[] firstStoreEnc = "".toCharArray();
						firstStoreEnc[4] ^= 0x48c2;
						prio_storage.put(prio, k + Util.PropStoreBundle.M(firstStoreEnc, 11240 << 16 | 0x45d0, (short) 0, false));
					} else {
						char[] secondBundleEnc = "".toCharArray();
						secondBundleEnc[1] ^= 0xe0;
						char[] secondKeyEnc = "".toCharArray();
						secondKeyEnc[4] ^= 0x79ad;
						if (getBundle.getString(Util.PropStoreBundle.M(secondBundleEnc, 1916 << 16 | 0xb90, (short) 1, false), k
								+ Util.PropStoreBundle.M(secondKeyEnc, 1495 << 16 | 0x1a91, (short) 0, false)) != null) {
							char[] secondStoreEnc = "".toCharArray();
							secondStoreEnc[0] ^= 0x7c98;
							prio_storage.put(prio, k + Util.PropStoreBundle.M(secondStoreEnc, 18476 << 16 | 0x1496, (short) 2, true));
						} else {
							char[] thirdBundleEnc = "".toCharArray();
							thirdBundleEnc[5] ^= 0x50a0;
							char[] thirdKeyEnc = "".toCharArray();
							thirdKeyEnc[4] ^= 0x4d02;
							if (getBundle.getString(Util.PropStoreBundle.M(thirdBundleEnc, 24757 << 16 | 0x65f6, (short) 4, false), k
									+ Util.PropStoreBundle.M(thirdKeyEnc, 27539 << 16 | 0x1573, (short) 0, false)) != null) {
								char[] thirdStoreEnc = "".toCharArray();
								thirdStoreEnc[2] ^= 0x64e9;
								prio_storage.put(prio, k + Util.PropStoreBundle.M(thirdStoreEnc, 4433 << 16 | 0x53bf, (short) 5, false));
							} else {
								char[] defaultStoreEnc = "".toCharArray();
								defaultStoreEnc[8] ^= 0x310a;
								prio_storage.put(prio, k + Util.PropStoreBundle.M(defaultStoreEnc, 28144 << 16 | 0x720f, (short) 2, true));
							}
						}
					}
				} // if
			}

			// fill list to kvg from getBundle.
			Vector<KeyValueGet> getStack = new Vector<KeyValueGet>();
			// TreeMap iterates in ascending key order, so getStack is sorted by priority. Example:
			// priorities 10, 5 and 20 are added as 5, 10, 20.
			Iterator<Integer> it = prio_storage.keySet().iterator();
			while (it.hasNext()) {
				int prio = it.next();
				String k = prio_storage.get(prio);
				char[] pathEnc = "".toCharArray();
				pathEnc[1] ^= 0x55bb;
				String bundle = getBundle.getString(Util.PropStoreBundle.M(pathEnc, 6472 << 16 | 0x24b, (short) 1, true), k);
				char[] splitEnc = "".toCharArray();
				splitEnc[0] ^= 0x60c2;
				// ks[0] chooses between stores that only answer lookups and stores that also
				// become writers, ks[1] chooses the sub-kind and ks[2] the storage form. Too few
				// parts throw and end construction.
				String[] ks = k.split(Util.PropStoreBundle.M(splitEnc, 12785 << 16 | 0x665e, (short) 4, true));
				char[] readKindEnc = "".toCharArray();
				readKindEnc[2] ^= 0x7b3f;
				if (ks[0].equals(Util.PropStoreBundle.M(readKindEnc, 11609 << 16 | 0x50b0, (short) 3, true))) {
					char[] namedEnc = "".toCharArray();
					namedEnc[1] ^= 0x143;
					if (ks[1].equals(Util.PropStoreBundle.M(namedEnc, 1789 << 16 | 0x5b26, (short) 2, false))) {
						// The one shared NamedBundle is reused. If several entries select it, it
						// is added again each time and keeps the last priority set.
						getBundle.setPriority(prio);
						getStack.add(getBundle);
					} else {
						char[] systemEnc = "".toCharArray();
						systemEnc[4] ^= 0x7733;
						if (ks[1].equals(Util.PropStoreBundle.M(systemEnc, 3359 << 16 | 0x7813, (short) 2, true))) {
							getStack.add(new PropStoreSystem(prio));
						} else {
							char[] bundleEnc = "".toCharArray();
							bundleEnc[5] ^= 0x65d4;
							// Otherwise ks[2] picks a resource bundle or a file store; any other
							// value adds nothing.
							if (ks[2].equals(Util.PropStoreBundle.M(bundleEnc, 26408 << 16 | 0x4212, (short) 0, true))) {
								getStack.add(new PropStoreBundle(prio, bundle));
							} else {
								char[] fileEnc = "".toCharArray();
								fileEnc[0] ^= 0x25c2;
								if (ks[2].equals(Util.PropStoreBundle.M(fileEnc, 29184 << 16 | 0x1c68, (short) 2, false))) {
									getStack.add(new PrefStoreFile(prio, new File(bundle)));
								}
							}
						}
					}
				} else {
					char[] writeKindEnc = "".toCharArray();
					writeKindEnc[3] ^= 0x66dc;
					if (ks[0].equals(Util.PropStoreBundle.M(writeKindEnc, 19393 << 16 | 0x5f69, (short) 5, true))) {
						char[] userEnc = "".toCharArray();
						userEnc[1] ^= 0x48db;
						if (ks[1].equals(Util.PropStoreBundle.M(userEnc, 31545 << 16 | 0x1fe3, (short) 2, false))) {
							char[] userFileEnc = "".toCharArray();
							userFileEnc[2] ^= 0x1e60;
							if (ks[2].equals(Util.PropStoreBundle.M(userFileEnc, 681 << 16 | 0x1c60, (short) 3, true))) {
	                            try {
	                                java.io.File file = new java.io.File(bundle);
	                                // A relative path is resolved against the directory named by a
	                                // system property. If that property is missing, the null
	                                // parent makes File use the bundle path alone.
	                                if (!file.isAbsolute()) {
	                                    char[] baseDirEnc = "".toCharArray();
	                                    baseDirEnc[5] ^= 0x6df4;
	                                    file = new java.io.File(System.getProperty(Util.PropStoreBundle.M(baseDirEnc, 8167 << 16 | 0x7065, (short) 0, true)), bundle);
	                                }
	                                PrefStoreFile perf = new PrefStoreFile(prio, 
	                                        file);
	                                getStack.add(perf);
	                                // The file store both answers lookups and writes for USER. A
	                                // later USER entry replaces it as the writer, but it stays in
	                                // the chain.
	                                _keyValueSetHash.put(USER, perf);
	                            } catch (IOException ioe) {
	                                // if this throws, ignore. just do nothing.
	                            } // try
	                        } else {
								char[] userNodeEnc = "".toCharArray();
								userNodeEnc[0] ^= 0x6e14;
								if (ks[2].equals(Util.PropStoreBundle.M(userNodeEnc, 10819 << 16 | 0x2341, (short) 1, false))) {
									char[] userRootEnc = "".toCharArray();
									userRootEnc[2] ^= 0x11db;
									PrefStoreNode perf = new PrefStoreNode(prio, Util.PropStoreBundle.M(userRootEnc, 6373 << 16 | 0x517e, (short) 4, false), bundle);
									getStack.add(perf);
									_keyValueSetHash.put(USER, perf);
								} else {
									// Any other storage form gives a PrefStoreVolatile writer.
									PrefStoreVolatile perf = new PrefStoreVolatile(prio);
									getStack.add(perf);
									_keyValueSetHash.put(USER, perf);
								}
							}
						} else {
							char[] systemEnc = "".toCharArray();
							systemEnc[1] ^= 0x5539;
							if (ks[1].equals(Util.PropStoreBundle.M(systemEnc, 10581 << 16 | 0x2ba9, (short) 5, false))) {
								char[] systemFileEnc = "".toCharArray();
								systemFileEnc[0] ^= 0x5b87;
								if (ks[2].equals(Util.PropStoreBundle.M(systemFileEnc, 30532 << 16 | 0x2720, (short) 0, false))) {
		                            try {
		                                // Unlike the USER case, the path is used as given, so a
		                                // relative path resolves against the working directory.
		                                java.io.File file = new java.io.File(bundle);
		                                PrefStoreFile perf = new PrefStoreFile(prio, 
		                                        file);
		                                getStack.add(perf);
		                                _keyValueSetHash.put(SYSTEM, perf);
		                            } catch (IOException ioe) {
		                                // if this throws, ignore. just do nothing.
		                            } // try
		                        } else {
									char[] systemNodeEnc = "".toCharArray();
									systemNodeEnc[0] ^= 0x69fd;
									if (ks[2].equals(Util.PropStoreBundle.M(systemNodeEnc, 24944 << 16 | 0x2b9a, (short) 2, true))) {
										char[] systemRootEnc = "".toCharArray();
										systemRootEnc[3] ^= 0x27de;
										PrefStoreNode perf = new PrefStoreNode(prio, Util.PropStoreBundle.M(systemRootEnc, 27876 << 16 | 0x6a44, (short) 1, true), bundle);
										getStack.add(perf);
										_keyValueSetHash.put(SYSTEM, perf);
									} else {
										PrefStoreVolatile perf = new PrefStoreVolatile(prio);
										getStack.add(perf);
										_keyValueSetHash.put(SYSTEM, perf);
									}
								}
							}
						}
					}
				}
			} // for prio_storage
			// The chain is published only here, so an earlier failure leaves it empty.
			_keyValueGetStack = (KeyValueGet[]) getStack
					.toArray(new KeyValueGet[getStack.size()]);
			// Defaults, if not set.
			if (_keyValueSetHash.containsKey(USER)) {
				if (!_keyValueSetHash.containsKey(SYSTEM)) {
					_keyValueSetHash.put(SYSTEM, _keyValueSetHash.get(USER));
				}
			} else if (_keyValueSetHash.containsKey(SYSTEM)) {
				_keyValueSetHash.put(USER, _keyValueSetHash.get(SYSTEM));
			} else {
				_keyValueSetHash.put(USER, new PrefStoreVolatile(0));
				_keyValueSetHash.put(SYSTEM, _keyValueSetHash.get(USER));
			} // if
		} catch (Throwable t) {
            // a broken configuration leaves volatile stores to write to
            _keyValueSetHash.putIfAbsent(USER, new PrefStoreVolatile(0));
            _keyValueSetHash.putIfAbsent(SYSTEM, _keyValueSetHash.get(USER));
        }
	}

	/**
	 * Returns the first non-null value in chain order. An exception from any store stops the
	 * search and returns def, even if a later store would have answered.
	 */
	private String get0(String bundle, String key, String def) {
		String res = def;
		// use priority Get
		try {
			for (int i = 0; i < _keyValueGetStack.length; i++) {
				String val = _keyValueGetStack[i].getString(bundle, key);
				if (val != null) {
					res = val;
					break;
				} // if
			} // for
		} catch (Throwable t) { /* ignore */
		} // try
		return res;
	}

	private void set0(ProPref.Mode m, String key, String val) {
		// Hashtable.get throws NullPointerException for a null Mode.
		KeyValueSet kvs = _keyValueSetHash.get(m);
		kvs.setString(key, val);
	}

	/**
	 * Keys come only from the first NamedBundle in the chain, so values held only by other stores
	 * are not listed. Returns null when the chain has no NamedBundle.
	 */
	private Iterator getKeys0(String bundle) {
		// go to the first named bundle in chain.
		for (int i = 0; i < _keyValueGetStack.length; i++) {
			if (_keyValueGetStack[i] instanceof ProPref.NamedBundle) {
				return _keyValueGetStack[i].getKeys(bundle);
			}
		}
		return null;
	}

	private static final ProPref propref = new ProPref();

	/**
	 * The two-argument overloads pass a null bundle, for which NamedBundle answers null while
	 * PropStoreSystem ignores the name.
	 */
	public static String get(String bundle, String key, String def) {
		return propref.get0(bundle, key, def);
	}

	public static String get(String key, String def) {
		return get(null, key, def);
	}

	public static void set(ProPref.Mode m, String key, String val) {
		propref.set0(m, key, val);
	}

	public static int get(String bundle, String key, int def) {
		int res = def;
		char[] emptyEnc = "".toCharArray();
		emptyEnc[2] ^= 0x17ec;
		// A fixed fallback string is passed instead of def, and the result is trimmed before
		// parsing.
		String sval = propref.get0(bundle, key, Util.PropStoreBundle.M(emptyEnc, 11534 << 16 | 0x4bf9, (short) 0, true)).trim();
		try {
			if ((sval != null) && (!sval.isEmpty())) {
				char[] hexPrefixEnc = "".toCharArray();
				hexPrefixEnc[0] ^= 0x5104;
				// Example: the prefix followed by 1F gives 31, while the prefix followed by
				// 80000000 overflows an int, throws NumberFormatException and keeps def.
				if (sval.startsWith(Util.PropStoreBundle.M(hexPrefixEnc, 10747 << 16 | 0x493c, (short) 4, true))) {
					// skip the two-character prefix, parse the rest as hexadecimal
					res = Integer.parseInt(sval.substring(2), 16);
				} else {
					// Example: " 42 " becomes 42 after the trim, while "4.2" or "abc" throw and
					// def is returned.
					res = Integer.parseInt(sval);
				}// if
			}// if
		} catch (NumberFormatException nfe) { /* default */
		}// try
		return res;
	}

	public static int get(String key, int def) {
		return get(null, key, def);
	}

	public static void set(ProPref.Mode m, String key, int val) {
		propref.set0(m, key, Integer.toString(val));
	}

	public static boolean get(String bundle, String key, boolean def) {
		// The default goes in as text, so a missing key gives back def. A stored value counts as
		// true only if it equals "true" ignoring case, so "yes" or "1" give false.
		String sval = propref.get0(bundle, key, Boolean.toString(def));
		return Boolean.parseBoolean(sval);
	}

	public static boolean get(String key, boolean def) {
		return get(null, key, def);
	}

	public static Iterator getKeys(String bundle) {
		return propref.getKeys0(bundle);
	}

	public static void set(ProPref.Mode m, String key, boolean val) {
		propref.set0(m, key, Boolean.toString(val));
	}

    /**
     * Appends a matching locale suffix to the bundle name; a non-matching
     * value is looked up once more as a system property name.
     */
	public static String localizedBundle(String def, String language) {
		String bundle = def;
		String lang = language;
		if (def != null) {
			// If no pattern matches the argument itself, lang becomes System.getProperty(language)
			// and is tested again. A missing property ends the loop, and a failing value that
			// differs from the argument sets lang to null; both cases return def unchanged.
			while (lang != null) {
				char[] firstPatternEnc = "".toCharArray();
				firstPatternEnc[5] ^= 0x2042;
				// The six patterns are tried in order and the first match returns. The first,
				// third and fifth join def and lang with a separator, while the others append lang
				// directly.
				if (lang.matches(Util.PropStoreBundle.M(firstPatternEnc, 15014 << 16 | 0x1468, (short) 4, true))) {
					char[] firstSeparatorEnc = "".toCharArray();
					firstSeparatorEnc[0] ^= 0x5708;
					return def + Util.PropStoreBundle.M(firstSeparatorEnc, 5407 << 16 | 0x617a, (short) 4, false) + lang;
				}
				char[] secondPatternEnc = "".toCharArray();
				secondPatternEnc[7] ^= 0x3542;
				if (lang.matches(Util.PropStoreBundle.M(secondPatternEnc, 11464 << 16 | 0x31ed, (short) 1, false))) {
					return def + lang;
				}
				char[] thirdPatternEnc = "".toCharArray();
				thirdPatternEnc[0] ^= 0x1905;
				if (lang.matches(Util.PropStoreBundle.M(thirdPatternEnc, 5003 << 16 | 0x2379, (short) 4, false))) {
					char[] thirdSeparatorEnc = "".toCharArray();
					thirdSeparatorEnc[0] ^= 0x6fe9;
					return def + Util.PropStoreBundle.M(thirdSeparatorEnc, 29723 << 16 | 0x2ee7, (short) 0, true) + lang;
				}
				char[] fourthPatternEnc = "".toCharArray();
				fourthPatternEnc[25] ^= 0x15de;
				if (lang
						.matches(Util.PropStoreBundle.M(fourthPatternEnc, 14839 << 16 | 0x54a3, (short) 2,
								true))) {
					return def + lang;
				}
				char[] fifthPatternEnc = "".toCharArray();
				fifthPatternEnc[19] ^= 0x493a;
				if (lang.matches(Util.PropStoreBundle.M(fifthPatternEnc, 14817 << 16 | 0x7a76, (short) 1, true))) {
					char[] fifthSeparatorEnc = "".toCharArray();
					fifthSeparatorEnc[0] ^= 0x7c41;
					return def + Util.PropStoreBundle.M(fifthSeparatorEnc, 28285 << 16 | 0x5f97, (short) 3, true) + lang;
				}
				char[] sixthPatternEnc = "".toCharArray();
				sixthPatternEnc[17] ^= 0x622d;
				if (lang
						.matches(Util.PropStoreBundle.M(sixthPatternEnc, 9609 << 16 | 0x102a, (short) 4,
								false))) {
					return def + lang;
				}
				if (lang.equals(language)) {
					lang = System.getProperty(language);
				} else {
					lang = null;
				}// if
			}// while
		}// if
		return bundle;
	}

	public static String localizedBundle(String def, Locale locale) {
		// This check runs only when assertions are enabled.
		assert (def != null && !def.isEmpty());
		String bundle = def;
		if (locale != null) {
			String l;
			// Each part is appended only if the one before it was, so a country without a
			// language, or a variant without a country, is dropped. Example: language de, country
			// CH and an empty variant give def, separator, de, separator, CH.
			if ((l = locale.getLanguage()) != null && !l.isEmpty()) {
				char[] languageSeparatorEnc = "".toCharArray();
				languageSeparatorEnc[0] ^= 0x6c81;
				bundle += Util.PropStoreBundle.M(languageSeparatorEnc, 25326 << 16 | 0xb90, (short) 0, true) + l;
				if ((l = locale.getCountry()) != null && !l.isEmpty()) {
					char[] countrySeparatorEnc = "".toCharArray();
					countrySeparatorEnc[0] ^= 0x3f1d;
					bundle += Util.PropStoreBundle.M(countrySeparatorEnc, 13154 << 16 | 0x4495, (short) 4, true) + l;
					if ((l = locale.getVariant()) != null && !l.isEmpty()) {
						char[] variantSeparatorEnc = "".toCharArray();
						variantSeparatorEnc[0] ^= 0x33ec;
						bundle += Util.PropStoreBundle.M(variantSeparatorEnc, 3619 << 16 | 0x1ab1, (short) 3, false) + l;
					}// if
				}// if
			}// if
		}// if
		return bundle;
	}
}
