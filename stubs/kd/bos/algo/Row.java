// Stand-in for the host platform's data set row: fields read by name.
package kd.bos.algo;

public interface Row {

    Long getLong(String field);
}
