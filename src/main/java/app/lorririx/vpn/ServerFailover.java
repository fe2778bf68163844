package app.lorririx.vpn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Tries servers in priority order until one connects.
 */
final class ServerFailover {
  static final class CleanupFailure extends Provisioner.Failure {
    CleanupFailure() {
      super(R.string.auto_server_cleanup_failed);
    }
  }

  interface Attempt {
    void connect(ServerCatalog.Server server) throws Exception;
  }

  /**
   * @return the server that came up
   * @throws Exception the last attempt's exception if all failed
   */
  static ServerCatalog.Server connect(
      List<ServerCatalog.Server> ordered, Attempt attempt)
      throws Exception {
    // The list is copied so the caller's list is left unsorted.
    List<ServerCatalog.Server> order =
        new ArrayList<>(ordered);
    order.sort(Comparator.comparingInt(one -> one.priority));
    if (order.isEmpty()) throw new Provisioner.Failure(R.string.no_server_yet);
    for (int index = 0; ; index++) {
      try {
        attempt.connect(order.get(index));
        return order.get(index);
      } catch (Provisioner.Refused refused) {
        // A refusal stops the failover.
        throw refused;
      } catch (CleanupFailure stuck) {
        // A failed cleanup stops the failover.
        throw stuck;
      } catch (InterruptedException cancelled) {
        throw cancelled;
      } catch (Exception failed) {
        // Other failures move on to the next server. Only the last server's exception reaches the
        // caller.
        if (index + 1 == order.size()) throw failed;
      }
    }
  }
}
