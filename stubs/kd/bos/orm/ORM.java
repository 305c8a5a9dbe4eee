// Stand-in for the host platform's ORM: a page of query rows as a data set, and a row count.
package kd.bos.orm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The query rows from index from (0-based), at most length of them. */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
            int from, int length) {
        List<DynamicObject> rows = QueryServiceHelper.query(entity, fields, filters, orderBy);
        List<Row> page = rows.stream().skip(from).limit(length).map(row -> (Row) row::getLong).collect(Collectors.toList());
        return page::iterator;
    }

    public int count(String algoKey, String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, fields, filters).size();
    }
}
