package kd.bos.algo;

/** Stand-in for the platform's data engine input: something a job can load as a DataSet. */
public interface Input {
    DataSet load();
}
