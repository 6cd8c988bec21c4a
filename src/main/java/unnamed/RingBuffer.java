/*
 * Fixed-capacity circular queue: enqueue writes at tail and dequeue reads at head, both wrapping
 * modulo the array length, while size tracks the filled slots. It throws RuntimeException on a
 * full enqueue, an empty dequeue, or bad construction input.
 */
package unnamed;

public final class RingBuffer {
   private Object[] items;
   private int head = 0;
   private int tail = 0;
   private int cursor;
   public int size;

   public RingBuffer(int capacity) {
      super();
      if(1 <= capacity) {
         this.items = new Object[capacity];
      } else {
         throw new RuntimeException();
      }
   }

   public RingBuffer(Object[] items) {
      super();
      if(items != null) {
         this.items = items;
         // Wrapping an existing array counts every slot as filled, with head and tail both 0.
         this.size = items.length;
      } else {
         throw new RuntimeException();
      }
   }

   public final void enqueue(Object item) {
      int next = (this.tail + 1) % this.items.length;
      if(this.size < this.items.length) {
         this.items[this.tail] = item;
         this.tail = next;
         ++this.size;
      } else {
         throw new RuntimeException();
      }
   }

   public final Object dequeue() {
      int next = (this.head + 1) % this.items.length;
      if(this.size > 0) {
         Object item = this.items[this.head];
         // The slot is nulled so the queue keeps no reference to a removed item.
         this.items[this.head] = null;
         this.head = next;
         --this.size;
         return item;
      } else {
         throw new RuntimeException();
      }
   }

   public final Object getAt(int index) {
      // index counts from the oldest item and is not checked against size.
      return this.items[(this.head + index) % this.items.length];
   }

   public final void clear() {
      while(this.size > 0) {
         this.dequeue();
      }

      this.size = 0;
      this.cursor = 0;
      this.tail = 0;
      this.head = 0;
   }

   // cycles through the stored items, wrapping back to the first one
   public final Object next() {
      Object item = this.items[(this.head + this.cursor) % this.items.length];
      this.cursor = (this.cursor + 1) % this.items.length;
      // With 3 items in a capacity of 5, successive calls return the items at offsets 0, 1, 2,
      // then 0 again from head.
      if(this.cursor > this.size - 1) {
         this.cursor = 0;
      }

      return item;
   }
}
