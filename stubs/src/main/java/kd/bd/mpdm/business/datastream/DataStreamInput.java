// Replacement of the outside module kd.bd.mpdm datastream (not the host platform): a stream input over the
// rows of a data set.
package kd.bd.mpdm.business.datastream;

import kd.bos.algo.DataSet;

public class DataStreamInput {
    private final DataSet dataSet;

    public DataStreamInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    DataSet getDataSet() {
        return dataSet;
    }
}
