// Stand-in for the host platform: entry point of the data-set engine.
package kd.bos.algo;

public class Algo {
    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
