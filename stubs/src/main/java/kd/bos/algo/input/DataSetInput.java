package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/** Stand-in for the platform's DataSetInput: an existing DataSet as a job input. */
public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public DataSet load() {
        return dataSet;
    }
}
