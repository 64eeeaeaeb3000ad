// Stand-in for the host platform: an in-memory row set read through a cursor.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    /** An independent cursor over the same rows. */
    DataSet copy();

    boolean isEmpty();

    int count(String field, boolean distinct);

    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    GroupbyDataSet groupBy(String[] fields);

    DataSet filter(String expression);

    JoinDataSet join(DataSet right);

    RowMeta getRowMeta();

    @Override
    void close();
}
