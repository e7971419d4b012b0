package app.data;

/**
 * Visits an OperationList.
 */
public interface ListVisitor<T> {
    void visit(OperationList<T> list);
}
