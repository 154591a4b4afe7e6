// Replacement of the outside module kd.bd.mpdm datastream (not the host platform): the output side of
// a stream. ExecutionEnvironment.output(stream, out) registers it; commit() calls write once per row
// of the stream, in order (values in the order of the stream's RowMeta), then finish() once.
package kd.bd.mpdm.business.datastream;

public interface DataStreamOutput {
    void write(Object[] row);

    default void finish() {
    }
}
