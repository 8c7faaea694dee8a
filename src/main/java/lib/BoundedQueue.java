package lib;

/**
 * Queue that never rejects: when full, it evicts from the head to make room.
 */
public final class BoundedQueue extends QueueBuffer {
  /**
   *
   * @param maxCapacity -
   * @param evictor - is an optional function the offer() method
   *               will pass evicted entries onward to for disposal or elsewhere
   */
  public BoundedQueue(int maxCapacity, SpanVisitor evictor) {
    super(maxCapacity);
    this.evictor = evictor;
  }

  /**
   * @param r -
   * @return this
   */
  @Override
  public final ElementQueue put(Object r) {
    // Evicts the head until the offer succeeds; the evictor gets 0 and the evicted element.
    if (evictor == null)
      while (!super.offer(r))
        super.poll();
    else
      while (!super.offer(r))
        evictor.accept(0, super.poll(), null);

    return this;
  }

  @Override
  public final boolean offer(Object r) {
    put(r);
    // Always true, since put evicts until the element fits.
    return true;
  }

  @Override
  public final ElementQueue addAll(Iterable source) {
    for (Object o : source)
      put(o);

    return this;
  }

  private final SpanVisitor evictor;
}
