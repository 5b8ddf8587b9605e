/*
 * Double-dispatch target for declarations: subclasses such as ConstraintDecl and CheckDecl call
 * the overload for their own class from accept, so implementers need one method per kind.
 */
package tordarex.sampl.ast;

/** Interface for visitors of component declaration nodes. */
public interface DeclVisitor {
    void visit(SetDecl decl);
    void visit(ParameterDecl decl);
    void visit(VariableDecl decl);
    void visit(ObjectiveDecl decl);
    void visit(ConstraintDecl decl);
    void visit(ProblemDecl decl);
    void visit(CheckDecl decl);
    void visit(TableDecl decl);
    void visit(TreeDecl decl);
    void visit(SuffixDecl decl);
    void visit(EnvironDecl decl);
}
