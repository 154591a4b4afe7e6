// Stand-in for the host platform: the scope of data sets and streams (nothing to release here).
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
