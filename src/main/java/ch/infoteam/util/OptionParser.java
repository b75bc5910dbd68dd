package ch.infoteam.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A class for parsing command line options into a Properties list. 
 * Every argument inside of a single or a pair of double quotes or apostrophes
 * counts as a single argument. </br>
 * It is possible to use multiple instances of this class.
 */

public class OptionParser extends Properties
{     
   

   // member object: arguments not recognized by options
   Vector arguments = new Vector();
   
 

   /**
    * @param commandLine the command line
    * @param optionIndicator the indicator for options
    */
   public OptionParser(String commandLine, char optionIndicator)
   {
      this(commandLine.split(f.o(xorChar("", 1, 0x7602), 16041<<16| 0x4615, true, (byte) 3)),
            optionIndicator);
   }
   
   /**
    * Copies the text into a char array with one character XOR-ed by the mask.
    * @param text the text to copy
    * @param index position of the character to change
    * @param mask the value to XOR the character with
    * @return the changed char array
    */
   private static char[] xorChar(String text, int index, int mask)
   {
      char[] array = text.toCharArray();
      array[index] ^= mask;
      return array;
   }


   /**
    * @param args the arguments passed in a String Array as used by the java.lang.main 
    * @param optionIndicator the indicator for options
    */
   public OptionParser(String[] args, char optionIndicator)
   {
      String name = null;

      

      for (int i = 0; i < args.length; i++)
      {
         if (args[i].length() > 0 && args[i].charAt(0) == optionIndicator)
         {
            name = args[i].substring(1);

            setProperty(name, "");
         }
         else
         {
            String s = args[i];

            
            

            if (s.length() > 0
                  && (s.charAt(0) == 0x27 | s.charAt(0) == 0x22))
            {
               
               // join the following arguments until the closing quote;
               // a lone quote is an opening quote, not a closed one
               while (s.length() == 1 || s.charAt(s.length() - 1) != s.charAt(0))
               {

                  i++;


                  if (i < args.length)
                  {
                     s = s + lc.e(xorChar("", 0, 0x9aa),
                     27675 << 16 | 0x1afd, (short) 4, (short) 4) + args[i];
                  }
                  else 
                  {
                     // no closing quote: only the opening one is dropped
                     s = s + s.charAt(0);
                     break;
                  }
               }



               s = s.substring(1, s.length() - 1);

            }


            

            if (name != null)
            {
               setProperty(name, s);
               name = null;
            }
            else
            {
               arguments.add(s);
            }
         }
      }
   }

      

   /**
    * get an option with a default, if option is not defined
    * @param name of the option
    * @param defaultValue to return if option is not defined
    * @return the value as String
    */
   public String getOption(Object name, String defaultValue)
   {
      try
      {
         return get(name).toString();
      }
      catch (Exception e)
      {
         return defaultValue;
      }
   }

   /**
    * get an option with a default, if option is not defined
    * @param name of the option
    * @param defaultValue to return if option is not defined
    * @return the value as int
    */
   public int getOption(Object name, int defaultValue)
   {
      try
      {
         return Integer.parseInt((String) get(name));
      }
      catch (Exception e)
      {
         return defaultValue;
      }
   }

   /**
    * @param name of an possible option
    * @return true if the option is contained
    */
   public boolean isDefined(Object name)
   {
      return containsKey(name);
   }

   /**
    * get a String argument at a position
    * @param position of the argument
    * @return the value as String
    */
   public String getArgument(int position)
   {
      try
      {
         return (String) arguments.elementAt(position);
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * get an argument at a position as int
    * @param position of the argument
    * @return the value as int
    */
   public int getInteger(int position)
   {
      try
      {
         return Integer.parseInt((String) arguments.elementAt(position));
      }
      catch (Exception e)
      {
         return -1;
      }
   }

   /**
    * get the number of arguments
    * @return number of arguments
    */
   public int getArgumentNumber()
   {
      return arguments.size();
   }

   
   /**
    * just a quick test of the function
    */
   public static class Tester
   {
      public static void main(String[] args)
      {
         new Tester(args);
      }

      public Tester(String[] args)
      {
         String file = lc.e(xorChar("", 1, 0x2e25),
         18503 << 16 | 0x716c, (short) 2, (short) 4);

         String[] argsTest = new String[]
         { lc.e(xorChar("", 1, 0x44b3),
         30767 << 16 | 0x5627, (short) 4, (short) 1)
               , "",
               lc.e(xorChar("", 0, 0x63cf),
               4329 << 16 | 0x2fc8, (short) 1, (short) 4), lc.e(xorChar("", 0, 0x319),
               13644 << 16 | 0x3463, (short) 4, (short) 3)};

         OptionParser o;

         if (args.length == 1)
         {
            System.out.println(lc.e(xorChar("", 14, 0x4890),
            16232 << 16 | 0x7de3, (short) 5, (short) 0));
            o = new OptionParser(argsTest, '-');
         }
         else if (args.length > 1)
         {
            System.out.println(lc.e(xorChar("", 16, 0x77c5),
            4358 << 16 | 0x43ec, (short) 2, (short) 4));
            o = new OptionParser(args, '-');
         }
         else
         {
            System.out.println(lc.e(xorChar("", 11, 0x5d43),
            16674 << 16 | 0x52ed, (short) 2, (short) 2));
            System.out.println(file);
            o = new OptionParser(file, '-');
         }

         Enumeration keys = o.keys();


         while (keys.hasMoreElements())
         {
            Object key = keys.nextElement();
            System.out.println(lc.e(xorChar("", 0, 0x653c),
            31448 << 16 | 0x4ab0, (short) 1, (short) 0) + key + o.isDefined(key));
            System.out.println(lc.e(xorChar("", 0, 0x78cf),
            24949 << 16 | 0x6ca6, (short) 5, (short) 2) + key + o.getOption(key, lc.e(xorChar("", 10, 0x44e),
            22631 << 16 | 0x727f, (short) 1, (short) 2)));
            System.out.println(lc.e(xorChar("", 0, 0x1ada),
            1692 << 16 | 0x3128, (short) 2, (short) 2) + key + o.getOption(key, 1965));
            System.out.println();
         }

         String key = lc.e(xorChar("", 0, 0x17d6),
         3242 << 16 | 0x43f2, (short) 1, (short) 1);
         System.out.println(lc.e(xorChar("", 0, 0x242d),
         32527 << 16 | 0x3cf8, (short) 1, (short) 0) + key + o.isDefined(key));
         System.out.println(lc.e(xorChar("", 0, 0x5422),
         2674 << 16 | 0x6015, (short) 5, (short) 3) + key + o.getOption(key, lc.e(xorChar("", 11, 0x3584),
         14114 << 16 | 0x49f2, (short) 4, (short) 4)));
         System.out.println(lc.e(xorChar("", 0, 0x17b3),
         5334 << 16 | 0x254d, (short) 5, (short) 0) + key + o.getOption(key, 1965));
         System.out.println();

         for (int i = 0; i < o.getArgumentNumber(); i++)
         {
            System.out.println(o.getArgument(i));
            System.out.println(lc.e(xorChar("", 4, 0x167),
            22728 << 16 | 0x1b9d, (short) 5, (short) 3) + o.getInteger(i));
         }

      }
   }

}
