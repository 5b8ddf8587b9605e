/*
 * Double-dispatch target for expression nodes: subclasses such as BinaryExpr and ConditionalExpr
 * call their own overload from accept, and Indexing is visited here as well. Adding a node kind
 * means adding an overload here, which every implementing visitor must then provide.
 */
package tordarex.sampl.ast;

/** Interface for visitors of AST (expression) nodes. */
public interface ExprVisitor {
    void visit(NumericLiteral e);
    void visit(StringLiteral e);
    void visit(SetLiteral e);
    void visit(Reference p);
    void visit(IndexDef e);
    void visit(SubscriptExpr e);
    void visit(SuffixExpr e);
    void visit(CallExpr o);
    void visit(ParenExpr p);
    void visit(UnaryExpr e);
    void visit(BinaryExpr e);
    void visit(RangeExpr o);
    void visit(IteratedExpr o);
    void visit(IndexedExpr o);
    void visit(Indexing o);
    void visit(ConditionalExpr o);
    void visit(DoubleInequalityExpr o);
    void visit(PiecewiseLinearExpr o);
    void visit(NetExpr o);
    void visit(NumberOfExpr o);
    void visit(ImplicationExpr o);
}
