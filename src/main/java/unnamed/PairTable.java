/*
 * Holds key rows of at least two shorts; lookup returns the values array when any key's first two
 * entries equal the pair, otherwise null.
 */
package unnamed;

public final class PairTable {
   private Object[] keys;
   private Object[] values;

   public PairTable(Object[] keys, Object[] values) {
      super();
      this.keys = keys;
      this.values = values;
   }

   public final Object[] lookup(int first, int second) {
      for(int i = 0; i < this.keys.length; ++i) {
         short[] key;
         if((key = (short[])this.keys[i])[0] == first && key[1] == second) {
            return this.values;
         }
      }

      return null;
   }
}
