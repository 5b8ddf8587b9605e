/*
 * Visitor over the whole tree: it inherits the expression and declaration overloads and adds one
 * for each statement node, plus ColGroup and Option. Decl and Expr forward their ASTVisitor accept
 * to those inherited overloads.
 */
package tordarex.sampl.ast;

/** Interface for visitors of AST nodes. */
public interface ASTVisitor extends ExprVisitor, DeclVisitor {
    void visit(ColGroup n);
    void visit(EmptyStmt n);
    void visit(BasicStmt n);
    void visit(OptionStmt n);
    void visit(CheckStmt n);
    void visit(LetStmt n);
    void visit(FixStmt n);
    void visit(IfStmt n);
    void visit(ForStmt n);
    void visit(RepeatStmt n);
    void visit(JumpStmt n);
    void visit(CompoundStmt n);
    void visit(OutputStmt n);
    void visit(ReadStmt n);
    void visit(TableIOStmt n);
    void visit(Option n);
    void visit(DropRestoreStmt n);
}
