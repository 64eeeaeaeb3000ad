// Stand-in for the host platform: the factory of row-set builders.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import host.MemDataSet;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object[] row) {
                rows.add(row);
                return this;
            }

            @Override
            public DataSet build() {
                return new MemDataSet(meta, rows);
            }
        };
    }
}
