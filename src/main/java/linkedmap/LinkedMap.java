/*
 * Keeps key/value entries in a doubly linked chain in the order nodes are appended, and leaves
 * lookup by key to subclasses through findNode. append links nodes at the tail. remove finds a
 * node, notifies each registered iterator, and only then unlinks it, so iterators can step off the
 * node while its links are still intact. Iterators are held as weak keys, so each one stays
 * registered only while something still references it.
 */
package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class LinkedMap implements Iterable {

  public Iterator descendingIterator() {
    DescendingIterator it = new DescendingIterator(tail, head);
    iterators.put(it, Boolean.FALSE);
    return it;
  }

  public Map.Entry first() {
    return head;
  }

  protected abstract Node findNode(Object key);

  //to allow consumers of this class to remove nodes while iterating them
  public MutableIterator mutableIterator() {
    // Unlike the bounded iterators, this one follows next links until null, so it also reaches
    // nodes appended after it was created.
    MutableIterator it = new MutableIterator();
    iterators.put(it, Boolean.FALSE);
    return it;
  }

  public Map.Entry last() {
    return tail;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof LinkedMap))
      return false;
    LinkedMap m = (LinkedMap) o;
    // Once the sizes match, the loop only has to check pairs. Node.equals makes a pair match only
    // when both key and value match, so order counts.
    if (this.size() != m.size())
      return false;
    Iterator thisit = this.iterator();
    Iterator thatit = m.iterator();
    while (thisit.hasNext() && thatit.hasNext()) {
      Map.Entry thisEntry = (Map.Entry) thisit.next();
      Object thatValue = thatit.next();
      if ((thisEntry == null && thatValue != null) || (thisEntry != null && !thisEntry.equals(thatValue)))
        return false;
    }
    return (thisit.hasNext() || thatit.hasNext()) == false;
  }

  // add to tail
  protected Node append(Object key, Object value) {
    Node node = new Node(key, value);
    count++;
    // With no tail, the new node is both head and tail. Bounded iterators made earlier keep their
    // old end node, so they stop before any node appended later.
    if (tail == null) {
      tail = node;
      head = node;
      return node;
    }
    tail.next = node;
    node.prev = tail;
    tail = node;
    return tail;
  }

  public Object remove(Object key) {
    Node n = findNode(key);
    if (n == null)
      return null;
    count--;
    // Listeners run before unlinking, so each iterator still sees n.prev and n.next and can move
    // to a live neighbor.
    if (!this.iterators.isEmpty()) {
      Iterator it = iterators.keySet().iterator();
      while (it.hasNext()) {
        RemovalListener l = (RemovalListener) it.next();
        l.onRemove(n);
      }
    }
    Node parent = n.prev;
    if (parent != null) {
      parent.next = n.next;
    } else
      this.head = n.next;
    Node child = n.next;
    if (child != null) {
      child.prev = parent;
    } else {
      tail = parent;
    }
    n.next = null;
    n.prev = null;
    return n.value;
  }

  @Override
  public int hashCode() {
    // The sum ignores order, so maps that are equal, which requires the same order, still get
    // equal hashes.
    int i = 0;
    for (Object obj : this)
      i += obj.hashCode();
    return i;
  }

  @Override
  public Iterator iterator() {
    AscendingIterator it = new AscendingIterator(head, tail);
    iterators.put(it, Boolean.FALSE);
    return it;
  }

  public int size() {
    return this.count;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    Iterator it = this.iterator();
    while (it.hasNext()) {
      Map.Entry n = (Map.Entry) it.next();
      sb.append(n.toString());
      if (it.hasNext())
        sb.append(", ");
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * a basic doubly-linked list node
   */
  static class Node implements Map.Entry {

    Node(Object key, Object v) {
      this.key = key;
      this.value = v;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this)
        return true;
      if (!(o instanceof Node))
        return false;

      Node other = (Node) o;
      return !(!this.key.equals(other.key) || !this.value.equals(other.value));
    }

    @Override
    public Object getKey() {
      return this.key;
    }

    @Override
    public Object getValue() {
      return this.value;
    }

    @Override
    public int hashCode() {
      return this.key.hashCode() ^ this.value.hashCode();
    }

    @Override
    public Object setValue(Object value) {
      // Key and value are final, so entries are immutable.
      throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public String toString() {
      return key + "=" + value;
    }

    Node next;
    Node prev;
    final Object key;
    final Object value;
  }

  Node head;
  private Node tail; //not accessible from public
  private int count = 0;
  /**
   * to respond to removal of nodes while interating them
   */
  private WeakHashMap iterators = new WeakHashMap();

  // called on node removal to listeners that may shift their pointers
  interface RemovalListener {
    void onRemove(Node n);
  }

  /**
   * allows safe removal while iterating
   */
  private class MutableIterator implements Iterator, RemovalListener {
    private Node current;
    private boolean atStart = true;

    @Override
    public void onRemove(Node removed) {
      // Stepping back to the predecessor makes the next call return the node after the removed
      // one, because the predecessor's next link is rewired just after the listeners run. With no
      // predecessor, the iterator restarts at the new head.
      if (removed == current)
        atStart = (current = current.prev) == null;
    }

    @Override
    public Map.Entry next() {
      if (atStart) {
        atStart = false;
        current = head;
      } else
        current = current != null ? current.next : null;
      return current;
    }

    @Override
    public boolean hasNext() {
      return atStart ? head != null : (current == null ? false : current.next != null);
    }
  }

  private static class DescendingIterator extends LinkedIterator {

    /**
     * Starts at the tail, advances by prev, and stops after head.
     */
    DescendingIterator(Node first, Node last) {
      super(first, last);
    }

    Node successorOf(Node n) {
      return n.next;
    }

    Node predecessorOf(Node n) {
      return n.prev;
    }
  }

  static class AscendingIterator extends LinkedIterator {

    /**
     * Starts at head and stops after tail. advance follows predecessorOf, which here is next,
     * while successorOf steps back toward the start.
     */
    AscendingIterator(Node first, Node last) {
      super(first, last);
    }

    @Override
    Node successorOf(Node n) {
      return n.prev;
    }

    @Override
    Node predecessorOf(Node n) {
      return n.next;
    }
  }

  private abstract static class LinkedIterator implements Iterator, RemovalListener {
    LinkedIterator(Node start, Node last) {
      this.last = last;
      this.current = start;
    }

    abstract Node successorOf(Node n);

    abstract Node predecessorOf(Node n);

    private Node advance() {
      // Returns null once the end node has been returned or when there is no end node, so an
      // iterator over an empty map yields nothing.
      return this.current != this.last && this.last != null ? predecessorOf(this.current) : null;
    }

    @Override
    public void onRemove(Node removed) {
      // A removed end node that is also current ends iteration. A removed end node alone is
      // replaced by its neighbor toward the start. A removed current node is replaced by the node
      // after it: for example, ascending over A, B, C with current B, removing B makes current C.
      if (this.last == removed && removed == this.current)
        this.last = this.current = null;
      if (this.last == removed)
        this.last = successorOf(this.last);
      if (this.current == removed)
        this.current = advance();
    }

    @Override
    public Map.Entry next() {
      Node next = this.current;
      this.current = advance();
      return next;
    }

    @Override
    public boolean hasNext() {
      return this.current != null;
    }

    Node last, current;
  }
}
