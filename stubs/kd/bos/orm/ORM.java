// Stand-in for the host platform's ORM: a page of query rows as a data set, and a row count.
package kd.bos.orm;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    private static final AtomicInteger OPEN_DATA_SETS = new AtomicInteger();

    /** Data sets handed out and not yet closed, each holding a cursor as the database's would. */
    public static int openDataSets() {
        return OPEN_DATA_SETS.get();
    }

    public static ORM create() {
        return new ORM();
    }

    /** The query rows from index from (0-based), at most length of them. */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
            int from, int length) {
        List<DynamicObject> rows = QueryServiceHelper.query(entity, fields, filters, orderBy);
        List<Row> page = rows.stream().skip(from).limit(length).map(row -> (Row) row::getLong).collect(Collectors.toList());
        OPEN_DATA_SETS.incrementAndGet();
        return new DataSet() {
            private boolean closed;

            public Iterator<Row> iterator() {
                return page.iterator();
            }

            public void close() {
                if (!closed) {
                    closed = true;
                    OPEN_DATA_SETS.decrementAndGet();
                }
            }
        };
    }

    public int count(String algoKey, String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, fields, filters).size();
    }
}
