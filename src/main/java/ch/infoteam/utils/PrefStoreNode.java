/*
 * Reads and writes key/string pairs in one java.util.prefs node under the user or system root,
 * with a fixed priority; each write is flushed immediately.
 */
package ch.infoteam.utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

class PrefStoreNode implements ProPref.KeyValueGet, ProPref.KeyValueSet
{
   private final int _priority;

   private Preferences _node = null;

   public PrefStoreNode(int priority, String userOrSystem, String node)
   {
      _priority = priority;

      char[] userMode = "".toCharArray();
      userMode[1] ^= 0x4916;
      // Only an exact match of userOrSystem with the string from M selects the user tree; any
      // other value falls back to the system tree.
      if (userOrSystem.equals(Util.PropStoreBundle.M(userMode,
            11483 << 16 | 0x36a9, (short) 0, false)))
      {
         _node = Preferences.userRoot().node(node);
      }
      else
      {
         _node = Preferences.systemRoot().node(node);
      }
   }

   public Iterator getKeys(String table)
   { try
      {
         String[] keys =
            _node.keys();
         return Arrays.asList(keys).iterator();
      }
      catch (BackingStoreException bse)
      {
         // A backing-store failure yields an empty iterator instead of an exception.
         return new Vector().iterator();
      }
   }

   public String getString(String table, String key)
   {
      return _node.get(key, null);
   }


   public int getPriority()
   {
      return _priority;
   }

   public String getName(String userOrSystem)
   {
      return _node.absolutePath();
   }

   public void setString(String key, String value)
   { try
      {
         _node.put(key, value);
         // Flushing after each put pushes the change out at once; any failure is rethrown
         // unchecked.
         _node.flush();
      }
      catch (Exception e)
      {
         throw new IllegalStateException(e);
      }
   }
}
