/*
 * Keeps key/string pairs in a Properties table that is mirrored to one file, acting as a readable
 * and writable preference store with a fixed priority. The constructor picks plain or XML format
 * from the file name, creates the parent directories and loads the file if it exists. After that,
 * reads come only from memory, and each changing setString rewrites the whole file. Table and
 * user-or-system arguments are ignored.
 */
package ch.infoteam.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

class PrefStoreFile implements ProPref.KeyValueGet, ProPref.KeyValueSet
{
   private final int _priority;

   private Properties _properties = new Properties();

   private File _file = null;

   private boolean _XML;

   private String _fileName;

   public PrefStoreFile(int priority, File file) throws IOException
   {
      _XML = false;
      _priority = priority;
      _file = file;


      // The lowercased file name is tested with endsWith against the string returned by
      // Util.PropStoreBundle.M; a match makes every later load and store use the XML form.
      char[] xmlSuffix = "".toCharArray();
      xmlSuffix[3] ^= 0x7786;
      //NOI18N
      _XML = _file.getName().toLowerCase().endsWith(Util.PropStoreBundle.M(xmlSuffix,
      29849 << 16 | 0x750d, (short) 0, false));

      // Directories are created up front so that a later setString can open the file for writing
      // even when the file does not exist yet.
      _file.getParentFile().mkdirs();

      // A missing path, or one that is a directory, leaves the table empty instead of failing.
      if (_file.exists() && _file.isFile())
      { try (FileInputStream in = new FileInputStream(_file))
         {
            if (_XML)
            {
               _properties.loadFromXML(in);
            }
            else
            {
               _properties.load(in);
            }
         }
         catch (FileNotFoundException fnfe)
         {
            // Both read failures are rethrown as IOException with the absolute path, so the caller
            // sees which file failed.
            char[] prefix = "".toCharArray();
            prefix[0] ^= 0x62cc;
            char[] suffix = "".toCharArray();
            suffix[0] ^= 0x1f62;
            throw new IOException(Util.PropStoreBundle.M(prefix,
            18258 << 16 | 0xc, (short) 5, false) + _file.getAbsolutePath()
                  + Util.PropStoreBundle.M(suffix,
                  26560 << 16 | 0x4223, (short) 1, false));
         }
         catch (IOException ioe)
         {
            char[] prefix = "".toCharArray();
            prefix[2] ^= 0x7157;
            char[] suffix = "".toCharArray();
            suffix[15] ^= 0x2d02;
            throw new IOException(Util.PropStoreBundle.M(prefix,
            18152 << 16 | 0x6a36, (short) 5, true) + _file.getAbsolutePath()
                  + Util.PropStoreBundle.M(suffix,
                  15611 << 16 | 0x2ef2, (short) 1, false));
         }
      }

      _fileName = _file.getAbsolutePath();
   }

   public Iterator getKeys(String table)
   {
      // The names are copied into a new Vector, so the returned iterator is a snapshot of the keys
      // at call time.
      Enumeration keys = _properties.propertyNames();

      Vector v = new Vector();

      while (keys.hasMoreElements())
      {
         v.add(keys.nextElement());
      }

      return v.iterator();
   }

   public String getString(String table, String key)
   {
      return _properties.getProperty(key);
   }


   public int getPriority()
   {
      return _priority;
   }

   public String getName(String userOrSystem)
   {
      return _fileName;
   }


   public void setString(String key, String value)
   {
      // setProperty returns the previous value. When it equals the new value, the file is left
      // untouched; a new key or a changed value truncates and rewrites the whole file.
      Object worker = _properties.setProperty(key, value);

      if (worker != null && ((String) worker).equals(value))
      {}
      else
      { try (FileOutputStream out = new FileOutputStream(_file))
         {
            if (_XML)
            {
               char[] comment = "".toCharArray();
               comment[4] ^= 0x2c86;
               _properties.storeToXML(out,
                     Util.PropStoreBundle.M(comment,
               12219 << 16 | 0x2fab, (short) 3, false));
            }
            else
            {
               char[] comment = "".toCharArray();
               comment[6] ^= 0x2f46;
               _properties.store(out,
                     Util.PropStoreBundle.M(comment,
               23469 << 16 | 0x745e, (short) 5, true));
            }

         }

         catch (IOException ioe)
         {
            // Wrapped unchecked because setString declares no checked exception; by this point the
            // in-memory table already holds the new value.
            throw new UncheckedIOException(ioe);
         }
      }
   }
}
