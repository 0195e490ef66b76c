package be.dradenia.psb.haplotypeReconstruction.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 *
 * sparse matrix. Rows and columns must be comparable;
 *
 * row, columns sort order is specified by sort order of keys.
 */
public class SparseMatrix<Row extends Comparable<Row>, Col extends Comparable<Col>, Val> {

    /**
     * rows!, each row will be a Map of columns to a value..
     */
    private Map<Row, Map<Col, Val>> matrix;

    /**
     * Kept as a TreeSet, so columns come back in their natural sort order. This set is filled only
     * by put.
     */
    private Set<Col> columnList;

    /**
     * Cached sorted row keys. It is null until first requested and reset to null whenever put
     * creates a new row.
     */
    private Set<Row> rowList;

    public SparseMatrix() {
        this(new HashMap<Row, Map<Col, Val>>());
    }

    public SparseMatrix(Map<Row, Map<Col, Val>> matrix) {
        this.matrix = matrix;



        this.columnList = new TreeSet<Col>();
    }

    /**
     * Set by every put and never cleared here.
     */
    boolean changed = false;

    public void put(Row row, Col col, Val val) {
        Map<Col, Val> r = this.matrix.get(row);
        if (r == null) {
            r = new LinkedHashMap<Col, Val>();

            this.matrix.put(row, r);
            //force for change on rows
            this.rowList = null;
        }
        if (!this.columnList.contains(col)) {
            this.columnList.add(col);
        }
        r.put(col, val);
        changed = true;
    }

    public Val get(Row row, Col col) {
        Map<Col, Val> r = this.matrix.get(row);
        if (r == null) {
            return null;
        }
        return r.get(col);
    }

    /**
     *
     * @return in default sorting order..
     */
    public Set<Row> getRowList() {
        //gets the list
        if (this.rowList == null) {
            // Rebuilt from the current keys only after invalidation. Later calls return this same
            // instance.
            this.rowList = new TreeSet<Row>(matrix.keySet());
        }
        return this.rowList;
    }

    public Set<Col> getColumnList() {
        return this.columnList;
    }
}
