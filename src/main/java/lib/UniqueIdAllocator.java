package lib;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random non-zero ids that are unique among those not yet released (session ids).
 */
final class UniqueIdAllocator {
    private final SecureRandom random = new SecureRandom();
    private final Set<Long> used = new HashSet<Long>();

    synchronized long allocate() {
        long id;
        // Zero is never handed out; a draw that hits an id still in use is retried.
        do {
            id = random.nextLong();
        } while (id == 0 || !used.add(id));
        return id;
    }

    /**
     * Releasing an id that is not in use changes nothing.
     */
    synchronized void release(Long id) {
        used.remove(id);
    }
}
