/*
 * Parses SAMPL model, command and data text and reports each construct to an Action, using a Lexer
 * that is switched between default, filename, option, comment and data modes as the grammar
 * requires. parse runs a loop that sends each top-level token either to the declaration and
 * statement parsers or, while parsingData is set, to the data-section parsers. Expressions are
 * built by precedence climbing in parseExpr and parseRhsOfBinaryExpr on top of parseUnaryExpr.
 * Every parser reads the lookahead from the token field and leaves it on the first token it did
 * not consume. A DiagnosticException caught in parse is reported, and then tokens are skipped
 * until a likely statement start.
 */
package tordarex.sampl.parser;

import tordarex.sampl.DiagnosticException;
import tordarex.sampl.DiagnosticHandler;
import tordarex.sampl.Precedence;
import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Condition;
import tordarex.sampl.ast.ConditionalExpr;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.Stmt;
import tordarex.sampl.parser.Action.Redirection;
import tordarex.sampl.parser.Action.ReferenceKind;
import tordarex.sampl.parser.Action.Subscript;
import tordarex.sampl.parser.Lexer.Mode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static tordarex.sampl.parser.TokenKind.*;

public final class Parser {
  /**
   * Source of tokens. Its position and data describe the token whose kind is held in token, so
   * createToken, getTokenPosition and getTokenData all refer to the current lookahead.
   */
  private Lexer lexer;
  /**
   * Kind of the lookahead token. Each parse method starts with it on its first token and returns
   * with it on the first token it did not consume. It is null until parse lexes the first token.
   */
  private TokenKind token;
  /**
   * Receives every parsed construct. The parser keeps no tree of its own: the Expr, Stmt, Indexing
   * and DeclAction values the action returns are passed back into later action calls.
   */
  private Action action;
  /**
   * Gets the DiagnosticExceptions caught in parse and in consumeTokenWithRecovery. It also gets
   * the IOException message when a file source cannot be opened.
   */
  private DiagnosticHandler diagHandler;
  /**
   * While true, the main loop in parse reads data statements: set, param, var and include-like
   * commands. parse sets it from its argument, and a bare `data;` switches it on. An unrecognised
   * data token or error recovery clears it.
   */
  private boolean parsingData;
  /**
   * Set by setSkipLists. parseTemplateItemList then consumes template items without collecting
   * them and passes a null list to the action.
   */
  private boolean skipLists;


  /**
   * Position that means "no position". It is the semicolon position given to onDeclEnd and
   * onRepeatStmt when none was read, the offset of a file-open error, and the value
   * parseSetTemplate returns when no transpose marker was read.
   */
  public static int NOPOS = -1;

  ///
  /// Flags that determine context of which the expression is parsed.
  ///

  private static final int OPTIONAL = 0x1;

  /**
   * The flags are or-ed together into the flags argument of parseExpr, parseUnaryExpr and
   * parseExprList. INDEX makes parseNameExpr return an ALLOW_INDEX reference for a plain name
   * followed by `in`. When TUPLE is also set, a following `,` or `)` has the same effect. The
   * indexing parsers pass INDEX for each indexing member.
   */
  private static final int INDEX    = 0x2;

  ///  Parsing inside a parenthesized list: a name followed by `,` or `)`
  ///  may be an index.
  private static final int TUPLE = 0x4;

  ///  A plain name refers to a column.
  private static final int COLUMN_NAME = 0x8;

  ///  Parse only additive and tighter binary operators.
  private static final int ADDITIVE_INCLUSIVE_INDEXING = 0x10;

  ///
  /// Parser implementation.
  ///

  private void consumeToken() throws SAMPLException {
    // Drops the current token and lexes the next one in default mode. Use a consumeAnd... variant
    // when the consumed token or its position is still needed.
    token = lexer.lex(Mode.DEFAULT);
  }

  /**
   * The position must be read before lexing, because afterwards the lexer describes the next
   * token.
   */
  private int consumeAndGetPosition() throws SAMPLException {
    int pos = lexer.getTokenPosition();
    token = lexer.lex(Mode.DEFAULT);
    return pos;
  }

  /**
   * The following token is lexed in comment mode, so parseDecl can see a COMMENTALIAS token right
   * after a declaration's semicolon.
   */
  private int consumeAndStopAtComment() throws SAMPLException {
    int pos = lexer.getTokenPosition();
    token = lexer.lex(Mode.COMMENT);
    return pos;
  }

  /**
   * createToken snapshots the current token before lex overwrites the lexer state. The returned
   * Token therefore keeps the consumed token's kind, position and data.
   */
  private Token consumeAndGetToken() throws SAMPLException {
    Token last = lexer.createToken();
    token = lexer.lex(Mode.DEFAULT);
    return last;
  }

  /**
   * With recover false this is a plain consumeToken, except that a lexing error is reported and
   * turns recovery on. With recover true it keeps lexing until it reaches a semicolon, EOF or a
   * keyword that can start a declaration or statement, so the main loop in parse resumes at a
   * sensible token.
   */
  private void consumeTokenWithRecovery(boolean recover) throws SAMPLException {
    while (true) {
      try {
        consumeToken();
        if (!recover)
          return;
        // Recovery switches back to model parsing, so the keywords below count as model or command
        // starts even if the error happened inside a data section.
        parsingData = false;
        switch (token) {
          // Abort recovery if we found a token that may start a declaration,
          // command, or statement.
          case SEMI:
          case KW_param:
          case KW_random:
          case KW_probability:
          case KW_var:
          case KW_arc:
          case KW_set:
          case KW_scenarioset:
          case KW_tree:
          case KW_subject:
          case KW_subj:
          case S_DOT_T_DOT:
          case KW_node:
          case KW_minimize:
          case KW_maximize:
          case KW_problem:
          case KW_objective:
          case KW_environ:
          case KW_table:
          case KW_shell:
          case KW_solve:
          case KW_option:
          case KW_options:
          case KW_check:
          case KW_solution:
          case KW_snapshot:
          case KW_write:
          case KW_display:
          case KW_end:
          case KW_q:
          case KW_quit:
          case KW_exit:
          case KW_expand:
          case KW_print:
          case KW_printf:
          case KW_read:
          case KW_let:
          case KW_if:
          case KW_for:
          case KW_repeat:
          case KW_reset:
          case KW_data:
          case KW_model:
          case KW_load:
          case KW_delete:
          case KW_purge:
          case KW_xref:
          // EOF is among the stop tokens, so skipping ends at the end of input even when no other
          // stop token follows.
          case EOF:
            return;
          default:
            break;
        }
      } catch (DiagnosticException e) {
        // A lexing error during skipping is reported and skipping goes on. Setting recover also
        // makes a failed lex in non-recover mode start skipping.
        diagHandler.diagnostic(e);
        recover = true;
      }
    }
  }

  /**
   * Same as consumeAndGetToken, but the next token is lexed in data mode so the data parsers see
   * data objects instead of model tokens.
   */
  private Token consumeTokenInData() throws SAMPLException {
    Token last = lexer.createToken();
    token = lexer.lex(Mode.DATA);
    return last;
  }

  /**
   * Builds the exception without throwing it, located at the current token's start. Callers write
   * `throw error(...)`, so each exit point is visible.
   */
  private DiagnosticException error(String message) {
    return new DiagnosticException(message, lexer.getSource(), lexer.getTokenPosition());
  }

  /**
   * Variant for a location other than the current token, such as the `{` of an empty indexing or
   * NOPOS for a file that could not be opened.
   */
  private DiagnosticException error(int offset, String message) {
    return new DiagnosticException(message, lexer.getSource(), offset);
  }


  /**
   * Checks the current token without consuming it and returns its position. Statement parsers use
   * it for the closing semicolon, which parse or parseStmt consumes afterwards.
   */
  private int expect(TokenKind kind) throws SAMPLException {
    if (token != kind)
      throw error(String.format("Expected '%s'", kind));
    return lexer.getTokenPosition();
  }

  /**
   * Checks and consumes, returning the position of the consumed token. The error message names the
   * expected kind.
   */
  private int expectAndConsume(TokenKind kind) throws SAMPLException {
    if (token != kind)
      throw error(String.format("Expected '%s'", kind));
    return consumeAndGetPosition();
  }

  /**
   * Like expectAndConsume, but the token after the consumed one is lexed in comment mode, as in
   * consumeAndStopAtComment.
   */
  private int expectAndConsumeAndStopAtComment(TokenKind kind) throws SAMPLException {
    if (token != kind)
      throw error(String.format("Expected '%s'", kind));
    return consumeAndStopAtComment();
  }

  /**
   * Keywords are accepted wherever a name is expected, so a name may be spelled like a keyword.
   */
  private void expectKeywordOrIdentifier() throws SAMPLException {
    if (!token.isKeywordOrIdentifier())
      throw error("Expected identifier");
  }

  /**
   * Compares the lexer's data for the current token with str. It is used where a word is
   * recognised by its text rather than by its token kind, for example after filename or data
   * lexing.
   */
  private boolean isTokenEqualTo(String str) {
    return str.equals(lexer.getTokenData());
  }

  ///  Get the precedence of a binary operator token if it is one,
  ///  or 0 otherwise.
  private static int getBinOpPrecedence(TokenKind tk) {
    // Higher numbers bind tighter; the levels are those of Precedence.
    switch (tk) {
    // 0 marks a token that is not a binary operator. parseRhsOfBinaryExpr continues only while the
    // next level is at least its minimum, and parseExpr() starts at 1, so there any such token
    // ends the expression.
    default:
      return 0;

    case IMPLICATION:
    case IMPLICATIONREV:
    case IMPLICATIONBOTH:
      return Precedence.IMPLICATION;

    case 	AMP_AMP:
    case 	KW_and:
      return Precedence.LOGICAL_AND;
    // `or` binds looser than `and`: `a or b and c` is `a or (b and c)`.
    case 	PIPE_PIPE:
    case 	KW_or:
      return Precedence.LOGICAL_OR;
    case 	EQUAL:
    case 	EQUAL_EQUAL:
    case 	EXCL_EQUAL:
    case 	LESS:
    case 	LESS_EQUAL:
    case 	LESS_GREATER:
    case 	GREATER:
    case 	GREATER_EQUAL:
      return Precedence.RELATIONAL;

    case 	KW_in:
    // `not` gets the level of `in` because parseRhsOfBinaryExpr reads `not in` as one negated
    // membership operator.
    case 	KW_not:
      return Precedence.MEMBERSHIP;

    case AMP:
      return Precedence.CONCATENATION;

    case 	KW_union:
    case 	KW_diff:
    case 	KW_symdiff:
      return Precedence.UNION;

    case 	KW_intersect:
    case 	KW_inter:
    case 	KW_cross:
      return Precedence.CROSS;

    // The range operator has its own level. parseRhsOfBinaryExpr builds it with onRangeExpr and
    // reads an optional `by` step after the upper bound.
    case DOT_DOT:
      return Precedence.RANGE;
    case 	PLUS:
    case 	KW_less:
    case 	MINUS:
      return Precedence.ADDITIVE;
    case 	STAR:
    case KW_div:
    case 	KW_mod:
    case 	SLASH:
      return Precedence.MULTIPLICATIVE;
    // `^` and `**` are consumed as postfix operators at the end of parseUnaryExpr, so they are
    // already taken before any caller asks for the next operator's level.
    case CARET:
    case STAR_STAR:
      assert (false);
    }
    return 0;
  }

  /**
   * Accepts a string literal, or a parenthesised expression that computes the text. Any other
   * token yields null and stays unconsumed, which lets parseTableDecl use null to end its list of
   * strings.
   */
  private Expr parseString() throws SAMPLException {
    if (token == STRING)
      return action.onStringLiteral(consumeAndGetToken());
    else if (token == LPAREN)
      return parseExpr();
    else
      return null;
  }

  ///  Parse filename after `>' or similar.
  private Expr parseFilename() throws SAMPLException {
    // The current token, such as a redirection operator, is replaced by the next token lexed in
    // filename mode. A bare file name is thus read as a STRING instead of being split into model
    // tokens.
    token = lexer.lex(Mode.FILENAME);
    Expr expr = parseString();
    if (expr == null)
      throw error("Expected filename");
    return expr;
  }

  ///  Parse `unary-expr [binary-operator unary-expr]...`
  private Expr parseExpr(int minPrec, int flags) throws SAMPLException {
    // With OPTIONAL set, a missing operand yields null. The null is returned as is, so callers can
    // treat the whole expression as absent.
    Expr lhs = parseUnaryExpr(flags);
    if (lhs == null)
      return lhs;
    // ADDITIVE_INCLUSIVE_INDEXING overrides the caller's minimum, so only additive and tighter
    // operators join the operand. In a piecewise-linear list, `a + b` stays one item and parsing
    // stops before a comparison or `and`.
    if ((flags & ADDITIVE_INCLUSIVE_INDEXING) != 0)
      minPrec = Precedence.ADDITIVE;
    // allowNetExpr is false here. Only parseNetExpr enables the trailing `+ net_in` form.
    return parseRhsOfBinaryExpr(lhs, minPrec, false);
  }

  ///  Parse `(net_in | net_out | to_come) ['+' expr]`, counting expressions,
  ///  or a binary expression.
  private Expr parseNetExpr(int minPrec) throws SAMPLException {
    // Non-null once net_in, net_out or to_come has been read. It decides below between building a
    // net expression and an ordinary binary expression.
    Token keyword = null;
    switch (token) {
    default:
      break;

    case KW_net_in:
    case KW_net_out:
    case KW_to_come:
      keyword = consumeAndGetToken();
      break;

    // For atleast, atmost and exactly the keyword is still current, and parseCountingExpr consumes
    // it itself.
    case KW_atleast:
    case KW_atmost:
    case KW_exactly:
      return parseCountingExpr();

    // Form `numberof id in ({indexing} condition)`. The counted operand is read before the scope
    // opens. The scope covers the indexing and the condition, so dummy names from the braces
    // resolve in the condition.
    case KW_numberof: {
      keyword = consumeAndGetToken();
      Expr id = parseUnaryExpr(0);
      expectAndConsume(KW_in);
      try {
        action.enterScope();
        expectAndConsume(LPAREN);
        Expr indexing = parseIndexing();
        Expr countCondition = parseExpr();
        expectAndConsume(RPAREN);
        return action.onNumberOf(keyword, id, indexing, countCondition);
      } finally {
        // leaveScope in a finally keeps it paired with enterScope even when a syntax error aborts
        // the construct. The same try/finally pairing recurs wherever this class opens a scope.
        action.leaveScope();
      }
    }
    }

    // Without a net keyword the operand is an ordinary unary expression. The binary tail is parsed
    // with allowNetExpr set, so a later `+ net_in` can still be recognised.
    if (keyword == null) {
      Expr lhs = parseUnaryExpr(0);
      return parseRhsOfBinaryExpr(lhs, minPrec, true);
    }

    Token op = null;
    Expr rhs = null;

    // Only `+` takes a trailing expression. It is read at ADDITIVE level, so `net_in + a + b <= 5`
    // takes `a + b` and stops before the comparison.
    if (token == PLUS) {
      op = consumeAndGetToken();
      rhs = parseExpr(Precedence.ADDITIVE);
    }

    return action.onNetExpr(keyword, op, rhs);
  }

  ///  Parse `(`counting`) [indexing] `(` expr `)` ...`
  private Expr parseCountingExpr() throws SAMPLException {
    // Consumes the counting keyword. For atleast, atmost and exactly, the operand after it is read
    // next, and the following braces are parsed as an iterated expression at MULTIPLICATIVE level.
    Token keyword = consumeAndGetToken();
    if (!keyword.is(KW_count)) {
      parseUnaryExpr(0);
      return parseIteratedExpr(keyword, Precedence.MULTIPLICATIVE);
    }
    // Form `count {indexing} (condition)`. Operators after the closing parenthesis are joined to
    // the condition by parseRhsOfBinaryExpr while the scope is still open.
    try {
      action.enterScope();
      parseIndexing();
      expectAndConsume(LPAREN);
      Expr countCondition = parseExpr();
      expectAndConsume(RPAREN);
      return parseRhsOfBinaryExpr(countCondition, 0, false);
    } finally {
      action.leaveScope();
    }
  }

  ///  Parse expr with the given minimum precedence.
  private Expr parseExpr(int minPrec) throws SAMPLException {
    // Same as parseExpr(minPrec, 0), with no context flags.
    return parseExpr(minPrec, 0);
  }

  ///  Parse expr with the lowest binary operator precedence.
  private Expr parseExpr() throws SAMPLException {
    // Minimum 1 admits every operator to which getBinOpPrecedence gives a non-zero level.
    return parseExpr(1, 0);
  }

  ///  Check whether expr is an implication or a reverse implication.
  private boolean checkIfImplication(Expr expr) {
    // Used by parseRhsOfBinaryExpr so that `else` can continue an implication. Only the forward
    // and reverse implication kinds qualify; other binary nodes do not.
    if (!(expr instanceof BinaryExpr))
      return false;

    if ((((BinaryExpr)expr).getKind() != BinaryExpr.Kind.IMPLICATION) &&
        (((BinaryExpr)expr).getKind() != BinaryExpr.Kind.REVIMPLICATION))
      return false;

    return true;
  }

  ///  Parse the RHS of a binary expression.
  ///
  ///  A binary expression is any expression of the form
  ///  `unary-expr [binary-operator unary-expr]...`.
  ///
  ///  @return the whole binary expression.
  private Expr parseRhsOfBinaryExpr(Expr lhs, int minPrec, boolean allowNetExpr)
      throws SAMPLException {
    // Precedence climbing. The loop folds operators whose level is at least minPrec into lhs, from
    // left to right. When the operator after the right operand binds tighter, a recursive call
    // first gathers that chain into rhs. `a - b - c` has equal levels and no recursion, giving `(a
    // - b) - c`. In `a + b * c` the `*` binds tighter, so rhs becomes `b * c`.
    int nextTokenPrec = getBinOpPrecedence(token);
    // An `else` after an implication has level 0 but still continues the loop, so `p ==> q else r`
    // becomes one implication with an else branch.
    while ((checkIfImplication(lhs) && (token == KW_else)) || (nextTokenPrec >= minPrec)) {
      // `not in` is read as one operator. The `not` is dropped after checking that `in` follows,
      // and hasNot is passed to onBinaryExpr to negate the membership.
      boolean hasNot = (token == KW_not);
      if (hasNot) {
        consumeToken();
        if (token == TokenKind.KW_in)
          ;
        else
          throw error("Expected 'in'");
      }

      // op is the operator token. It decides which node is built at the bottom of the loop.
      Token op = consumeAndGetToken();

      // Parse `... + (net_in | net_out | to_come)`.
      if (allowNetExpr && op.is(PLUS)) {
        // For `x + net_in` the method returns at once, with lhs as the added expression, which
        // ends the binary chain there.
        switch (token) {
        default:
          break;

        case KW_net_in:
        case KW_net_out:
        case KW_to_come:
          Token keyword = consumeAndGetToken();
          return action.onNetExpr(keyword, op, lhs);
        }
      }

      // The right operand is a single unary expression. Tighter operators after it are gathered by
      // the recursive call below.
      Expr rhs = parseUnaryExpr(0);

      // Actually compute the precedence of the next binary operator and decide how to
      // construct the AST based on it. If the current expression is e.g.
      //   `foo + bar * baz`
      // we want the expression to look as follows:
      //   `+`
      //   |__ foo
      //   \__ `*`
      //       |__bar
      //       \__baz
      // To achieve that, when the next operator binds tighter we call ourselves
      // recursively to parse `bar * baz` as the rhs, and then construct the
      // resulting binary expression as being `foo + (bar * baz)`.
      int prec = nextTokenPrec;
      nextTokenPrec = getBinOpPrecedence(token);
      // Passing prec + 1 makes the recursion stop at operators of the current level. Equal-level
      // operators therefore stay in this loop and associate to the left.
      if (prec < nextTokenPrec) {
        rhs = parseRhsOfBinaryExpr(rhs, prec + 1, false);
        // Re-read after the recursion, because the recursive call moved the lookahead to the first
        // operator it could not absorb.
        nextTokenPrec = getBinOpPrecedence(token);
      }
      assert prec >= nextTokenPrec;

      // Merge lhs/rhs.
      if (op.is(DOT_DOT)) {
        // For `a .. b by c` the step is read at ADDITIVE level after the upper bound.
        // nextTokenPrec is refreshed because the lookahead has moved past the step.
        Expr by = null;
        if (token == KW_by) {
          consumeToken();
          by = parseExpr(Precedence.ADDITIVE);
          nextTokenPrec = getBinOpPrecedence(token);
        }
        lhs = action.onRangeExpr(lhs, rhs, by);
      }
      else if (op.is(KW_else)) {
        // The implication node is unpacked and rebuilt with the else operand. A new token with the
        // implication kind and the original node's start is passed, so the new node starts where
        // the implication did.
        BinaryExpr mainImpl = (BinaryExpr) lhs;
        TokenKind kind = (mainImpl.getKind() == BinaryExpr.Kind.IMPLICATION) ? IMPLICATION : IMPLICATIONREV;
        lhs = action.onImplicationExpr(new Token(kind, mainImpl.getStart(), "==>"),
          mainImpl.getLHS(), mainImpl.getRHS(), rhs);
      }
      else
        lhs = action.onBinaryExpr(lhs, op, rhs, hasNot);
    }
    return lhs;
  }

  ///  Parse:
  ///  ```
  ///  ('ord' | 'first' | ...) indexing
  ///  ('prod' | 'sum') indexing expr-list
  ///  ('if' | 'exists' | 'forall') indexing expr
  ///  '<<' expr-list ';' expr-list '>>' expr
  ///  primary-expr
  ///  '(' expr-list ')'
  ///  ('-' | '+') unary-expr
  ///  ```
  ///
  private Expr parseUnaryExpr(int flags) throws SAMPLException {
    // Set by the switch. The postfix check after the switch applies `^` or `**` to whatever
    // primary was built.
    Expr expr = null;
    switch (token) {
    default:
      // A keyword or identifier counts as a name if the lexer's identifier has a declaration or
      // the token kind is start-only. Otherwise the token cannot start an expression: with
      // OPTIONAL the method returns null without consuming it, and without OPTIONAL it is an
      // error.
      if (token.isKeywordOrIdentifier() && (lexer.getIdentifier().getDecl() != null || token.isStartOnly())) {
        expr = parseNameExpr(consumeAndGetToken(), flags);
        break;
      } else if ((flags & OPTIONAL) == 0)
        throw error("Expected expression");
      else
        return null;

    case KW_probability:
    case KW_ord:
    case KW_first:
    case KW_last:
    case KW_next:
    case KW_prev:
    case KW_sum:
    case KW_prod:
    case KW_product:
    case KW_min:
    case KW_max:
    case KW_expectation:
      {
        // These keywords start an aggregate only when `{` follows. Otherwise the keyword is
        // treated as a name, so `max(a, b)` reaches parseNameExpr and becomes a call.
        Token op = consumeAndGetToken();

        if (token != LBRACE)
          expr = parseNameExpr(op, 0);
        else
          expr = parseIteratedExpr(op, Precedence.MULTIPLICATIVE);
      }
      break;

    case KW_if:
      expr = parseConditionalExpr(flags);
      break;

    case PLUS:
    case MINUS:
      expr = action.onUnaryExpr(consumeAndGetToken(), parseUnaryExpr(0));
      break;

    case KW_not:
    case EXCL:
      expr = action.onUnaryExpr(consumeAndGetToken(), parseUnaryExpr(0));
      break;

    case KW_count:
      {
        Token op = consumeAndGetToken();

        if (token != LBRACE)
          expr = parseNameExpr(op, 0);
        else
          expr = parseIteratedExpr(op, Precedence.MULTIPLICATIVE);
      }
      break;

    case KW_union:
    case KW_diff:
    case KW_symdiff:
    case KW_cross:
    case KW_inter:
    case KW_intersect:
      {
        // Set operators used as prefixes iterate over an indexing, with the argument read at UNION
        // level. Without braces they are names as well.
        Token op = consumeAndGetToken();

        if (token != LBRACE)
          expr = parseNameExpr(op, 0);
        else
          expr = parseIteratedExpr(op, Precedence.UNION);
      }
      break;

    case KW_setof:
      {
        // setof reads its argument at ADDITIVE level, so `setof {i in S} i + 1` keeps `i + 1` as
        // the element expression.
        Token op = consumeAndGetToken();

        if (token != LBRACE)
          expr = parseNameExpr(op, 0);
        else
          expr = parseIteratedExpr(op, Precedence.ADDITIVE);
      }
      break;

    case KW_exists:
    case KW_alldiff:
    case KW_forall: {
      // A parenthesis may wrap the whole iterated form, as in `forall({i in S} ...)`. inScope
      // records this, so the matching `)` is required afterwards.
      Token op = consumeAndGetToken();
      boolean inScope = false;

      if (token == LPAREN) {
        inScope = true;
        consumeToken();
      }

      // 3 admits and and comparisons into the argument but stops at or and implications. forall
      // ignores it and reads a constraint expression in parseIteratedExpr.
      if (token != LBRACE)
        expr = parseNameExpr(op, 0);
      else
        expr = parseIteratedExpr(op, Precedence.LOGICAL_AND);

      if (inScope)
        expectAndConsume(RPAREN);
      break;
    }

    case LESS_LESS:
      {
        // Form `<< breakpoints ; slopes >> arg`. Both lists use ADDITIVE_INCLUSIVE_INDEXING, so
        // items stop at additive level and commas, the semicolon and `>>` separate them. The
        // argument after `>>` is a unary expression.
        int lessLessPos = consumeAndGetPosition();
        List<Expr> breakpoints = parseExprList(12, ADDITIVE_INCLUSIVE_INDEXING);
        expectAndConsume(SEMI);
        List<Expr> slopes = parseExprList(12, ADDITIVE_INCLUSIVE_INDEXING);
        int greaterGreaterPos = expectAndConsume(GREATER_GREATER);

        expr = parseUnaryExpr(0);
        expr = action.onPiecewiseLinearExpr(lessLessPos, breakpoints, slopes, greaterGreaterPos, expr);
      }
      break;

    case KW_net_in:
    case KW_net_out:
      // A standalone net_in or net_out, with no operator and no right operand.
      expr = action.onNetExpr(consumeAndGetToken(), null, null);
      break;

    case IDENTIFIER:
      // An identifier token is taken as a name here whether or not it is declared. The flags
      // decide what kind of reference a plain name becomes.
      expr = parseNameExpr(consumeAndGetToken(), flags);
      break;

    case NUMBER:
      expr = action.onNumericLiteral(consumeAndGetToken());
      break;

    case STRING:
      expr = action.onStringLiteral(consumeAndGetToken());
      break;

    case LPAREN: {
      // These flag changes apply only inside this parenthesised list. The first level of
      // parentheses marks a tuple, and a nested level drops INDEX so inner names are not indices.
      // In `{(i, j) in S}` both i and j become indices, because each is followed by `,` or `)`.
      int lparenPos = consumeAndGetPosition();
      if ((flags & TUPLE) != 0)
        flags &= ~INDEX;
      else
        flags |= TUPLE;

      // Names inside parentheses are not column names.
      flags &= ~COLUMN_NAME;

      // Minimum 1 admits every operator inside the parentheses. onParenExpr receives all items
      // with both bracket positions.
      List<Expr> items = parseExprList(1, flags);
      int rparenPos = expectAndConsume(RPAREN);
      expr = action.onParenExpr(lparenPos, items, rparenPos);
      break;
    }

    case LBRACE:
      // Note: Indexing scope is limited to only the indexing operator.
      action.enterScope();
      // The scope opens before the braces, so dummy names of an indexing are visible in the
      // indexed argument that follows and end with the finally.
      try {
        expr = parseIndexingOrSetLiteral();

        // Parse `indexing-expr expr`. Namely, parentheses are not needed for
        // parsing such unary expressions:
        //
        //   {i in 1..10} -x[i]^2
        //   {i in 1..10} i^2
        if (token != KW_union && token != KW_diff &&
            token != KW_cross && token != KW_symdiff &&
            token != KW_inter && expr instanceof Indexing) {
          // MULTIPLICATIVE ends the argument before `+`, so `{i in 1..10} i^2 + 1` is the indexed
          // term `i^2` plus 1. Under ADDITIVE_INCLUSIVE_INDEXING the argument runs through `+` and
          // `-` as well.
          int p = Precedence.MULTIPLICATIVE;
          if ((flags & ADDITIVE_INCLUSIVE_INDEXING) != 0)
            p = Precedence.ADDITIVE;
          // OPTIONAL lets the braces stand alone as a set or indexing when no argument follows. A
          // null argument leaves expr unchanged.
          Expr arg = parseExpr(p, OPTIONAL);
          if (arg != null)
            expr = action.onIndexedExpr((Indexing)expr, arg);
        }
      } finally {
        action.leaveScope();
      }
      break;

    }

    // Parse 'postfix-expr'.
    if (token == CARET || token == STAR_STAR) {
      // The right operand comes from another parseUnaryExpr, which first applies its own trailing
      // power, so `a^b^c` is `a^(b^c)`. Unary minus also goes through parseUnaryExpr, so `-x^2` is
      // `-(x^2)`.
      Token op = consumeAndGetToken();
      expr = action.onBinaryExpr(expr, op, parseUnaryExpr(0), false);
    }

    return expr;
  }

  /// Parse a name: a call, a subscript or a reference, with an optional suffix.
  private Expr parseNameExpr(Token name, int flags) throws SAMPLException {
    // The name has already been consumed. The lookahead decides between a call, a card form, a
    // subscript and a plain reference.
    assert name.isKeywordOrIdentifier(): "atom token expected";

    if (token == LPAREN) {
      // Function call.
      consumeToken();
      // An empty argument list is passed to onCallExpr as null, not as an empty list.
      List<Expr> args = null;
      if (token != TokenKind.RPAREN)
        args = parseExprList();
      int rparenPos = expectAndConsume(RPAREN);
      return action.onCallExpr(name, args, rparenPos);
    }

    // For `card {...}` without parentheses, the list starts at the `{`, so the braces are parsed
    // as the first argument by parseUnaryExpr. The end position is that of the last argument.
    if (name.is(KW_card) && token == LBRACE) {
      List<Expr> args = null;
      if (token != TokenKind.RBRACE)
        args = parseExprList(12, 0);
      int end;
      if (args != null)
        end = args.get(args.size() - 1).getEnd();
      else
        end =expect(RBRACE);
      return action.onCallExpr(name, args, end);
    }

    Expr expr;

    // A subscript is checked before the INDEX and COLUMN_NAME rules, so `x[i]` is not an index
    // even inside an indexing.
    if (token == LBRACKET)
      expr = parseSubscriptExpr(name, false);
    else if ((flags & INDEX) != 0) {
      // With TUPLE set, a `,` or `)` after the name marks an index; without TUPLE only `in` does.
      // Any other follower gives a default reference.
      if ((flags & TUPLE) != 0) {
        // Inside non-empty tuple: `{(a, b), ...}`.
        if (token == COMMA || token == RPAREN)
          return action.onReference(name, ReferenceKind.ALLOW_INDEX);
      } else {
        // Only one value: `{a in ...}`.
        if (token == KW_in)
          return action.onReference(name, ReferenceKind.ALLOW_INDEX);
      }
      // A name with no index marker becomes a default reference and may take a suffix below.
      expr = action.onReference(name, ReferenceKind.DEFAULT);
    } else if ((flags & COLUMN_NAME) != 0)
      return action.onReference(name, ReferenceKind.COLUMN_NAME);
    else
      expr = action.onReference(name, ReferenceKind.DEFAULT);

    // Suffixes.
    if (token == DOT) {
      // Reads one `.suffix`. Column-name references return earlier and do not reach this.
      consumeToken();
      expectKeywordOrIdentifier();
      expr = action.onSuffixExpr(expr, consumeAndGetToken());
    }
    return expr;
  }

  /// Parse a reference or subscript expression. A leading indexing is
  /// skipped unless a table name is parsed.
  ///
  ///   RefOrSubscriptExpr:
  ///     primary-expr ['[' expr-list ']']
  ///
  private Expr parseRefOrSubscriptExpr(boolean isTableName) throws SAMPLException {
    if (!isTableName && token == LBRACE)
      parseIndexingOrSetLiteral();

    expectKeywordOrIdentifier();
    // isTableName is passed on to onSubscriptExpr or selects the TABLE_NAME reference kind, so the
    // action can tell a table name from an ordinary reference.
    Token name = consumeAndGetToken();

    if (token == LBRACKET)
      return parseSubscriptExpr(name, isTableName);
    else
      return action.onReference(name, isTableName ? ReferenceKind.TABLE_NAME :
            ReferenceKind.DEFAULT);
  }

  /// Parse postfix expression like: ident'['arg']'
  private Expr parseSubscriptExpr(Token name, boolean isTableName) throws SAMPLException {
    assert token == LBRACKET;

    // Indices in brackets form a full expression list at the lowest level, separated by commas.
    consumeToken();
    List<Expr> indices = parseExprList();
    int rbracketPos = expectAndConsume(RBRACKET);

    return action.onSubscriptExpr(name, indices, rbracketPos, isTableName);
  }

  ///  Parse iterated expressions:
  ///  ```
  ///  ('sum' | 'prod' | 'max' | 'min' | 'exists' | 'forall' | 'union' |
  ///   'diff' | 'symdiff' | 'inter' | 'setof' | 'alldiff') indexing expr-list
  ///  ```
  private Expr parseIteratedExpr(Token op, int argPrec) throws SAMPLException {
    assert op.is(KW_sum) || op.is(KW_prod) || op.is(KW_product) || op.is(KW_min) || op.is(KW_max) ||
            op.is(KW_exists) || op.is(KW_forall) || op.is(KW_union) || op.is(KW_cross) ||
            op.is(KW_diff) || op.is(KW_symdiff) || op.is(KW_intersect) ||
            op.is(KW_inter) || op.is(KW_setof) || op.is(KW_alldiff) ||
            op.is(KW_expectation) || op.is(KW_probability) || op.is(KW_atleast) ||
            op.is(KW_atmost) || op.is(KW_exactly) || op.is(KW_count);
    assert token == LBRACE;

    // Stays null for probability, which takes only the indexing.
    Expr arg = null;

    Indexing indexing;
    try {
      // The scope covers both the indexing and the argument, so dummy names from the braces
      // resolve in the argument. The iterated node is built after the scope closes.
      action.enterScope();
      indexing = parseIndexing();

      // forall reads a constraint expression, so its body may hold double inequalities,
      // complements and implications. The other operators read an expression at argPrec.
      if(!op.is(KW_probability) && !op.is(KW_forall))
        arg = parseExpr(argPrec);
      else if(op.is(KW_forall))
        arg = parseConstraintExpr();

    } finally {
      action.leaveScope();
    }
    return action.onIteratedExpr(op, indexing, arg);
  }

  ///  Parse part of indexing expression after `{expr`
  ///
  ///  ```
  ///  ..., expr]... [':' expr] '}'
  ///  ```
  Indexing parseIndexingTail(int lbracePos, List<Expr> exprs) throws SAMPLException {
    // The first member was parsed before the caller knew this is an indexing, so it goes through
    // onIndex here. Later members go through onIndex as they are read.
    exprs.set(0, action.onIndex(exprs.get(0)));

    while (token == COMMA) {
      consumeToken();
      // Later members use MEMBERSHIP level with INDEX, so `j in T` stays one member and commas
      // separate members.
      Expr expr = action.onIndex(parseExpr(Precedence.MEMBERSHIP, INDEX));
      exprs.add(expr);
    }

    Expr condition = null;
    // After `:` the condition is a full expression. `{i in S, j in T: i < j}` gives two members
    // and the condition `i < j`.
    if (token == COLON) {
      consumeToken();
      condition = parseExpr();
    }

    int rbracePos = expectAndConsume(RBRACE);
    return action.onIndexingExpr(lbracePos, exprs, condition, rbracePos);
  }

  ///  Parse Set literal expression:
  ///
  ///  ```
  ///  Indexing:
  ///     '{' expr '}'
  ///     '{' expr, ...[':' expr] '}'
  ///     '{' expr-list '}'
  ///
  ///  SetLiteral:
  ///     '{' '}'
  ///     '{' expr-list '}'
  ///  ```
  private Expr parseIndexingOrSetLiteral() throws SAMPLException {
    assert token == LBRACE;
    int lbracePos = consumeAndGetPosition();

    ArrayList<Expr> exprs = new java.util.ArrayList<Expr>();

    // Parse empty set literal.
    if (token == RBRACE) {
      // `{}` is an empty set literal, not an indexing.
      int rbracePos = consumeAndGetPosition();
      return action.onSetLiteral(lbracePos, exprs, rbracePos);
    }

    // The first item is read with INDEX, so a leading `i in S` yields an index reference.
    // action.isIndex then decides whether the braces form an indexing.
    Expr expr = parseExpr(Precedence.MEMBERSHIP, INDEX);
    exprs.add(expr);

    // Parse indexing.
    if (action.isIndex(expr))
      return parseIndexingTail(lbracePos, exprs);

    // Finish parsing the set literal.
    while (token == COMMA) {
      consumeToken();
      // Set literal members are read without INDEX, so names in them are ordinary references.
      expr = parseExpr(Precedence.MEMBERSHIP);
      exprs.add(expr);
    }

    int rbracePos = expectAndConsume(RBRACE);
    return action.onSetLiteral(lbracePos, exprs, rbracePos);
  }

  ///  Parse `{expr...[':' expr] '}'`
  private Indexing parseIndexing() throws SAMPLException {
    assert token == LBRACE;
    int lbracePos = consumeAndGetPosition();

    // Unlike parseIndexingOrSetLiteral, empty braces are an error here, located at the `{`.
    if (token == RBRACE)
      throw error(lbracePos, "Empty indexing");

    ArrayList<Expr> exprs = new java.util.ArrayList<Expr>();
    exprs.add(parseExpr(Precedence.MEMBERSHIP, INDEX));

    return parseIndexingTail(lbracePos, exprs);
  }

  ///  Parse `{expr '}'`
  ///
  ///  A conditional expression becomes the condition of the indexing.
  private Indexing parseArcsIndexing() throws SAMPLException {
    assert token == LBRACE;
    int lbracePos = consumeAndGetPosition();

    if (token == RBRACE)
      throw error(lbracePos, "Empty indexing");

    ArrayList<Expr> exprs = new java.util.ArrayList<Expr>();
    // Only one member is read. This form has no comma list and no `:` condition.
    exprs.add(parseExpr(Precedence.MEMBERSHIP, INDEX));

    int rbracePos = expectAndConsume(RBRACE);

    // A conditional member such as `{if a > 0}` becomes the indexing condition, with no members.
    if (exprs.get(0) instanceof ConditionalExpr)
      return action.onIndexingExpr(lbracePos, null, exprs.get(0), rbracePos);
    else
      return action.onIndexingExpr(lbracePos, exprs, null, rbracePos);
  }

  ///  Parse 'if expr ...'
  ///
  ///  ```
  ///  conditional-expr ->
  ///      'if' expr 'then' expr ['else' expr]...
  ///  ```
  private Expr parseConditionalExpr(int flags) throws SAMPLException {
    assert token == KW_if;
    int ifPos = consumeAndGetPosition();

    // The condition is parsed with the caller's flags, so inside an indexing a name followed by
    // `in` still becomes an index.
    Expr ifExpr = parseExpr(1, flags);

    // Handle `{i in 1..10} if i > 0`
    if (flags == INDEX && token != KW_then)
      return action.onConditionalExpr(ifPos, ifExpr, null, null);

    // Outside the indexing case `then` is required, and a missing one is reported at the current
    // token.
    expectAndConsume(KW_then);

    // Branches are read at CONDITIONAL precedence, above comparisons and `in`. So in `if a then
    // b else c < d`, the whole conditional is compared with d.
    Expr thenExpr = parseExpr(Precedence.CONDITIONAL);

    Expr elseExpr = null;
    if (token == KW_else) {
      consumeToken();
      elseExpr = parseExpr(Precedence.CONDITIONAL);
    }
    return action.onConditionalExpr(ifPos, ifExpr, thenExpr, elseExpr);
  }

  /**
   * Parses a constraint body: a basic constraint, then an optional `complements` partner, then an
   * optional implication whose branches are basic constraints, with an optional `else` branch.
   */
  private Expr parseConstraintExpr() throws SAMPLException {
    Expr expr = parseBasicConstraintExpr();

    // `a complements b` is built before implications are checked, so the complementarity node
    // becomes the left side of any implication that follows.
    if(token == KW_complements) {
      Token op = consumeAndGetToken();
      Expr rhs = parseBasicConstraintExpr();
      expr = action.onBinaryExpr(expr, op, rhs, false);
    }

    if(token == IMPLICATION ||
       token == IMPLICATIONREV||
       token == IMPLICATIONBOTH) {
      Token op = consumeAndGetToken();

      Expr rhs = parseBasicConstraintExpr();

      // Early "else" parsing
      if (token == KW_else) {
        // `else` is accepted only right after the implication's right side. The three-operand node
        // is returned at once, and nothing further is joined.
        consumeToken();
        Expr elseExpr = parseBasicConstraintExpr();

        // `a ==> b else c` is built as parseRhsOfBinaryExpr builds it.
        return action.onImplicationExpr(op, expr, rhs, elseExpr);
      }

      expr = action.onBinaryExpr(expr, op, rhs, false);
    }

    return expr;
  }

  private Expr parseBasicConstraintExpr() throws SAMPLException {
    // The left side is read at precedence 5, which stops before comparison operators, so the
    // switch below can build `lo <= body <= hi`. `and` and `or` are taken in after the switch.
    Expr expr = parseNetExpr(Precedence.MEMBERSHIP);

    // Comparisons are handled here rather than in parseRhsOfBinaryExpr, so that a second operator
    // of the same kind can be detected.
    switch(token) {
    case EQUAL:
    case EQUAL_EQUAL:
    case EXCL_EQUAL: {
      Token op = consumeAndGetToken();
      // The right side of an equality is read at ADDITIVE level, which leaves `and` and `or` to
      // the final call.
      Expr rhs = parseNetExpr(Precedence.ADDITIVE);
      expr = action.onBinaryExpr(expr, op, rhs, false);
      break;
    }
    case LESS:
    case LESS_EQUAL:
    case GREATER:
    case GREATER_EQUAL: {
      Token op = consumeAndGetToken();
      Expr mid = parseNetExpr(Precedence.ADDITIVE);

      // If we have two inequalities, try to build a single range expression.
      if (token == op.getKind()) {
        // Only a repeated operator of the same kind qualifies. `0 <= x <= 10` becomes one double
        // inequality. `0 <= x < 10` builds `0 <= x` and leaves `<` to the binary tail below.
        consumeToken();
        Expr rhs = parseExpr(Precedence.ADDITIVE);
        expr = action.onDoubleInequalityExpr(op, expr, mid, rhs);
      } else
        expr = action.onBinaryExpr(expr, op, mid, false);
      break;
    }
    }
    // The tail joins the remaining operators at LOGICAL_OR level and tighter. For `x >= 0 and y >=
    // 0`, the `and` takes `y` and the recursion gathers `y >= 0`.
    return parseRhsOfBinaryExpr(expr, Precedence.LOGICAL_OR, false);
  }

  ///   Parse "expr..., expr"
  ///
  ///   If optional is set to false then at least one expression is needed.
  private List<Expr> parseExprList(int minPrec, int flags) throws SAMPLException {
    // The first expression may be absent only when OPTIONAL is set, and then the whole list is
    // null.
    Expr expr = parseExpr(minPrec, flags);

    if (expr == null) {
      boolean optional = (flags & OPTIONAL) != 0;
      if (optional)
        return null;
    }

    ArrayList<Expr> exprs = new java.util.ArrayList<Expr>();
    exprs.add(expr);



    // Items after a comma are required, so a trailing comma is an error.
    flags &= ~OPTIONAL;
    while (true) {
      if (token == COMMA) {
        consumeToken();

      } else
        break;
      expr = parseExpr(minPrec, flags);
      exprs.add(expr);
    }
    return exprs;
  }

  ///   Parse "expr..., expr"
  private List<Expr> parseExprList() throws SAMPLException {
    // Comma-separated list at the lowest level with no flags, so at least one expression is
    // required.
    return parseExprList(1, 0);
  }

  ///  Parse tree attributes that start with `:=`:
  ///  ```
  ///  ':=' 'multibranch' indexing
  ///  ':=' 'nway' ['{' expr '}']
  ///  ':=' 'bundles' indexing
  ///  ':=' 'twostage' ['{' expr '}']
  ///  ':=' 'tlist' indexing
  ///  ```
  private boolean parseTreeAttr(DeclAction da) throws SAMPLException {
    // Returns false without consuming anything when the lookahead is not a tree attribute keyword,
    // so callers can try other attributes.
    switch (token) {
    case KW_nway:
    case KW_twostage: {
      Token keyword = consumeAndGetToken();
      Expr arg = null;
      // nway requires its braced argument; twostage may leave it out, and then a null argument is
      // reported.
      if (token == LBRACE) {
        consumeToken();
        arg = parseExpr();
        expectAndConsume(RBRACE);
      } else if (keyword.is(KW_nway))
        throw error("Expected '{'");
      da.onUnaryAttr(keyword, arg);
      return true;
    }

    case KW_multibranch:
    case KW_bundles:
    case KW_tlist: {
      Token keyword = consumeAndGetToken();
      // These attributes require braces, which may hold an indexing or a set literal.
      expect(LBRACE);
      Expr arg = parseIndexingOrSetLiteral();
      da.onUnaryAttr(keyword, arg);
      return true;
    }

    default:
      return false;
    }
  }

  ///   Parse one declaration, usually following a 'kind', like 'var' or 'param'.
  private void parseDecl(Token startToken, DeclKind declKind) throws SAMPLException {
    expectKeywordOrIdentifier();
    Token name = consumeAndGetToken();

    Token alias = null;
    // A string right after the name is taken as an alias, except in table declarations.
    if (token == STRING && declKind != DeclKind.TABLE)
      alias = consumeAndGetToken();

    boolean enteredScope = false;
    boolean startedDecl = false;
    int semiPos = NOPOS;

    try {
      // The returned DeclAction collects the rest of this declaration: indexing, attributes, body
      // expression and alias comment.
      DeclAction da = action.onDecl(declKind, startToken, name, alias);
      // Optional indexing.
      if (token == LBRACE) {
        action.enterScope();
        enteredScope = true;
        // The declaration's indexing opens a scope that stays open through the attributes and
        // body, so its dummy names resolve there. It closes in the finally.
        da.onIndexing(parseIndexing());
      }
      // From here on onDeclEnd runs in the finally. semiPos is still NOPOS if parsing stops before
      // the semicolon.
      startedDecl = true;

      // Every operator-style attribute value below (`>=`, `default`, `by`, `suffix`, `:=`) is read
      // with this one minimum level.
      int prec = 6;

      // Each pass reads one attribute. The default case ends the declaration with the optional `:`
      // body and the semicolon, then returns.
      while (true) {
        // Attributes of declarations are separated by optional commas.
        boolean hasComma = token == COMMA;
        if (hasComma)
          consumeToken();

        switch (token) {
        default:
          // Check for tree attributes
          if (parseTreeAttr(da))
            continue;
          // This was the last attribute.
          // An attribute must follow a comma.
          if (hasComma)
            throw error("Expected attribute");
          // Marks the end of the attribute list before any `:` body is read.
          da.onEndAttrs();
          // Optional argument;
          if (token == COLON)
            // Depending on the declaration kind parse a different expression.
            switch (declKind) {
            default:
              break;
            case OBJECTIVE: {
              int colonPos = consumeAndGetPosition();
              Expr expr = parseNetExpr(1); // For objectives binOp precedence is 1
              da.onDeclExpr(colonPos, expr);
              break;
            }
            case CONSTRAINT:
            case NODE: {
              int colonPos = consumeAndGetPosition();
              // Constraints and nodes share the constraint grammar, including double inequalities
              // and implications.
              Expr expr = parseConstraintExpr();
              da.onDeclExpr(colonPos, expr);
              break;
            }
            case PROBLEM: {
              int colonPos = consumeAndGetPosition();
              ArrayList<Token> names = new java.util.ArrayList<Token>();
              // A problem body is a comma-separated list of names, for example `problem P: x, c1,
              // obj;`.
              expectKeywordOrIdentifier();
              while(true) {
                names.add(consumeAndGetToken());
                if(token != COMMA)
                  break;
                consumeToken();
                expectKeywordOrIdentifier();
              }
              da.onProblemItems(colonPos, names);
              break;
            }
            } else if (declKind == DeclKind.CONSTRAINT)
            throw error("Expected ':'");
          // The token after the semicolon is lexed in comment mode so that a trailing alias
          // comment arrives as COMMENTALIAS.
          semiPos = expectAndConsumeAndStopAtComment(SEMI);

          if (token == COMMENTALIAS) {
            Token comment = consumeAndGetToken();
            // Only the comment's text is passed on.
            da.onAliasComment((String)comment.getData());
          }
          return;

        // Unary attributes, which are an operator followed by an expression.
        case LESS:
        case LESS_EQUAL:
        case EQUAL:
        case EQUAL_EQUAL:
        case GREATER:
        case GREATER_EQUAL:
        case EXCL_EQUAL:
        case LESS_GREATER:
        case KW_in:
        case KW_within:
        case KW_dimen:
        case KW_default: {
          Token op = consumeAndGetToken();
          // Operator attributes such as `>= 0`, `default 1` or `in S` take one expression as
          // operand.
          Expr expr = parseExpr(prec);
          da.onUnaryAttr(op, expr);
          break;
        }

        // Basic attributes.
        case KW_integer:
        case KW_binary:
        case KW_symbolic:
        case KW_logical:
        case KW_ordered:
        case KW_circular:
        case KW_IN:
        case KW_OUT:
        case KW_INOUT:
        case KW_LOCAL: {
          // Keywords with no operand are reported as they are.
          da.onBasicAttr(consumeAndGetToken());
          break;
        }

        case KW_by: {
          Token op = consumeAndGetToken();
          // In `by reversed expr`, reversed is reported as a basic attribute before the step
          // expression.
          if (token == KW_reversed)
            da.onBasicAttr(consumeAndGetToken());
          Expr expr = parseExpr(prec);
          da.onUnaryAttr(op, expr);
          break;
        }

        case KW_suffix: {
          // Form `suffix name expr`, reported with the position of the `suffix` keyword.
          int suffixPos = consumeAndGetPosition();
          expectKeywordOrIdentifier();
          Token suffix = consumeAndGetToken();
          Expr expr = parseExpr(prec);
          da.onSuffixAttr(suffixPos, suffix, expr);
          break;
        }

        case KW_from:
        case KW_to: {
          Token keyword = consumeAndGetToken();
          Indexing attrIndexing = null;
          // Arc attributes take the form `from [{indexing}] node [coefficient]`. The coefficient
          // is optional and read at MULTIPLICATIVE level.
          if (token == LBRACE)
            attrIndexing = parseArcsIndexing();
          Expr ref = parseRefOrSubscriptExpr(false);
          Expr expr = parseExpr(Precedence.MULTIPLICATIVE, OPTIONAL);
          da.onArcAttr(keyword, ref, expr, attrIndexing);
          break;
        }

        case KW_cover:
        case KW_coeff:
        case KW_obj: {
          Token keyword = consumeAndGetToken();
          Indexing attrIndexing = null;
          if (token == LBRACE)
            attrIndexing = parseIndexing();
          Expr ref = parseRefOrSubscriptExpr(false);
          // The coefficient is optional for cover and required for coeff and obj.
          Expr coef = parseExpr(Precedence.MULTIPLICATIVE, keyword.is(KW_cover) ? OPTIONAL : 0);
          da.onCoeffAttr(keyword, attrIndexing, ref, coef);
          break;
        }
        case COLON_EQUAL: {
          Token op = consumeAndGetToken();
          // After `:=`, a tree attribute keyword is handled by parseTreeAttr; anything else is a
          // value.
          if (parseTreeAttr(da))
            break;
          da.onUnaryAttr(op, parseExpr(prec));
          break;
        }

        case KW_dist: {
          // Form `dist name(args)`, with the argument list required.
          int distPos = consumeAndGetPosition();
          expectKeywordOrIdentifier();
          Token distName = consumeAndGetToken();
          expectAndConsume(LPAREN);
          List<Expr> args = parseExprList();
          int rparenPos = expectAndConsume(RPAREN);
          da.onDistAttr(distPos, distName, args, rparenPos);
          break;
        }
      }
    }
    } finally {
      // The scope is left before onDeclEnd, so the end callback runs outside the declaration's
      // indexing scope.
      if(enteredScope)
        action.leaveScope();
      if(startedDecl)
        action.onDeclEnd(semiPos);
    }

  }

  private Stmt parseProblemDeclOrStmt(boolean allowDecl) throws SAMPLException {
    assert token == KW_problem;
    Token problem = consumeAndGetToken();

    // createToken snapshots the current token without consuming it, so the name is only used to
    // look up its declaration.
    Token name = token.isKeywordOrIdentifier() ? lexer.createToken() : null;
    // A name that is already declared, or a bare `problem;`, makes this a statement, and the
    // reference is parsed as an expression. Otherwise it is a new declaration.
    if ((name != null && name.getIdentifier().getDecl() != null) || token == SEMI) {
      Expr ref = name != null ? parseExpr() : null;
      int semiPos = expectAndConsume(SEMI);
      return action.onProblemStmt(problem.getStartPosition(), ref, semiPos);
    }

    // In a nested statement context a problem declaration is rejected.
    if (!allowDecl)
      throw error("Expected ';'");
    parseDecl(problem, DeclKind.PROBLEM);
    return null;
  }

  private Stmt parseObjectiveStmt() throws SAMPLException {
    assert token == KW_objective;
    Token objective = consumeAndGetToken();

    // Same test as parseProblemDeclOrStmt, but without a declaration form.
    Token name = token.isKeywordOrIdentifier() ? lexer.createToken() : null;
    if ((name != null && name.getIdentifier().getDecl() != null) || token == SEMI) {
      Expr ref = name != null ? parseExpr() : null;
      int semiPos = expectAndConsume(SEMI);
      return action.onObjectiveStmt(objective.getStartPosition(), ref, semiPos);
    }

    return null;
  }

  private Stmt parseEnvironDeclOrStmt(boolean allowDecl) throws SAMPLException {
    assert token == KW_environ;
    Token environ = consumeAndGetToken();

    Token name = token.isKeywordOrIdentifier() ? lexer.createToken() : null;
    if ((name != null && name.getIdentifier().getDecl() != null) || token == SEMI) {
      Expr ref = name != null ? parseExpr() : null;
      int semiPos = expectAndConsume(SEMI);
      return action.onEnvironStmt(environ.getStartPosition(), ref, semiPos);
    }

    if (!allowDecl)
      throw error("Expected ';'");
    parseDecl(environ, DeclKind.ENVIRON);
    return null;
  }

  /**
   * Consumes and returns an IN, OUT or INOUT keyword, or returns null and leaves the token in
   * place.
   */
  private Token parseInOut() throws SAMPLException {
    if (token != KW_IN && token != KW_OUT && token != KW_INOUT)
      return null;
    return consumeAndGetToken();
  }

  // Parse a table declaration.
  private void parseTableDecl() throws SAMPLException {
    assert token == KW_table;
    Token table = consumeAndGetToken();

    expectKeywordOrIdentifier();
    Token name = consumeAndGetToken();

    // Tables are reported to the action before their indexing; no alias is read.
    DeclAction da = action.onDecl(DeclKind.TABLE, table, name, null);

    boolean enteredScope = false;
    boolean startedDecl = false;
    int semiPos = NOPOS;

    try {
      if (token == LBRACE) {
        action.enterScope();
        enteredScope = true;
        Indexing indexing = parseIndexing();
        da.onIndexing(indexing);
      }
      // From here on onDeclEnd runs in the finally, with NOPOS if parsing stops before the
      // semicolon.
      startedDecl = true;

      Token inout = parseInOut();

      ArrayList<Expr> strings = new java.util.ArrayList<Expr>();
      // Reads strings or parenthesised expressions with optional commas between them, until
      // parseString returns null at the `:`.
      for (;;) {
        Expr expr = parseString();
        if (expr == null)
          break;
        if (token == COMMA)
          consumeToken();
        strings.add(expr);
      }

      expectAndConsume(COLON);

      Expr keySet = null;
      Direction direction = null;

      // A key set before the brackets needs a direction arrow; without a key set, the brackets
      // follow the colon directly.
      if (token != LBRACKET) {
        keySet = parseExpr(14);
        // Arrows come as separate tokens: `<-` is LESS MINUS, `<->` adds GREATER, and `->` is
        // MINUS GREATER.
        if (token == LESS) {
          consumeToken();
          expectAndConsume(MINUS);
          if (token == GREATER) {
            consumeToken();
            direction = Direction.INOUT;
          } else
            direction = Direction.IN;
        } else if (token == MINUS) {
          consumeToken();
          expectAndConsume(GREATER);
          direction = Direction.OUT;
        } else
          throw error("Expected '<-', '<->', or '->'");
      }

      int lbracketPos = expectAndConsume(LBRACKET);

      List<Expr> keyCols = new ArrayList<Expr>();

      if (token.isKeywordOrIdentifier()) {
        // Key columns need a scope; one is opened here if no indexing opened it, and the finally
        // closes it.
        if (!enteredScope) {
          action.enterScope();
          enteredScope = true;
        }
        for (;;) {
          // The local token shadows the field, so the lookahead is read through this.token in this
          // loop.
          Token token = consumeAndGetToken();
          if (token.isKeywordOrIdentifier() && this.token == TILDE) {
            // Column ~ field
            consumeToken();
            // For `column ~ field`, both names are passed to onKeyColSpec; a bare name is passed
            // as the second argument with null as the first.
            Expr key = action.onKeyColSpec(token, consumeAndGetToken());
            keyCols.add(key);
          } else {
            // Column (without ~ field)
            Expr key = action.onKeyColSpec(null, token);
            keyCols.add(key);
          }
          if(this.token != COMMA)
            break;
          consumeToken();
        }
      }

      int rbracketPos = expectAndConsume(RBRACKET);
      // An optional IN, OUT or INOUT after the brackets applies to the key columns.
      Token keyInout = parseInOut();

      Expr inExpr = null;

      // An optional `in expr` follows the key specification.
      if (token == KW_in) {
        consumeToken();
        inExpr = parseExpr();
      }

      if (token == COMMA)
        consumeToken();

      List<ColGroup> dataCols = null;

      // Data columns are read as a list of groups, and a semicolon must follow them.
      if (token != SEMI) {
        dataCols = parseColumnGroupList();
        if (token != SEMI)
          throw error("Expected ';'");
      }

      assert token == SEMI;
      semiPos = consumeAndGetPosition();

      // All parts of the table body go to the action in one call, after the semicolon is consumed.
      da.onTableBody(inout, strings, keySet, direction, lbracketPos, keyCols,
        rbracketPos, keyInout, inExpr, dataCols);
    } finally {
      if (enteredScope)
        action.leaveScope();
      if (startedDecl)
        action.onDeclEnd(semiPos);
    }
  }

  private List<ColGroup> parseColumnGroupList() throws SAMPLException {
    ArrayList<ColGroup> colGroups = new ArrayList<ColGroup>();
    // Reads groups until parseColGroup returns null or no comma follows. A trailing comma after
    // the last group is consumed below.
    for (;;) {
      ColGroup colGroup = parseColGroup();
      if (colGroup == null)
        break;
      colGroups.add(colGroup);
      if (token != COMMA)
        break;
      consumeToken();
    }
    if (token == COMMA)
      consumeToken();
    return colGroups;
  }

  private ColGroup parseColGroup() throws SAMPLException {
    // A group without braces is a single column spec, which may be absent.
    if (token != LBRACE)
      return parseColSpec(null);

    // The group's indexing opens a scope so that its dummy names resolve in the column spec.
    action.enterScope();
    try {
      Expr expr = parseIndexingOrSetLiteral();
      // The braces must form an indexing; a set literal is reported at its start.
      if (!(expr instanceof Indexing))
        throw error(expr.getStart(), "Expected column specifier");
      Indexing indexing = (Indexing)expr;
      ColGroup colGroup;
      // The spec may be wrapped in angle brackets, as in `{i in S} <col ~ name>`.
      if (token == LESS) {
        expectAndConsume(LESS);
        colGroup = parseColSpec(indexing);
        expectAndConsume(GREATER);
      } else
        colGroup = parseColSpec(indexing);
      return colGroup;
    } finally {
      action.leaveScope();
    }
  }

  private ColGroup parseColSpec(Indexing indexing) throws SAMPLException {
    // Plain names here are column references. OPTIONAL is set only without an indexing, so an
    // ungrouped spec may be missing, which ends the column list.
    int flags = COLUMN_NAME;
    if (indexing == null)
      flags |= OPTIONAL;

    Expr expr = parseExpr(Precedence.MEMBERSHIP, flags);
    if (expr == null)
      return null;

    Token colName = null;
    // After `~` the column name may be an identifier, a keyword or a string.
    if (token == TILDE) {
      consumeToken();
      if (!token.isKeywordOrIdentifier() && token != STRING)
        throw error("Expected column name");
      colName = consumeAndGetToken();
    }

    Token inout = null;
    if (token == KW_IN || token == KW_OUT || token == KW_INOUT)
      inout = consumeAndGetToken();

    return action.onColumn(indexing, expr, colName, inout);
  }

  private Stmt parseJumpStmt() throws SAMPLException {
    assert token == KW_break || token == KW_continue;
    Token keyword = consumeAndGetToken();

    Token loopName = null;
    // An optional loop name follows `break` or `continue`.
    if (token.isKeywordOrIdentifier())
      loopName = consumeAndGetToken();

    // The semicolon is checked but left for the caller to consume.
    int semiPos = expect(SEMI);
    return action.onJumpStmt(keyword, loopName, semiPos);
  }

  private Stmt parseBasicStmt() throws SAMPLException {
    TokenKind k = token;
    assert token == KW_shell || token == KW_solve || token == KW_reset;
    Token keyword = consumeAndGetToken(); // shell, solve, [reset]

    // check for reset options
    if (k == KW_reset) {
      // `reset options;` returns null after checking the semicolon, with no action call.
      Token id = lexer.createToken();
      if (id.isKeywordOrIdentifier()) {
        if (id.getIdentifier().getName().equals("options")) {
          consumeAndGetToken();
          expect(SEMI);
          return null;
        }
      }
    }

    // The optional operand is read at MEMBERSHIP level, so a following `>` is left to start a
    // filename redirection.
    Expr expr = parseExpr(Precedence.MEMBERSHIP, OPTIONAL);

    Expr filename = null;
    // reset takes no redirection.
    if (token == GREATER && !keyword.is(KW_reset))
      filename = parseFilename();

    int semiPos = expect(SEMI);
    return action.onBasicStmt(keyword, expr, filename, semiPos);
  }

  private List<Option> parseOptionList() throws SAMPLException {
    List<Option> options = new java.util.ArrayList<Option>();

    if (!token.isKeywordOrIdentifier())
      return options;

    for (;;) {
      // The option token is captured before the next token is lexed in option mode.
      Token option = lexer.createToken();

      Token name = null;

      // The value after an option name is lexed in option mode, with its own handling of strings
      // and dots.
      token = lexer.lex(Mode.OPTION);

      Expr value;

      switch (token) {
      default:
        value = parseExpr(1, OPTIONAL);
        break;

      // Adjacent strings form one value. A single string gives one literal, and two or more are
      // passed together as a token list.
      case STRING: {
        Token first = lexer.createToken();
        token = lexer.lex(Mode.OPTION);
        if (token != STRING) {
          value = action.onStringLiteral(first);
          break;
        }
        List<Token> tokens = new java.util.ArrayList<Token>();
        tokens.add(first);
        do {
          tokens.add(lexer.createToken());
          token = lexer.lex(Mode.OPTION);
        } while (token == STRING);
        value = action.onStringLiteral(tokens);
        break;
      }

      // `name.option value` form: the first token becomes the name and the token after the dot
      // becomes the option.
      case DOT: {
        consumeToken();
        expectKeywordOrIdentifier();

        name = option;
        option = lexer.createToken();

        token = lexer.lex(Mode.OPTION);
        if (token == STRING) {
          value = action.onStringLiteral(consumeAndGetToken());
        } else {
          value = parseExpr(1, OPTIONAL);
        }
        break;
      }
      }

      options.add(action.onOption(name, option, value));

      // Options are separated by commas, and each comma must be followed by another name.
      if (token != COMMA)
        return options;

      consumeToken();
      expectKeywordOrIdentifier();
    }
  }

  private Stmt parseOptionStmt() throws SAMPLException {
    assert (token == KW_option || token == KW_options);
    int optionPos = consumeAndGetPosition(); // option | options

    List<Option> options = parseOptionList();

    int semiPos = expect(SEMI);
    return action.onOptionStmt(optionPos, options, semiPos);
  }

  private Stmt parseCheckDeclOrStmt(boolean allowDecl) throws SAMPLException {
    assert (token == KW_check);
    int checkPos = consumeAndGetPosition(); // check

    boolean enteredScope = false;

    Indexing indexing = null;
    Expr expr = null;

    int semiPos;

    try {
      // In a declaration context `check` may take `{indexing}:` or `:` before its expression. With
      // neither, the expression is optional. Outside a declaration context only `check;` is
      // parsed.
      if (allowDecl) {
        int flags = 0;
        if (token == LBRACE) {
          action.enterScope();
          enteredScope = true;

          indexing = parseIndexing();

          expectAndConsume(COLON);
        } else {
          if (token == COLON)
            consumeToken();
          else
            flags = OPTIONAL;
        }
        expr = parseExpr(1, flags);
      }
      semiPos = expect(SEMI);
    } finally {
      if (enteredScope)
        action.leaveScope();
    }

    // Without an expression this is the check statement. With one it is reported as a declaration,
    // and null is returned.
    if (expr == null)
      return action.onCheckStmt(checkPos, semiPos);

    action.onCheckDecl(checkPos, indexing, expr, semiPos);

    return null;
  }

  private Stmt parseFixUnfixStmt() throws SAMPLException {
    assert (token == KW_fix || token == KW_unfix);
    int fixPos = consumeAndGetPosition(); // fix | unfix

    Indexing indexing = null;
    Expr lhs;
    Expr rhs = null;

    boolean enteredScope = false;

    int semiPos;
    try {
      if (token == LBRACE) {
        action.enterScope();
        enteredScope = true;

        indexing = parseIndexing();
      }

      lhs = parseExpr();

      // An optional `:= value` follows the fixed expression.
      if (token != SEMI) {
        expectAndConsume(COLON_EQUAL);
        rhs = parseExpr();
      }
      semiPos = expect(SEMI);
    } finally {
      if (enteredScope)
        action.leaveScope();
    }


    return action.onFixStmt(fixPos, indexing, lhs, rhs, semiPos);
  }

  private Stmt parseDropRestoreStmt() throws SAMPLException {
    assert (token == KW_drop || token == KW_restore);
    // isDrop records the keyword before it is consumed, so one method serves both forms.
    boolean isDrop = token == KW_drop;
    int dropPos = consumeAndGetPosition(); // drop | restore

    Indexing indexing = null;
    Expr lhs = null;

    boolean enteredScope = false;

    int semiPos;
    try {
      if (token == LBRACE) {
        action.enterScope();
        enteredScope = true;

        indexing = parseIndexing();
      }

      lhs = parseExpr();

      semiPos = expect(SEMI);
    } finally {
      if (enteredScope)
        action.leaveScope();
    }

    return action.onDropRestoreStmt(dropPos, indexing, lhs, semiPos, isDrop);
  }

  private Stmt parseLetStmt() throws SAMPLException {
    assert (token == KW_let);
    int letPos = consumeAndGetPosition(); // let

    Indexing indexing = null;
    Expr lhs;
    Expr rhs;

    boolean enteredScope = false;

    int semiPos;
    try {
      if (token == LBRACE) {
        action.enterScope();
        enteredScope = true;

        indexing = parseIndexing();
      }

      lhs = parseExpr();

      // `let` requires `:=` and a right side.
      expectAndConsume(COLON_EQUAL);
      rhs = parseExpr();
      semiPos = expect(SEMI);
    } finally {
      if (enteredScope)
        action.leaveScope();
    }

    return action.onLetStmt(letPos, indexing, lhs, rhs, semiPos);
  }

  private Stmt parseIfStmt() throws SAMPLException {
    assert (token == KW_if);
    int ifPos = consumeAndGetPosition(); // if

    Expr condition = parseExpr();

    expectAndConsume(KW_then);

    // Each branch is a full statement that consumes its own semicolon, so an `else` after `let x
    // := 1;` is still seen.
    Stmt thenStmt = parseStmt();
    Stmt elseStmt = null;
    if (token == KW_else) {
      consumeToken();
      elseStmt = parseStmt();
    }
    return action.onIfStmt(ifPos, condition, thenStmt, elseStmt);
  }

  ///  ```
  ///  'for' [ident] indexing statement
  ///  ```
  private Stmt parseForStmt(boolean topLevel) throws SAMPLException {
    assert (token == KW_for);
    int forPos = consumeAndGetPosition();

    // An optional loop name precedes the indexing.
    Token name = token.isKeywordOrIdentifier() ? consumeAndGetToken() : null;

    if (token != LBRACE)
      throw error("Expected indexing");

    // onLoopStart runs before the scope opens, and onLoopEnd is in the outer finally, so the loop
    // bracket closes even if the body fails.
    action.onLoopStart(name);
    try {
      action.enterScope();
      try {
        Indexing indexing = parseIndexing();
        // The body is parsed as a nested statement and does not consume a trailing semicolon.
        Stmt body = parseStmt(false, false);
        return action.onForStmt(forPos, indexing, body);
      } finally {
        action.leaveScope();
      }
    } finally {
      action.onLoopEnd();
    }
  }

  //repeat_stmt    = 'repeat' loop_name precondition? compound_stmt postcondition?
  //condition      = 'while' expr | 'until' expr
  private Stmt parseRepeatStmt() throws SAMPLException {
    assert (token == KW_repeat);
    int repeatPos = consumeAndGetPosition();

    // Parse loop name if present. It may not be present if repeat is followed by
    // a precondition.
    Token name = null;
    // The loop name is any identifier except until and while, which start a precondition.
    if (token.isKeywordOrIdentifier() &&
        token != KW_until && token != KW_while)
      name = consumeAndGetToken();

    action.onLoopStart(name);
    try {
      Condition precondition = null;
      switch (token) {
      default:
        break;

      case KW_until:
        consumeToken();
        // Condition's first argument is true for until and false for while.
        precondition = new Condition(true, parseExpr());
        break;

      case KW_while:
        consumeToken();
        precondition = new Condition(false, parseExpr());
        break;
      }

      // The body must be a braced compound statement.
      Stmt body = parseCompoundStmt();

      Condition postcondition = null;
      int semiPos = NOPOS;
      switch (token) {
      default:
        break;

      case KW_until:
        consumeToken();
        postcondition = new Condition(true, parseExpr());
        // A semicolon is checked only after a postcondition.
        semiPos = expect(SEMI);
        break;

      case KW_while:
        consumeToken();
        postcondition = new Condition(false, parseExpr());
        semiPos = expect(SEMI);
        break;
      }

      return action.onRepeatStmt(repeatPos, precondition, body, postcondition, semiPos);
    } finally {
      action.onLoopEnd();
    }
  }

  ///   Parse `'{' stmts... '}'`
  private Stmt parseCompoundStmt() throws SAMPLException {
    int lbracePos = expectAndConsume(LBRACE);
    ArrayList<Stmt> stmts = new java.util.ArrayList<Stmt>();
    // Reads statements until the closing brace; each one consumes its own semicolon.
    while (token != RBRACE)
      stmts.add(parseStmt());
    int rbracePos = consumeAndGetPosition();
    return action.onCompoundStmt(lbracePos, stmts, rbracePos);
  }

  // expand_stmt    = ('expand'|'print'|'solexpand') restricted_refs ';'
  // | 'display' restricted_refs ';'
  // | 'expand' namerefs 'to' printf_output_args ';'
  private Stmt parseReadTableOrIOStmt() throws SAMPLException {
    assert (
      token == KW_display ||
      token == KW_expand ||
      token == KW_print ||
      token == KW_printf ||
      token == KW_read ||
      token == KW_xref ||
      token == KW_delete ||
      token == KW_purge ||
      token == KW_solexpand);

    Token keyword = consumeAndGetToken(); // display | expand | print | printf | read |
    // xref | delete | purge | solexpand

    if (keyword.is(KW_read) && token == KW_table)
      return parseTableIOStmt(keyword);

    // A leading `{...}` may be an indexing over the items, if a colon follows it, or the first
    // item itself.
    Expr indexing = null;
    Redirection redirection = null;
    List<Expr> exprs = null;

    boolean hasColon = false;
    boolean enteredScope = false;

    // MEMBERSHIP keeps `<` and `>` (RELATIONAL) out of the items, so they start a redirection, as
    // in `display x > out;`.
    final int PREC = Precedence.MEMBERSHIP;

    int semiPos;
    try {
      if (token == LBRACE) {
        action.enterScope();
        enteredScope = true;

        // The braces are parsed inside a scope so that dummy names of an indexing resolve in the
        // items.
        indexing = parseIndexingOrSetLiteral();

        if (indexing instanceof Indexing) {
          Expr arg = null;
          if (arg != null) {
            indexing = action.onIndexedExpr((Indexing)indexing, arg);
          } else if (token == COLON) {
            // A colon after an indexing marks it as the indexing over the items.
            hasColon = true;
            consumeToken();
          }
        }
      }

      // A comma after braces without a colon means the braces are the first item and more items
      // follow, at least one of them.
      if (indexing != null && !hasColon && token == COMMA) {
        // A comma after braces with no colon makes the braces the first item, placed at index 0,
        // and the rest of the list is required.
        consumeToken();
        exprs = parseExprList(PREC, 0);
        exprs.add(0, indexing);
        indexing = null;
      } else
        exprs = parseExprList(PREC, OPTIONAL);

      // Parse redirections.
      Redirection.Op op = null;
      // `<`, `>` or `>>` after the items starts a redirection.
      switch (token) {
      default:
        break;
      case LESS:
        op = Redirection.Op.LESS;
        break;
      case GREATER:
        op = Redirection.Op.GREATER;
        break;
      case GREATER_GREATER:
        op = Redirection.Op.GREATER_GREATER;
        break;
      }

      if (op != null) {
        // The redirection records the operator's position, then parseFilename lexes past it.
        redirection = new Redirection(lexer.getTokenPosition(), op);
        redirection.filename = parseFilename();
      }

      // With no items, braces without a colon become the single item; for example, `display {i in
      // S};` displays that set or indexing.
      if (exprs == null) {
        exprs = new java.util.ArrayList<Expr>();

        if (indexing != null && !hasColon) {
          exprs.add(0, indexing);
          indexing = null;
        }
      }

      semiPos = expect(SEMI);
    } finally {
      if (enteredScope)
        action.leaveScope();
    }
    return action.onIOStmt(keyword, (Indexing)indexing, exprs, redirection, semiPos);
  }

  //| 'write' 'table' table_name ';'
  //| ('write' | 'solution' | 'snapshot') [filename] ';'
  private Stmt parseWriteStmt() throws SAMPLException {
    assert (token == KW_write || token == KW_solution || token == KW_snapshot);

    // The keyword is snapshotted, then the next token is lexed in filename mode, so a bare file
    // name after write is a single string.
    Token keyword = lexer.createToken(); // write
    token = lexer.lex(Mode.FILENAME);

    // `write table` is recognised by the word's text.
    if (keyword.is(KW_write) && isTokenEqualTo("table"))
      return parseTableIOStmt(keyword);

    Expr expr = null;

    if (token == STRING)
      expr = action.onStringLiteral(consumeAndGetToken());
    else if (token == LPAREN)
      expr = parseExpr();

    int semiPos = expect(SEMI);

    return action.onBasicStmt(keyword, expr, null, semiPos);
  }

  //  ('read' | 'write') 'table' table_name ';'
  private Stmt parseTableIOStmt(Token keyword) throws SAMPLException {
    assert (keyword.is(KW_read) || keyword.is(KW_write));
    assert (token == KW_table || isTokenEqualTo("table"));
    // Consumes the word table, whichever way it was lexed.
    int tablePos = consumeAndGetPosition(); // table

    // The table name may carry a subscript and is reported as a table name.
    Expr expr = parseRefOrSubscriptExpr(true);

    int semiPos = expect(SEMI);

    return action.onTableIOStmt(keyword, tablePos, expr, semiPos);
  }

  private Stmt parseIncludeStmt() throws SAMPLException {
    assert (token == KW_model || token == KW_data || token == KW_commands || token == KW_load || token == KW_include ||
      token == KW_remove || token == KW_close);

    Token keyword = lexer.createToken();

    token = lexer.lex(Mode.FILENAME);
    if (token == SEMI) {
      // A bare `data;` switches the main loop into data parsing.
      parsingData = keyword.is(KW_data);
      return action.onBasicStmt(keyword, null, null, lexer.getTokenPosition());
    }

    Expr expr = null;

    // The string is snapshotted and stays current; the consumeAndGetToken below consumes it.
    if (token == STRING)
      expr = action.onStringLiteral(lexer.createToken());
    else {
      assert (token == LPAREN);
      consumeToken();
      expr = parseExpr();
      if (token != RPAREN)
        throw error("Expected ')'");
    }

    // The token after the filename is consumed and passed as the statement's end.
    Token end = consumeAndGetToken(); // ;
    return action.onIncludeStmt(keyword, expr, end);
  }

  /**
   * Dispatches on the lookahead. topLevel allows the declaration forms of problem, environ and
   * check. consumeSemi lets nested statements swallow their trailing semicolon.
   */
  private Stmt parseStmt(boolean topLevel, boolean consumeSemi) throws SAMPLException {
    Stmt stmt;

    switch (token) {
    case SEMI: {
      // An empty statement consumes its semicolon and returns before the consumeSemi step.
      return action.onEmptyStmt(consumeAndGetToken()); // ;
    }
    case KW_problem: {
      stmt = parseProblemDeclOrStmt(topLevel);
      break;
    }
    case KW_objective: {
      stmt = parseObjectiveStmt();
      break;
    }
    case KW_environ: {
      stmt = parseEnvironDeclOrStmt(topLevel);
      break;
    }
    case KW_shell:
    case KW_solve:
    case KW_reset: {
      stmt = parseBasicStmt();
      break;
    }
    case KW_option:
    case KW_options: {
      stmt = parseOptionStmt();
      break;
    }
    case KW_check: {
      stmt = parseCheckDeclOrStmt(topLevel);
      break;
    }
    case KW_solution:
    case KW_snapshot:
    case KW_write: {
      stmt = parseWriteStmt();
      break;
    }
    case KW_display:
    case KW_expand:
    case KW_print:
    case KW_printf:
    case KW_read:
    case KW_delete:
    case KW_purge:
    case KW_xref:
    case KW_solexpand: {
      stmt = parseReadTableOrIOStmt();
      break;
    }
    case KW_quit: {
      // quit ends the source at once and yields no statement.
      consumeToken();
      action.onSourceEnd();
      return null;
    }
    case KW_let: {
      stmt = parseLetStmt();
      break;
    }
    case KW_if: {
      stmt = parseIfStmt();
      break;
    }
    case KW_for: {
      stmt = parseForStmt(topLevel);
      break;
    }
    case KW_repeat: {
      stmt = parseRepeatStmt();
      break;
    }
    case LBRACE: {
      stmt = parseCompoundStmt();
      break;
    }
    case KW_break:
    case KW_continue: {
      stmt = parseJumpStmt();
      break;
    }
    case KW_fix:
    case KW_unfix: {
      stmt = parseFixUnfixStmt();
      break;
    }
    case KW_drop:
    case KW_restore: {
      stmt = parseDropRestoreStmt();
      break;
    }
    case KW_include:
    case KW_commands: {
      stmt = parseIncludeStmt();
      break;
    }
    default:
      // Anything else is an error, worded for the context.
      throw error(topLevel ? "Expected declaration or statement" : "Expected statement");
    }

    // Statement parsers leave the closing semicolon in place, and it is consumed here when asked.
    if (consumeSemi && token == SEMI)
      consumeToken();

    return stmt;
  }

  private Stmt parseStmt() throws SAMPLException {
    // Nested form: no declarations, and the semicolon is consumed.
    return parseStmt(false, true);
  }

  private void parseSetData() throws SAMPLException {
    assert token == KW_set;
    int setPos = consumeAndGetPosition();
    expectKeywordOrIdentifier();
    // The set name is consumed with the next token lexed in data mode.
    Token name = consumeTokenInData();

    Subscript sub = null;
    // An optional `[obj, ...]` subscript selects a member of an indexed set, with its bracket
    // positions recorded.
    if (token == LBRACKET) {
      sub = new Subscript();
      sub.lbracketPos = consumeTokenInData().getStartPosition();
      ArrayList<Token> items = new java.util.ArrayList<Token>();
      for (;;) {
        if (!token.isObject())
          throw error ("Expected object");
        items.add(consumeTokenInData());
        if (token == COMMA)
          consumeTokenInData();
        else
          break;
      }
      sub.items = items;
      if (token != RBRACKET)
        throw error("Expected ']'");
      sub.rbracketPos = consumeTokenInData().getStartPosition();
    }

    // `=` and `:=` after the name are both accepted and skipped.
    if (token == EQUAL || token == COLON_EQUAL)
      consumeTokenInData();

    action.onSetDataStart(setPos, name, sub);

    // Reads values, templates and tables until the semicolon.
    parseSetSpecList();

    assert(token == SEMI);

    // The semicolon is consumed in default mode, so the next statement's first token is lexed as a
    // model token.
    action.onDataEnd(consumeAndGetPosition());
  }

  private void parseParameterData() throws SAMPLException {
    assert(token == KW_param || token == KW_var);
    // The keyword is consumed in default mode, so `default` and `:` are recognised as tokens.
    Token keyword = consumeAndGetToken();

    Token defaultValue = null;

    switch (token) {
    // Form `param default v : names :=`. After the `:` check, control falls into the COLON case to
    // read the names.
    case KW_default:
      consumeTokenInData();
      if (!token.isObject())
        throw error("Expected object");
      defaultValue = consumeTokenInData();
      if (token != COLON)
        throw error("Expected ':'");
    case COLON: {
      consumeToken();
      expectKeywordOrIdentifier();
      ArrayList<Token> names = new java.util.ArrayList<Token>();
      names.add(consumeAndGetToken());
      Token setName = null;
      switch (token) {
      case EQUAL:
      case COLON_EQUAL: break;
      // `param : S : a b :=` — the first name moves to setName and control falls into the default
      // case, giving setName S and names a, b.
      case COLON: {
        setName = names.remove(0);
        consumeToken();
        expectKeywordOrIdentifier();
      }
      default:
        while (token.isKeywordOrIdentifier())
          names.add(consumeAndGetToken());
        if (token != EQUAL && token != COLON_EQUAL)
          throw error ("Expected ':='");
      }

      // The `:=` is consumed with the following token lexed in data mode.
      consumeTokenInData();
      action.onDataStart(keyword, defaultValue, setName, names);
      parseMultiValueList();
      break;
    }
    default:
      // Single-parameter form: the name is consumed with the next token lexed in data mode.
      Token name = consumeTokenInData();
      switch (token) {
      case STRING:
        // A STRING token with the text default introduces a default value; `=` or `:=` may follow
        // it.
        if (!isTokenEqualTo("default"))
          break;
        consumeTokenInData();
        if (!token.isObject())
          throw error("Expected object");
        defaultValue = consumeTokenInData();
        if (token != EQUAL && token != COLON_EQUAL)
          break;
      case EQUAL:
      case COLON_EQUAL:
        consumeTokenInData();
      default: ;
      }
      // A single parameter is reported with its optional default, and its spec list follows.
      action.onDataStart(keyword, name, defaultValue);
      parseParameterSpecList();
    }

    assert (token == SEMI);
    action.onDataEnd(consumeAndGetPosition());
  }

  private void parseSetSpecList() throws SAMPLException {
    while (true) {
      switch (token) {
      case STRING:
      case NUMBER:
        parseValueList();
        break;
      case KW_tr:
      case LPAREN: {
        // `tr` or `(tr)` returns the marker's position, and a transposed table follows. An
        // ordinary template returns NOPOS and is not followed by a table here.
        int trPos = parseSetTemplate();
        if (trPos != NOPOS)
          parseTable(trPos);
        break;
      }
      case COLON:
        // A table without a transpose marker passes 0 as trPos.
        parseTable(0);
        break;
      case SEMI:
        return;
      default:
        throw error ("Expected ';'");
      }
      if (token == COMMA)
        consumeTokenInData();
    }
  }

  private void parseParameterSpecList() throws SAMPLException {
    // Tracks whether the last item ended with a comma, in which case more data must follow.
    boolean hasComma = false;
    while (true) {
      switch (token) {
      case STRING:
      case NUMBER:
        parseValueList();
        break;
      case KW_tr: {
        int trPos = lexer.getTokenPosition();
        consumeTokenInData();
        parseTable(trPos);
        break;
      }
      case LPAREN: {
        int trPos = consumeTokenInData().getStartPosition();
        if (!isTokenEqualTo("tr"))
          throw error("Expected 'tr'");
        consumeTokenInData();
        if (token != RPAREN)
          throw error("Expected ')'");
        consumeTokenInData();
        parseTable(trPos);
        break;
      }
      case COLON:
        parseTable(0);
        break;
      case LBRACKET:
        parseParameterTemplate();
        break;
      default:
        if (hasComma)
          throw error("Expected parameter data");
        if (token != SEMI)
          throw error("Expected ';'");
        return;
      }
      // A comma between items is consumed here.
      hasComma = token == COMMA;
      if (hasComma)
        consumeTokenInData();
    }
  }

  private void parseMultiValueList() throws SAMPLException {
    while (true) {
      switch (token) {
      case NUMBER:
      case STRING:
        parseValueList();
        break;
      case LBRACKET:
        parseParameterTemplate();
        break;
      case SEMI:
        return;
      default:
        throw error ("Expected ';'");
      }
    }
  }

  private void parseTable(int trPos) throws SAMPLException {
    int colonPos = NOPOS;
    if (token == COLON)
      colonPos = consumeTokenInData().getStartPosition();

    ArrayList<Token> objects = new java.util.ArrayList<Token>();
    // Header objects come after an optional colon and run up to `:=`.
    while (token.isObject())
      objects.add(consumeTokenInData());

    action.onTableHeader(trPos, colonPos, objects);

    // A table requires `:=` between header and rows.
    if (token != COLON_EQUAL)
      throw error("Expected ':='");

    int colonEqualPos = consumeTokenInData().getStartPosition();

    objects = new java.util.ArrayList<Token>();
    while (token.isObject())
      objects.add(consumeTokenInData());

    // Row objects are passed as one flat list, with the `:=` position.
    action.onRowList(colonEqualPos, objects);
  }

  private void parseValueList() throws SAMPLException {
    assert(token.isObject() || token == DOT);
    Token first = lexer.createToken();
    // A string include or command switches to filename lexing and reads a string or a
    // parenthesised expression, then consumes the terminating token and returns without an object
    // list.
    if (first.getKind() == STRING) {
      String s = (String) first.getData();
      if(s.equals("include") || s.equals("command")) {
        // transform to expression filename parsing
        token = KW_include;
        lexer.createToken();
        token = lexer.lex(Mode.FILENAME);

        Expr expr = null;

        if (token == STRING)
          expr = action.onStringLiteral(lexer.createToken());
        else {
          assert(token == LPAREN);
          consumeToken();
          expr = parseExpr();
          if (token != RPAREN)
            throw error("Expected ')'");
        }

        consumeAndGetToken();

        return;
      }
    }

    // Collects objects until a token that is neither an object nor a comma; the commas are
    // skipped.
    ArrayList<Token> objects = new java.util.ArrayList<Token>();

    do {
      if (token == COMMA)
        consumeTokenInData();
      objects.add(consumeTokenInData());
    } while(token.isObject() || token == COMMA);

    action.onObjectList(objects);
  }

  private int parseSetTemplate() throws SAMPLException {
    assert(token == LPAREN || token == KW_tr);
    // A bare tr marks a transposed table and its position is returned.
    if (token == KW_tr) {
      int pos = lexer.getTokenPosition();
      consumeTokenInData();
      return pos;
    }
    int lparenPos = consumeTokenInData().getStartPosition();
    // `(tr)` is also a transpose marker, identified by text, and returns the `(` position.
    if (isTokenEqualTo("tr")) {
      consumeTokenInData();
      if (token != RPAREN)
        throw error("Expected ')'");
      consumeTokenInData();
      return lparenPos;
    }
    List<Token> items = parseTemplateItemList();
    if (token != RPAREN)
      throw error("Expected ')'");
    int rparenPos = consumeTokenInData().getStartPosition();
    // An optional `:=` after a set template is consumed.
    if (token == COLON_EQUAL)
      consumeTokenInData();
    action.onSetTemplate(lparenPos, items, rparenPos);
    return NOPOS;
  }

  private void parseParameterTemplate() throws SAMPLException {
    assert(token == LBRACKET);
    int lbracketPos = consumeTokenInData().getStartPosition();
    List<Token> items = parseTemplateItemList();
    if (token != RBRACKET)
      throw error("Expected ']'");
    int rbracketPos = consumeTokenInData().getStartPosition();
    // An optional `:=` after a parameter template is consumed.
    if (token == COLON_EQUAL)
      consumeTokenInData();
    action.onParamTemplate(lbracketPos, items, rbracketPos);
  }

  private List<Token> parseTemplateItemList() throws SAMPLException {
    // With skipLists set, items are consumed but not stored, and null is returned.
    ArrayList<Token> items = skipLists ? null : new java.util.ArrayList<Token>();
    while (true) {
      switch (token) {
      case NUMBER:
      case STAR:
      case COLON:
      case STRING:
        if (!skipLists)
          items.add(lexer.createToken());
        consumeTokenInData();
        break;
      default:
        throw error("Expected template item");
      }
      if (token != COMMA)
        break;
      consumeTokenInData();
    }
    return items;
  }

  public Parser(Action act, IdentifierTable identifiers, DiagnosticHandler dh) {
    // The lexer is built over the shared identifier table, through which names are looked up for
    // declarations.
    lexer = new Lexer(identifiers);

    token = null;

    action = act;
    diagHandler = dh;
  }

  /**
   * Passed straight to the lexer.
   */
  public void setTokenHandler(TokenHandler th) {
    lexer.setTokenHandler(th);
  }

  /**
   * Switches template item collection off for every later parse call on this instance.
   */
  public void setSkipLists() {
    skipLists= true;
  }

  /**
   * Entry point. Each iteration parses one top-level item, and the loop ends only on end, q, quit,
   * exit or EOF.
   */
  public void parse(Source source, boolean isData) throws SAMPLException {
    lexer.setSource(source);
    parsingData = isData;
    action.onSourceStart(source);
    // Loads the first token; a lexing error here is reported and skipped.
    consumeTokenWithRecovery(false);
    Stmt stmt = null;
    while(true) {
      try {
        // Cleared each iteration, so only parsers that return a statement trigger onTopLevelStmt.
        stmt = null;

        if(!parsingData) {
          switch (token) {
          case KW_param: parseDecl(consumeAndGetToken(), DeclKind.PARAMETER); break;
          case KW_random: {
            Token random = consumeAndGetToken();
            expectAndConsume(KW_param);
            parseDecl(random, DeclKind.RANDOM);
            break;
          }
          case KW_probability: {
            Token probability = consumeAndGetToken();
            if(token == KW_param)
              consumeToken();
            parseDecl(probability, DeclKind.PROBABILITY);
            break;
          }
          case KW_var: parseDecl(consumeAndGetToken(), DeclKind.VARIABLE); break;
          case KW_arc: parseDecl(consumeAndGetToken(), DeclKind.ARC); break;
          case KW_set: parseDecl(consumeAndGetToken(), DeclKind.SET); break;
          case KW_scenarioset: parseDecl(consumeAndGetToken(), DeclKind.SCENARIOSET); break;
          case KW_tree: parseDecl(consumeAndGetToken(), DeclKind.TREE); break;
          case KW_subj:
          case KW_subject: {
            Token subject = consumeAndGetToken();
            expectAndConsume(KW_to);
            parseDecl(subject, DeclKind.CONSTRAINT);
            break;
          }
          case S_DOT_T_DOT:
            parseDecl(consumeAndGetToken(), DeclKind.CONSTRAINT); break;
          case KW_node: parseDecl(consumeAndGetToken(), DeclKind.NODE); break;

          case KW_minimize:
          case KW_maximize:
            parseDecl(consumeAndGetToken(), DeclKind.OBJECTIVE); break;
          case KW_problem: stmt = parseProblemDeclOrStmt(true); break;
          case KW_objective: stmt = parseObjectiveStmt(); break;
          case KW_environ: stmt = parseEnvironDeclOrStmt(true); break;
          case KW_table: parseTableDecl(); break;
          // A constraint may start with its name and no `subject to`. createToken passes the name
          // without consuming it, so parseDecl reads it as both start token and name.
          case IDENTIFIER: parseDecl(lexer.createToken(), DeclKind.CONSTRAINT); break;
          case KW_suffix: parseDecl(consumeAndGetToken(), DeclKind.SUFFIX); break;

          // These end the source without consuming the token.
          case KW_end:
          case KW_q:
          case KW_quit:
          case EOF:
            action.onSourceEnd();
            return;

          // exit requires a semicolon before ending the source.
          case KW_exit: {
            consumeToken();
            expect(TokenKind.SEMI);
            action.onSourceEnd();
            return;
          }
          case KW_data:
          case KW_model:
          case KW_load:
          case KW_include:
          case KW_commands:
          case KW_remove:
          case KW_close:
            stmt = parseIncludeStmt();
            break;
          default:
            stmt = parseStmt(true, false);
            break;
          }
        } else {
          switch (token) {
          case KW_data:
          case KW_model:
          case KW_load:
          case KW_include:
          case KW_commands:
          case KW_remove:
          case KW_close:
            stmt = parseIncludeStmt();
            break;
          case KW_set: parseSetData(); break;
          case KW_param:
          case KW_var: parseParameterData(); break;
          case SEMI: stmt = action.onEmptyStmt(consumeAndGetToken()); break;
          default:
            // An unrecognised token ends data mode, and the next iteration dispatches the same
            // token as a model token.
            parsingData = false;
            break;
          }
        }

        // Top-level statements are reported and their trailing semicolon is consumed here.
        if(stmt != null) {
          action.onTopLevelStmt(stmt);
          if(token == SEMI)
            consumeToken();
        }
      } catch (DiagnosticException e) {
        diagHandler.diagnostic(e);
        // After an error, tokens are skipped to a restart point unless the input is already at
        // EOF.
        if (token != EOF)
          consumeTokenWithRecovery(true);
      }
    }
  }

  public void parse(String filename, boolean isData) throws SAMPLException {
    Source source = null;
    try {
      source = Source.newFileSource(filename);
    } catch (IOException e) {
       // A file that cannot be opened is reported through the handler, and parse returns without
       // throwing.
       diagHandler.diagnostic(error(NOPOS, e.getMessage()));
       return;
    }
    parse(source, isData);
  }
}
