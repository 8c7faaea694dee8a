package lib;

/** A media object holding native resources until it is released. */
public abstract class MediaResource {
    /** Frees the native resources; safe to call more than once. */
    public abstract void release();
}
