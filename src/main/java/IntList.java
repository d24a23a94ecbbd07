/**
 * Growable list of ints with index access, removal from the end or at an index, and growth by a
 * fixed step when full.
 */
final class IntList
{
   private int size, growth;
   private int[] data;

   public final void removeAt (int index)
   {
      // Shifts later values one place left; for example [4,7,9] with index 0 becomes [7,9].
      for (int k = index + 1; k < size; k++) data [k - 1] = data [k];
      size--;
   }

   public IntList (int capacity)
   {
      size = 0;
      // The initial capacity is also the step by which add enlarges the array.
      growth = capacity;
      data = new int [capacity];
   }

   public IntList ()
   {
      size = 0;
      growth = 128;
      data = new int [1024];
   }

   public final void removeLast ()
   {
      if (size > 0)
         size--;
   }

   public final void set (int value, int index)
   {
      data [index] = value;
   }

   public final void add (int value)
   {
      int len = data.length;
      if (size >= len)
      {
         int[] tmp = data;
         data = new int [len + growth];
         for (int i = 0; i < size; i++)
         {
            data [i] = tmp [i];
         }
      }
      data [size] = value;
      size++;
   }

   public final int get (int index) { return data [index]; }
   public final int size() { return size; }
}
