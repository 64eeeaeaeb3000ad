// Stand-in for the host platform: a grouping of a row set.
package kd.bos.algo;

public interface GroupbyDataSet {
    /** Adds the column "count" with the number of rows of each group. */
    GroupbyDataSet count();

    DataSet finish();
}
