/**
 * Keeps an append-only, growable list of char arrays that are read back by insertion index and
 * found by linear search. Entries are added either as the caller's own array or as fresh copies of
 * a StringBuffer or String. indexOf returns the first position whose entry RichText.equalsChars
 * matches against the key, or -1.
 */
final class CharStringTable
{

   private  int count, growth;
   private  char[][] entries;

   public CharStringTable (int size)
   {
      // Rounds the requested capacity up to a multiple of 128, never below 128; for example 200
      // gives 256 and 0 gives 128.
      int length = 128;
      while (length < size)
         length += 128;
      growth = 256;
      entries = new char [length][];
   }
   public CharStringTable ()
   {
      growth = 256;
      entries = new char [0x1080][];
   }

   public final int indexOf (char[] key)
   {
      int k = -1;
      boolean found = false;
      for (int i = 0; (i < count) && !found; i++)
         if (RichText.equalsChars (key, entries [i]))
         {
            k = i;
            found = true;
         }

      return k;
   }

   public final void add (char[] value)
   {
      int node = entries.length;
      // When every slot is full, the array grows by growth (256) slots, and the old array's
      // references are cleared after copying.
      if (count >= node)
      {
         char[][] tmp = entries;
         entries = new char [node + growth][];
         for (int i = 0; i < count; i++)
         {
            entries [i] = tmp [i];
            tmp [i] = null;
         }
      }
      // Stores the caller's array itself, so later changes to that array show up in the table.
      entries [count] = value;
      count++;
   }

   public final void addBuffer (StringBuffer sb)
   {
      int node = entries.length;
      if (count >= node)
      {
         char [][] tmp = entries;
         entries = new char [node + growth][];
         for (int i = 0; i < count; i++)
         {
            entries [i] = tmp [i];
            tmp [i] = null;
         }
      }
      entries [count] = new char [sb.length()];
      for (int i = 0; i < sb.length(); i++)
         entries [count] [i] = sb.charAt (i);
      count++;
   }

   public final void addString (String str)
   {
      int node = entries.length;
      if (count >= node)
      {
         char [][] tmp = entries;
         entries = new char [node + growth][];
         for (int i = 0; i < count; i++)
         {
            entries [i] = tmp [i];
            tmp [i] = null;
         }
      }
      entries [count] = new char [str.length()];
      for (int i = 0; i < str.length(); i++)
         entries [count] [i] = str.charAt (i);
      count++;
   }

   public final char[] get (int index) { return entries [index]; }
   public final String getString (int index)
   {
      return new String (entries[index]);
   }
   public final int size() { return count; }
}
