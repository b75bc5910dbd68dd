package ch.infoteam.utils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

class PropStoreBundle implements ProPref.KeyValueGet
{
   private ResourceBundle myBundle = null;

   private final int _priority;

   private String _bundleName;

   public PropStoreBundle(int priority, String bundle)
   {
      _priority = priority;
      _bundleName = bundle;

      String country = null;
      String lang = null;
      Locale l = Locale.getDefault();
      String bundleGiven = bundle;
      
      char[] languageAndCountry = "".toCharArray();
      languageAndCountry[14] ^= 0x1cfc;
      if (bundle.matches(Util.PropStoreBundle.M(languageAndCountry,
            14415 << 16 | 0x4983, (short) 2, false)))
      {
         country = bundle.substring(bundle.length() - 2);
         lang = bundle.substring(bundle.length() - 5,
               bundle.length() - 3);
         l = new Locale(lang, country);
         bundleGiven = bundle.substring(0, bundle.length() - 6);
      }
      else
      {
         char[] languageOnly = "".toCharArray();
         languageOnly[5] ^= 0xeb9;
         if (bundle.matches(Util.PropStoreBundle.M(languageOnly,
               9384 << 16 | 0x19e4, (short) 1, false)))
         {
            lang = bundle.substring(bundle.length() - 2);
            l = new Locale(lang);
            bundleGiven = bundle.substring(0, bundle.length() - 3);
         }
      }
      
    myBundle = ResourceBundle.getBundle(bundleGiven, l); 
          
    
    
    }

   /**
    * Returns all the keys for this prop. pref. table
    * @param table Table for which the keys are requested
    * @return Iterator which returns the keys as string objects.
    */
   
   public Iterator getKeys(String table)
   {
      Enumeration keys = myBundle.getKeys();

      Vector v = new Vector();

      while (keys.hasMoreElements())
      {
         v.add(keys.nextElement());
      }

      return v.iterator();
   }

   /**
    * returns a string
    * @param table a node. e.g. name of the properties table or resource-bundle
    * @param key a key
    * @return the string
    */
   
   public String getString(String table, String key)
   {
      try
      {
         return myBundle.getString(key);
      }
      catch (MissingResourceException mre)
      {
         return null;
      }
   }

   /**
    * Resource bundles are read-only, so the value is not stored.
    */
   public void setString(String key, String value)
   {
   }

   /**
    * Return the priority of this prop. pref. type.
    * Every prop. pref. type has an associated priority.
    * @return the priority
    */
   
   public int getPriority()
   {
      return _priority;
   }

   /**
    * Returns a name for this prop. pref. type.
    * @param userOrSystem e.g. system or user
    * @return Name for this prop. pref. type
    */
   
   public String getName(String userOrSystem)
   {
      return _bundleName;
   }

  
   
}
