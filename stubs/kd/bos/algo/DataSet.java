// Stand-in for the host platform's data set: rows to iterate, holding a database cursor until closed.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    void close();
}
