// Stand-in for the host platform's data set: rows to iterate.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
}
