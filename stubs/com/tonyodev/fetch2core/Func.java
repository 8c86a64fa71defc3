// Stand-in for Fetch2 (com.tonyodev.fetch2core), which is not served: a callback with one result.
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
