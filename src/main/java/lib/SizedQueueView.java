/*
 * Queue view that also reports how many elements it holds.
 */
package lib;

public interface SizedQueueView extends QueueView {
  int size();
}
