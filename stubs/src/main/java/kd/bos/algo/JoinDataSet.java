package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.Table;

/** Stand-in for the platform's join builder of a DataSet: on(...) pairs ANDed, select(left, right), finish(). */
public class JoinDataSet {
    private final Table left;
    private final Table right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(Table left, Table right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        return new DataSet(Table.join(left, right, type == JoinType.LEFT, on, leftSelect, rightSelect));
    }
}
