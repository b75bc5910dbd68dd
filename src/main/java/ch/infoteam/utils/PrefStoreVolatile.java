package ch.infoteam.utils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Provides a volitile memory mechanism for storing and retrieving Key/String-value.
 */
class PrefStoreVolatile implements ProPref.KeyValueGet,ProPref.KeyValueSet
{

  private final int _priority;
  Properties _properties = new Properties();

  PrefStoreVolatile(int priority)
  {
    _priority = priority;
  }


  
  /**
   * Returns all the keys for this prop. pref. table
   * @param table Table for which the keys are requested
   * @return Iterator which returns the keys as string objects.
   */
  public Iterator getKeys(String table)
  {
    Enumeration keys = _properties.propertyNames();
    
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
    return _properties.getProperty(key);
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
    char[] name = "".toCharArray();
    name[7] ^= 0x628;
    return Util.PropStoreBundle.M(name,
    29671 << 16 | 0x3a7, (short) 1, true);
  }

  /**
    * @see ch.infoteam.utils.ProPref.KeyValueSet#setString(java.lang.String, java.lang.String)
    */
   public void setString(String key, String value)
   {
      _properties.setProperty(key, value);
   }

}
