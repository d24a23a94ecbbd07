/**
 * Growable list of three-int records: add appends a record holding its third value, and setLast
 * then fills the first and second of that newest record, so calls must come in that order.
 */
final class TripleList {
   
   private  int size, growth;
   private  int[] data;
   
   public final void clear ()
   {
      // Keeps the array, so later adds overwrite the old records.
      size = 0;
   }
   
   public TripleList ()
   {
      size = 0;
      growth = 128;
      data = new int [growth * 3];
   }
   
   public final void add (int value)
   {
      int len = size * 3, node = data.length / 3;
      if (size >= node)
      {
         int[] tmp = data;
         data = new int [(node + growth) * 3];
         for (int i = 0; i < len; i++)
            data [i] = tmp [i];
      }
      data [len + 2] = value;
      size++;
   }
   
   public final void setLast (int first, int second) {
      int a = (size - 1) * 3;
      data [a] = first;
      data [a + 1] = second;
   }
   
   public final int getFirst (int i) { return data [i * 3]; }
   public final int getSecond (int i) { return data [i * 3 + 1]; }
   public final int getThird (int i) { return data [i * 3 + 2]; }
   /**
    * Difference of the first and second values of record i.
    */
   public final int getDescent (int i) { return data [i * 3] - data [i * 3 + 1]; }
   
   public final int size () { return size; }
}
