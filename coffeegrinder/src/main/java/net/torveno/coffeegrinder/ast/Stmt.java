/*
 * Statement tree nodes as immutable records, one per Java statement form. If, While, DoWhile, For
 * and Try nest statement lists, so a method body is a list of these trees, and the sealed
 * interface lets a switch over Stmt be exhaustive. Catch is not a Stmt; Try holds a list of them.
 */
package net.torveno.coffeegrinder.ast;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public sealed interface Stmt {

    record ExprStmt(Expr expr) implements Stmt { }

    record Decl(LocalVar var, @Nullable Expr init) implements Stmt { }

    record Return(@Nullable Expr value) implements Stmt { }

    record Throw(Expr value) implements Stmt { }

    /**
     * otherwise is null when there is no else branch.
     */
    record If(Expr cond, List<Stmt> then, @Nullable List<Stmt> otherwise) implements Stmt { }

    record While(Expr cond, List<Stmt> body) implements Stmt { }

    record DoWhile(List<Stmt> body, Expr cond) implements Stmt { }

    /**
     * The init holds declarations of one type.
     */
    record For(List<Stmt> init, Expr cond, List<Stmt> update, List<Stmt> body) implements Stmt { }

    record Break() implements Stmt { }

    record Continue() implements Stmt { }

    record Try(List<Stmt> body, List<Catch> catches) implements Stmt { }

    record Catch(String type, LocalVar var, List<Stmt> body) { }
}
