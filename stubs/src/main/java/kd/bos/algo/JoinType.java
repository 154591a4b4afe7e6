// Stand-in for the host platform: join kinds of data streams.
package kd.bos.algo;

public enum JoinType {
    INNER
}
