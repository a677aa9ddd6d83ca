package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.Table;

/** Stand-in for the platform's join builder of a DataSetX: on(...) pairs ANDed, then select(left, right). */
public class JoinDataSetX {
    private final Table left;
    private final Table right;
    private final boolean leftOuter;
    private final List<String[]> on = new ArrayList<>();

    JoinDataSetX(Table left, Table right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(Table.join(left, right, leftOuter, on, leftFields, rightFields));
    }
}
