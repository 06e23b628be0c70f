package net.torveno.coffeegrinder;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.torveno.coffeegrinder.ast.Expr;
import net.torveno.coffeegrinder.ast.Expr.*;
import net.torveno.coffeegrinder.ast.LocalVar;
import net.torveno.coffeegrinder.ast.Stmt;
import net.torveno.coffeegrinder.ast.Stmt.*;
import net.torveno.coffeegrinder.util.asm.LabelRange;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.*;

import static org.objectweb.asm.Opcodes.*;

/**
 * Turns one method's bytecode into statements. The instructions become a flat list of
 * statements, jumps and labels, with stack values that cross a branch carried in stack
 * variables; the jumps are then matched to the shapes javac emits for each statement.
 */
final class MethodDecompiler {

    /**
     * In opcode order, so op - IFEQ picks the operator for IFEQ to IFLE, and (op - IF_ICMPEQ) % 6
     * the one for IF_ICMPEQ to IF_ACMPNE: IF_ACMPNE is IF_ICMPEQ + 7, giving index 1, "!=".
     */
    private static final String[] COMPARE = { "==", "!=", "<", ">=", ">", "<=" };
    /**
     * Each comparison mapped to its logical complement; it serves both to negate conditions and to
     * recognize comparison operators.
     */
    private static final Map<String, String> NEGATED = Map.of("==", "!=", "!=", "==", "<", ">=", ">=", "<", ">", "<=", "<=", ">");
    private static final String STRING = "Ljava/lang/String;";
    /**
     * The condition of an endless loop; forLoops tells such a While apart by comparing with this
     * very object.
     */
    private static final Expr TRUE = new Const(1, "Z");

    private final ClassNode owner;
    private final MethodNode method;
    private final InsnList insns;
    /**
     * The parameters in declaration order, filled by the constructor and passed on by
     * CoffeeGrinder with the method's declaration.
     */
    final List<LocalVar> params = new ArrayList<>();

    /**
     * Stmt, Jump or LabelNode; only labels that are jumped to or bound a try are kept.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Index of each kept label in items; filled only after mergeConditions, since merging removes
     * items and would shift these indexes.
     */
    private final Map<LabelNode, Integer> positions = new HashMap<>();
    /**
     * Simulated operand stack: expressions, plus the Uninit, Cmp and Caught markers that only some
     * instructions consume.
     */
    private final List<Object> stack = new ArrayList<>();
    /**
     * The stack as it is when a jump reaches the label.
     */
    private final Map<LabelNode, List<Object>> stacks = new HashMap<>();
    /**
     * One LocalVar per joined LocalVariableTable entry, so every store and load in its range
     * shares the same variable.
     */
    private final Map<LocalVariableNode, LocalVar> vars = new HashMap<>();
    /**
     * The variable each slot holds at the instruction being stepped; a long or double is only
     * entered at the first of its two slots.
     */
    private final LocalVar[] current;
    /**
     * Catch clauses grouped by the instruction range they protect, in table order, so the clauses
     * over one range become one try with several catches.
     */
    private final Map<LabelRange, List<TryCatchBlockNode>> tries = new LinkedHashMap<>();
    /**
     * Handler label to the variable its first store puts the caught exception in; tryStatement
     * rejects a handler without one.
     */
    private final Map<LabelNode, LocalVar> catchVars = new HashMap<>();
    /**
     * Handler label to the internal name of the caught type; a catch-any entry throws before it is
     * put here.
     */
    private final Map<LabelNode, String> handlers = new HashMap<>();
    private final Set<LabelNode> tryLabels = new HashSet<>();
    /**
     * Labels already made into loops and ranges already made into tries, so block can start again
     * at the same label for the construct nested inside.
     */
    private final Set<Object> done = new HashSet<>();
    /**
     * Variables made up because no LocalVariableTable entry covered them; only these get inferred
     * types and the names var0, var1 and so on.
     */
    private final Set<LocalVar> inferred = new HashSet<>();
    private int varCount;
    @Nullable
    private AbstractInsnNode skip;
    /**
     * Where the LocalVariableTable ends a variable, and where loops with a condition exit.
     */
    private final Map<LocalVar, LabelNode> scopeEnds = new HashMap<>();
    /**
     * Keyed by identity because statements are records that compare by value, and two loops with
     * equal content must keep their own exit labels.
     */
    private final Map<Stmt, LabelNode> loopExits = new IdentityHashMap<>();

    MethodDecompiler(ClassNode owner, MethodNode method) {
        this.owner = owner;
        this.method = method;
        insns = method.instructions;
        // Abstract methods have no locals beyond their parameters.
        current = new LocalVar[method.maxLocals + (Type.getArgumentsAndReturnSizes(method.desc) >> 2)];
        // Slot 0 holds this in instance methods, so parameters start at 1.
        int slot = (method.access & ACC_STATIC) != 0 ? 0 : 1;
        Type[] args = Type.getArgumentTypes(method.desc);
        for (int i = 0; i < args.length; i++) {
            LocalVariableNode entry = entry(slot, 0);
            // The name comes from the LocalVariableTable, else the MethodParameters attribute,
            // else p followed by the argument's index.
            String name = entry != null ? entry.name : method.parameters != null ? method.parameters.get(i).name : "p" + i;
            LocalVar var = new LocalVar(slot, name, args[i].getDescriptor(), false);
            var.declared = true;
            if (entry != null) vars.put(entry, var);
            current[slot] = var;
            params.add(var);
            // A long or double parameter takes two slots, so the next one starts two higher.
            slot += args[i].getSize();
        }
    }

    List<Stmt> decompile() {
        // Labels that stay in items: those of try-catch blocks and those some jump targets; all
        // others are dropped.
        Set<LabelNode> kept = new HashSet<>();
        Map<LabelNode, TryCatchBlockNode> clauses = new LinkedHashMap<>();
        for (TryCatchBlockNode tcb : method.tryCatchBlocks) {
            // javac guards a synchronized block's monitorexit with a catch-any handler too.
            if (tcb.type == null) throw unsupported(IntStream.range(0, insns.size()).anyMatch(j -> insns.get(j).getOpcode() == MONITORENTER) ? "synchronized" : "finally");
            tryLabels.addAll(List.of(tcb.start, tcb.end, tcb.handler));
            // Table entries sharing a handler are parts of one clause: the first is kept and its
            // end moved to each later part's end.
            TryCatchBlockNode clause = clauses.putIfAbsent(tcb.handler, tcb);
            if (clause != null && !clause.type.equals(tcb.type)) throw unsupported("multi-catch");
            // javac leaves the jumps out of a try out of its range, splitting it in parts.
            if (clause != null) clause.end = tcb.end;
            handlers.put(tcb.handler, tcb.type);
        }
        for (TryCatchBlockNode clause : clauses.values()) {
            // Clauses whose computed ranges are equal share one list, in table order.
            tries.computeIfAbsent(LabelRange.compute(insns, clause.start.getLabel(), clause.end.getLabel(), true), e -> new ArrayList<>()).add(clause);
        }
        kept.addAll(tryLabels);
        for (AbstractInsnNode insn : insns) {
            if (insn instanceof JumpInsnNode jump) kept.add(jump.label);
        }
        // Whether control can fall into the next instruction; false after goto, return and throw.
        boolean live = true;
        // Set when the last real instruction was a backward goto, so the next frame seen is the
        // loop's exit frame.
        boolean loopEnd = false;
        // The most recent handler label, under which the catch variable stored at its start is
        // recorded.
        LabelNode handler = null;
        for (int i = 0; i < insns.size(); i++) {
            AbstractInsnNode insn = insns.get(i);
            if (insn instanceof LabelNode label && kept.contains(label)) {
                String caught = handlers.get(label);
                // A handler starts with only the caught exception on the stack.
                if (caught != null) {
                    stack.clear();
                    stack.add(new Caught("L" + caught + ";"));
                    handler = label;
                } else if (live && stacks.containsKey(label)) {
                    spill(label);
                } else if (!live) {
                    stack.clear();
                    stack.addAll(stacks.getOrDefault(label, List.of()));
                }
                items.add(label);
                live = true;
            } else if (insn.getOpcode() >= 0 && insn != skip) {
                live = step(i, insn, handler);
                loopEnd = insn instanceof JumpInsnNode jump && insn.getOpcode() == GOTO && insns.indexOf(jump.label) < i;
            } else if (insn instanceof FrameNode && loopEnd) {
                // Without a LocalVariableTable, a variable that a loop's exit frame drops was the
                // loop's own: a later store in its slot starts a new one.
                for (int slot = 0; slot < current.length; slot++) {
                    if (inferred.contains(current[slot]) && !inFrame((FrameNode) insn, slot)) current[slot] = null;
                }
            }
        }
        // Merged before positions are taken, because merging removes jumps and labels from items.
        mergeConditions();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof LabelNode label) positions.put(label, i);
        }
        // A follow of -1 matches no target, as nothing follows the body.
        List<Stmt> body = block(0, items.size(), null, -1);
        inline(body);
        booleans(body);
        declare(body);
        // A void method's closing return has no source form.
        if (!body.isEmpty() && body.getLast() instanceof Return r && r.value() == null) body.removeLast();
        return body;
    }

    private UnsupportedOperationException unsupported(String what) {
        return new UnsupportedOperationException("Unsupported " + what + " in " + owner.name + "." + method.name + method.desc);
    }

    // ---- Instructions to statements ----

    /**
     * Returns whether control falls through to the next instruction.
     */
    private boolean step(int index, AbstractInsnNode insn, @Nullable LabelNode handler) {
        int op = insn.getOpcode();
        switch (insn) {
            // A stored Caught marker is the handler saving its exception: the variable becomes the
            // catch clause's and is declared by the catch itself.
            case VarInsnNode n when op >= ISTORE && op <= ASTORE -> {
                Object value = pop();
                if (value instanceof Caught c) {
                    LocalVar var = local(index, n.var, true, c.type);
                    var.declared = true;
                    catchVars.put(handler, var);
                } else {
                    // The stored value's type picks or starts the variable when no
                    // LocalVariableTable entry covers the slot.
                    store(new Load(local(index, n.var, true, ((Expr) value).type())), (Expr) value);
                }
            }
            case VarInsnNode n when op == RET -> throw unsupported("finally");
            // Reached only by loads, as stores match earlier cases; slot 0 of an instance method
            // is this.
            case VarInsnNode n when n.var == 0 && (method.access & ACC_STATIC) == 0 -> push(new This("L" + owner.name + ";"));
            case VarInsnNode n -> push(new Load(local(index, n.var, false, null)));
            case IincInsnNode n -> {
                LocalVar var = local(index, n.var, false, null);
                AbstractInsnNode next = n.getNext();
                while (next != null && next.getOpcode() < 0) next = next.getNext();
                // The old value was loaded before the increment, so the load and the iinc together
                // are the postfix x++, which replaces that load.
                if (!stack.isEmpty() && stack.getLast() instanceof Load l && l.var() == var) {
                    stack.set(stack.size() - 1, new Inc(var, n.incr, false));
                } else if (!stack.isEmpty() && next instanceof VarInsnNode load && load.getOpcode() == ILOAD && load.var == n.var) {
                    // Incremented and then read while other values wait on the stack: ++x.
                    push(new Inc(var, n.incr, true));
                    // That load is the value of ++x already pushed, so it is not stepped again.
                    skip = next;
                } else {
                    // An increment whose value is not read is a statement on its own.
                    emit(new ExprStmt(new Inc(var, n.incr, false)));
                }
            }
            // NEWARRAY operands T_BOOLEAN to T_LONG run 4 to 11 in this string's order: T_INT is
            // 10, index 6, giving "[I".
            case IntInsnNode n when op == NEWARRAY -> push(new NewArray("[" + "ZCFDBSIJ".charAt(n.operand - T_BOOLEAN), List.of(popExpr()), new ArrayList<>()));
            // BIPUSH and SIPUSH: the operand is the int constant itself.
            case IntInsnNode n -> push(new Const(n.operand, "I"));
            case LdcInsnNode n -> push(switch (n.cst) {
                case Integer v -> new Const(v, "I");
                case Float v -> new Const(v, "F");
                case Long v -> new Const(v, "J");
                case Double v -> new Const(v, "D");
                case String v -> new Const(v, STRING);
                // A class constant becomes a class literal; a method type constant falls to the
                // default and is rejected.
                case Type t when t.getSort() != Type.METHOD -> new ClassLit(t.getDescriptor());
                default -> throw unsupported("constant " + n.cst);
            });
            case TypeInsnNode n -> {
                String desc = Type.getObjectType(n.desc).getDescriptor();
                push(switch (op) {
                    // NEW only marks the type; the object becomes a New once its <init> call is
                    // seen.
                    case NEW -> new Uninit(n.desc);
                    case ANEWARRAY -> new NewArray("[" + desc, List.of(popExpr()), new ArrayList<>());
                    case CHECKCAST -> new Cast(desc, popExpr());
                    // The one TypeInsnNode opcode left is INSTANCEOF.
                    default -> new InstanceOf(popExpr(), desc);
                });
            }
            // MULTIANEWARRAY pops one length per dimension it creates, kept in push order by
            // popAll.
            case MultiANewArrayInsnNode n -> push(new NewArray(n.desc, popAll(n.dims), new ArrayList<>()));
            case FieldInsnNode n -> {
                // The field javac adds to implement assert statements.
                if (n.name.equals("$assertionsDisabled")) throw unsupported("assert");
                if (op == GETSTATIC) push(new Field(null, n.owner, n.name, n.desc));
                if (op == GETFIELD) {
                    Expr target = popExpr();
                    // Reading a field of a duplicated object is a compound assignment.
                    if (!stack.isEmpty() && stack.getLast() == target) throw unsupported("compound assignment");
                    push(new Field(target, n.owner, n.name, n.desc));
                }
                if (op == PUTSTATIC || op == PUTFIELD) {
                    // The value is on top; for PUTFIELD the object lies beneath it.
                    Expr value = popExpr();
                    store(new Field(op == PUTFIELD ? popExpr() : null, n.owner, n.name, n.desc), value);
                }
            }
            case MethodInsnNode n -> {
                // Arguments lie above the receiver, so they are popped first.
                List<Expr> args = popAll(Type.getArgumentTypes(n.desc).length);
                Object target = op == INVOKESTATIC ? null : pop();
                // A constructor call on a NEW marker; other <init> calls, such as super(...) on
                // this, go to Invoke.
                if (n.name.equals("<init>") && target instanceof Uninit u) {
                    New created = new New(u.type, n.desc, args);
                    // The duplicated marker still on the stack means the new object is used;
                    // without it the creation is a statement of its own.
                    if (!stack.isEmpty() && stack.getLast() == u) {
                        stack.set(stack.size() - 1, created);
                    } else {
                        emit(new ExprStmt(created));
                    }
                } else {
                    // Flagged for invokespecial of a non-constructor method owned by another
                    // class, the form a call through super takes.
                    Invoke call = new Invoke((Expr) target, op == INVOKESPECIAL && !n.name.equals("<init>") && !n.owner.equals(owner.name), n.owner, n.name, n.desc, args);
                    // Void calls are statements; all others are values left on the stack.
                    if (call.type().equals("V")) emit(new ExprStmt(call));
                    else push(call);
                }
            }
            // String concatenation through StringConcatFactory's makeConcat or
            // makeConcatWithConstants.
            case InvokeDynamicInsnNode n when n.bsm.getName().startsWith("makeConcat") -> push(concat(n));
            case InvokeDynamicInsnNode n when n.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory") -> throw unsupported("lambda");
            case InvokeDynamicInsnNode n -> throw unsupported("invokedynamic " + n.bsm.getName());
            case JumpInsnNode n when op == GOTO -> {
                // Stack values crossing the goto are spilled first, so the target sees them in
                // stack variables.
                spill(n.label);
                items.add(new Jump(null, n.label));
                return false;
            }
            case JumpInsnNode n when op == JSR -> throw unsupported("finally");
            case JumpInsnNode n -> {
                // The condition pops its operands before the rest of the stack is spilled for the
                // target.
                Expr cond = condition(op);
                spill(n.label);
                items.add(new Jump(cond, n.label));
            }
            case TableSwitchInsnNode n -> throw unsupported("switch");
            case LookupSwitchInsnNode n -> throw unsupported("switch");
            default -> {
                return simple(op);
            }
        }
        return true;
    }

    /**
     * The instructions without operands.
     */
    private boolean simple(int op) {
        if (op == ACONST_NULL) push(new Const(null, "null"));
        else if (op >= ICONST_M1 && op <= ICONST_5) push(new Const(op - ICONST_0, "I"));
        else if (op == LCONST_0 || op == LCONST_1) push(new Const((long) (op - LCONST_0), "J"));
        else if (op >= FCONST_0 && op <= FCONST_2) push(new Const((float) (op - FCONST_0), "F"));
        else if (op == DCONST_0 || op == DCONST_1) push(new Const((double) (op - DCONST_0), "D"));
        else if (op >= IALOAD && op <= SALOAD) {
            Expr index = popExpr();
            push(new ArrayLoad(popExpr(), index));
        } else if (op >= IASTORE && op <= SASTORE) {
            Expr value = popExpr();
            Expr index = popExpr();
            Expr array = popExpr();
            // new T[]{...} stores each element into a duplicate of the new array.
            if (array instanceof NewArray created && !stack.isEmpty() && stack.getLast() == created
                    && index instanceof Const c && c.value() instanceof Integer i && i == created.init().size()) {
                created.init().add(value);
            } else {
                store(new ArrayLoad(array, index), value);
            }
        } else if (op == POP || op == POP2) {
            Expr value = popExpr();
            // A discarded value becomes an expression statement.
            emit(new ExprStmt(value));
            // pop2 drops two values unless the first is a long or double.
            if (op == POP2 && !value.type().matches("[JD]")) emit(new ExprStmt(popExpr()));
        } else if (op == DUP || op == DUP2 && stack.getLast() instanceof Expr e && e.type().matches("[JD]")) push(stack.getLast());
        else if (op >= DUP_X1 && op <= SWAP) throw unsupported("compound assignment");
        else if (op >= IADD && op <= DREM) binary("+-*/%".charAt((op - IADD) / 4) + "", "IJFD".charAt((op - IADD) % 4));
        else if (op >= INEG && op <= DNEG) push(new Unary("-", popExpr(), "IJFD".charAt(op - INEG) + ""));
        else if (op >= ISHL && op <= LUSHR) binary(new String[] { "<<", ">>", ">>>" }[(op - ISHL) / 2], "IJ".charAt((op - ISHL) % 2));
        else if (op >= IAND && op <= LXOR) binary(new String[] { "&", "|", "^" }[(op - IAND) / 2], "IJ".charAt((op - IAND) % 2));
        else if (op >= I2L && op <= I2S) push(new Cast("JFDIFDIJDIJFBCS".charAt(op - I2L) + "", popExpr()));
        else if (op >= LCMP && op <= DCMPG) {
            Expr right = popExpr();
            // nan is the result NaN gives: 1 for fcmpg and dcmpg, -1 for fcmpl and dcmpl, 0 for
            // lcmp, whose operands are never NaN. The Cmp waits on the stack for the conditional
            // jump that reads it.
            push(new Cmp(popExpr(), right, op == FCMPG || op == DCMPG ? 1 : op == LCMP ? 0 : -1));
        } else if (op >= IRETURN && op <= ARETURN) {
            emit(new Return(popExpr()));
            return false;
        } else if (op == RETURN) {
            emit(new Return(null));
            return false;
        } else if (op == ARRAYLENGTH) push(new ArrayLength(popExpr()));
        else if (op == ATHROW) {
            emit(new Throw(popExpr()));
            return false;
        } else if (op == MONITORENTER || op == MONITOREXIT) throw unsupported("synchronized");
        else if (op != NOP) throw unsupported("instruction " + op);
        return true;
    }

    private void binary(String op, char type) {
        Expr right = popExpr();
        push(new Binary(op, popExpr(), right, type + ""));
    }

    /**
     * The condition under which a conditional jump is taken.
     */
    private Expr condition(int op) {
        // IFNULL and IFNONNULL lie above the two-operand compares in opcode order, so they are
        // handled first.
        if (op == IFNULL || op == IFNONNULL) return new Binary(op == IFNULL ? "==" : "!=", popExpr(), new Const(null, "null"), "Z");
        // IF_ICMPEQ to IF_ACMPNE compare two operands, the right one on top.
        if (op >= IF_ICMPEQ) {
            Expr right = popExpr();
            return new Binary(COMPARE[(op - IF_ICMPEQ) % 6], popExpr(), right, "Z");
        }
        // IFEQ to IFLE compare one value with zero.
        String cmp = COMPARE[op - IFEQ];
        Object value = pop();
        if (value instanceof Cmp c) {
            // fcmpg and fcmpl decide what NaN does; where that differs from Java's operator, the
            // jump is taken when the opposite comparison is false.
            boolean nanJumps = switch (cmp) {
                case "==" -> c.nan == 0;
                case "!=" -> c.nan != 0;
                case "<" -> c.nan < 0;
                case ">=" -> c.nan >= 0;
                case ">" -> c.nan > 0;
                default -> c.nan <= 0;
            };
            // Example: fcmpg then ifge gives nanJumps true, as 1 >= 0, but a >= b is false on NaN,
            // so the jump becomes !(a < b).
            if (c.nan != 0 && nanJumps != cmp.equals("!=")) return new Unary("!", new Binary(NEGATED.get(cmp), c.left, c.right, "Z"), "Z");
            return new Binary(cmp, c.left, c.right, "Z");
        }
        Expr e = (Expr) value;
        // A boolean tested against zero: ifeq jumps when it is false, ifne when it is true.
        if (e.type().equals("Z") && cmp.equals("==")) return new Unary("!", e, "Z");
        if (e.type().equals("Z") && cmp.equals("!=")) return e;
        return new Binary(cmp, e, new Const(0, "I"), "Z");
    }

    private Expr concat(InvokeDynamicInsnNode n) {
        List<Expr> args = popAll(Type.getArgumentTypes(n.desc).length);
        // makeConcat takes every part as an argument, in order.
        if (n.bsm.getName().equals("makeConcat")) return new Concat(args);
        // bsmArgs[0] is the recipe, so the constants it refers to start at index 1.
        String recipe = (String) n.bsmArgs[0];
        List<Expr> parts = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int arg = 0;
        int constant = 1;
        for (char c : recipe.toCharArray()) {
            // In the recipe \1 marks the next argument and \2 the next constant; other characters
            // are literal text, so a recipe of "a=", \1 and ";" gives the constant "a=", the
            // argument and the constant ";".
            if (c == '\1' || c == '\2') {
                if (!literal.isEmpty()) parts.add(new Const(literal.toString(), STRING));
                literal.setLength(0);
                parts.add(c == '\1' ? args.get(arg++) : new Const(n.bsmArgs[constant++], STRING));
            } else {
                literal.append(c);
            }
        }
        if (!literal.isEmpty()) parts.add(new Const(literal.toString(), STRING));
        return new Concat(parts);
    }

    /**
     * A store of a value that was duplicated on the stack is an assignment expression.
     */
    private void store(Expr target, Expr value) {
        // Identity, not equality: only the very object a DUP pushed makes this an assignment
        // expression.
        if (!stack.isEmpty() && stack.getLast() == value) {
            stack.set(stack.size() - 1, new Assign(target, value));
        } else {
            emit(new ExprStmt(new Assign(target, value)));
        }
    }

    /**
     * Carries the values on the stack into stack variables before a jump or a join, so each
     * branch assigns the same variables.
     */
    private void spill(LabelNode target) {
        // The stack an earlier jump recorded for this target, if any.
        List<Object> joined = stacks.get(target);
        for (int k = 0; k < stack.size(); k++) {
            // Markers are left in place, not spilled.
            if (!(stack.get(k) instanceof Expr e)) continue;
            // Prefer the variable the target already uses at this depth, then one the value
            // already lives in, else a new $s<depth> variable whose negative slot keeps it apart
            // from real locals.
            LocalVar var = joined != null && k < joined.size() && joined.get(k) instanceof Load l ? l.var()
                    : e instanceof Load l && l.var().stack ? l.var() : new LocalVar(-1 - k, "$s" + k, e.type(), true);
            // Already in the chosen variable, so no assignment is needed.
            if (e instanceof Load l && l.var() == var) continue;
            emit(new ExprStmt(new Assign(new Load(var), e)));
            stack.set(k, new Load(var));
        }
        // The first path to reach the target fixes its stack; later paths adopt those variables
        // through joined.
        stacks.putIfAbsent(target, new ArrayList<>(stack));
    }

    private void emit(Stmt stmt) {
        items.add(stmt);
    }

    private void push(Object value) {
        stack.add(value);
    }

    private Object pop() {
        return stack.removeLast();
    }

    private Expr popExpr() {
        if (pop() instanceof Expr e) return e;
        throw unsupported("stack use");
    }

    private List<Expr> popAll(int count) {
        List<Expr> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Popped in reverse, so addFirst restores push order: for f(a, b), b comes off first
            // and a is put before it.
            values.addFirst(popExpr());
        }
        return values;
    }

    // ---- Local variables ----

    @Nullable
    private LocalVariableNode entry(int slot, int index) {
        if (method.localVariables == null) return null;
        for (LocalVariableNode entry : method.localVariables) {
            // Ranges are half-open by instruction index: an entry covers its start up to, but not
            // including, its end.
            if (entry.index == slot && insns.indexOf(entry.start) <= index && index < insns.indexOf(entry.end)) return entry;
        }
        return null;
    }

    /**
     * A variable of the LocalVariableTable where there is one; a stored variable's entry starts
     * just after its first store. Without one, a store of another kind of value starts a new
     * variable in the slot.
     */
    private LocalVar local(int index, int slot, boolean store, @Nullable String type) {
        // For a store, an entry starting one instruction later wins, as javac opens a variable's
        // scope just after its first store: a store at index 10 finds the entry starting at 11.
        LocalVariableNode entry = store && entry(slot, index + 1) != null ? entry(slot, index + 1) : entry(slot, index);
        if (entry != null) {
            LocalVariableNode joined = joined(entry);
            // Keyed by the joined entry, so the branches of one variable share a single LocalVar.
            current[slot] = vars.computeIfAbsent(joined, e -> new LocalVar(slot, e.name, e.desc, false));
            scopeEnds.put(current[slot], joined.end);
            return current[slot];
        }
        LocalVar var = current[slot];
        // A variable first assigned null takes the type of the next reference stored.
        if (store && var != null && var.type.equals("null") && type.matches("[L\\[].*")) var.type = type;
        // No variable yet, or a value of another kind: a new variable named var<n> starts in this
        // slot.
        if (store && (var == null || !sameKind(var.type, type))) {
            var = current[slot] = new LocalVar(slot, "var" + varCount++, type, false);
            inferred.add(var);
        }
        // A load with nothing known in its slot cannot be named.
        if (var == null) throw unsupported("read of unassigned local " + slot);
        return var;
    }

    /**
     * javac gives a variable assigned in several branches an entry per branch, each jumping into
     * the range of the next; those are one variable.
     */
    private LocalVariableNode joined(LocalVariableNode entry) {
        // Follows the chain of per-branch entries to its last link; localVariables is non-null
        // here, as entry came from it.
        for (LocalVariableNode next : method.localVariables) {
            if (next.index == entry.index && next.name.equals(entry.name) && next.desc.equals(entry.desc)
                    && insns.indexOf(next.start) > insns.indexOf(entry.start) && jumpsInto(entry, next)) {
                return joined(next);
            }
        }
        return entry;
    }

    private boolean jumpsInto(LocalVariableNode entry, LocalVariableNode next) {
        for (int i = insns.indexOf(entry.start); i < insns.size(); i++) {
            if (insns.get(i) instanceof JumpInsnNode jump && insns.indexOf(jump.label) >= insns.indexOf(next.start)
                    && insns.indexOf(jump.label) < insns.indexOf(next.end)) {
                return true;
            }
            // The first real instruction past the entry's end is still tested as a jump before the
            // scan stops, so a goto there over the other branch counts.
            if (i > insns.indexOf(entry.end) && insns.get(i).getOpcode() >= 0) return false;
        }
        return false;
    }

    private static boolean sameKind(String a, String b) {
        // References and arrays match only the same descriptor, or a null stored into one; local
        // retypes a variable of type "null" before calling this.
        if (a.length() > 1 || b.length() > 1) return a.equals(b) || b.equals("null");
        // int, boolean, char, byte and short share int slots, so storing a char where an int was
        // keeps the variable.
        return a.equals(b) || "IZCBS".contains(a) && "IZCBS".contains(b);
    }

    // ---- Jumps to statements ----

    /**
     * Joins adjacent conditional jumps into && and ||: two jumps to the same label are an ||,
     * and a jump over the next one is an && with its negation.
     */
    private void mergeConditions() {
        for (int k = 0; k + 1 < items.size(); k++) {
            if (!(items.get(k) instanceof Jump a) || a.cond == null || !(items.get(k + 1) instanceof Jump b) || b.cond == null) continue;
            Jump merged = null;
            // Example: if (x && y) S jumps to the else label when !x and again when !y, giving one
            // jump on !x || !y.
            if (a.target == b.target) {
                merged = new Jump(new Binary("||", a.cond, b.cond, "Z"), a.target);
            } else {
                // a jumps to a label right after b: if (p || q) S gives a jump on p into S and a
                // jump on !q past it, merged into one jump on !p && !q.
                for (int p = k + 2; p < items.size() && items.get(p) instanceof LabelNode label; p++) {
                    if (label == a.target) merged = new Jump(new Binary("&&", negate(a.cond), b.cond, "Z"), b.target);
                }
            }
            if (merged == null) continue;
            items.set(k, merged);
            items.remove(k + 1);
            // a's label is removed once no jump and no try uses it, so it no longer splits
            // statements.
            if (items.stream().noneMatch(e -> e instanceof Jump j && j.target == a.target) && !tryLabels.contains(a.target)) {
                items.remove(a.target);
            }
            // Restarts from the beginning, since the merged jump may now merge with its
            // neighbours.
            k = -1;
        }
    }

    /**
     * Item indexes where a continue and a break lead.
     */
    private record Loop(int cont, int exit) { }

    /**
     * Statements of items [from, to). Control leaving the end of the range goes to follow.
     */
    private List<Stmt> block(int from, int to, @Nullable Loop loop, int follow) {
        List<Stmt> out = new ArrayList<>();
        int i = from;
        while (i < to) {
            Object item = items.get(i);
            if (item instanceof Stmt stmt) {
                out.add(stmt);
                i++;
                continue;
            }
            if (item instanceof LabelNode label) {
                // A label may open a loop or a try; loopOrTry returns -1 for a plain label, which
                // is then stepped over.
                int next = loopOrTry(label, i, to, loop, follow, out);
                i = next < 0 ? i + 1 : next;
                continue;
            }
            Jump jump = (Jump) item;
            // Positions are compared through eff, so labels between two items never keep them
            // apart.
            int target = eff(pos(jump.target));
            // Checked before follow, so a jump that reaches the loop's exit is always a break.
            if (loop != null && target == eff(loop.exit)) {
                out.add(jump.cond == null ? new Break() : makeIf(jump.cond, new ArrayList<>(List.of(new Break())), null));
                i++;
            } else if (target == eff(follow) && jump.cond != null) {
                out.add(makeIf(negate(jump.cond), block(i + 1, to, loop, follow), null));
                i = to;
            } else if (target == eff(follow) && eff(i + 1) >= eff(to)) {
                i = to;
            } else if (loop != null && target == eff(loop.cont)) {
                out.add(jump.cond == null ? new Continue() : makeIf(jump.cond, new ArrayList<>(List.of(new Continue())), null));
                i++;
            } else if (jump.cond != null && target > i && target <= eff(to)) {
                i = ifStatement(jump, i, to, loop, follow, out);
            } else {
                throw unsupported(jump.cond == null ? "goto" : "jump");
            }
        }
        return out;
    }

    private int ifStatement(Jump jump, int i, int to, @Nullable Loop loop, int follow, List<Stmt> out) {
        int t = pos(jump.target);
        // g is the last real item of the then part, found by stepping back over labels.
        int g = t - 1;
        while (g > i && items.get(g) instanceof LabelNode) g--;
        // A then part that ends by jumping past the else part.
        if (g > i && items.get(g) instanceof Jump exit && exit.cond == null) {
            int gt = eff(pos(exit.target));
            boolean toFollow = gt == eff(follow);
            boolean loopJump = loop != null && (gt == eff(loop.exit) || gt == eff(loop.cont));
            // A then part that is only a jump to the loop's next round is a continue.
            if (toFollow && eff(i + 1) < g || !loopJump && gt > t && gt <= eff(to)) {
                // The else part runs to the end of the range when the goto leaves it, else up to
                // the goto's target.
                int end = toFollow ? to : pos(exit.target);
                // Parts that end where the range ends continue to follow; others continue to end.
                int endFollow = eff(end) >= eff(to) ? follow : end;
                List<Stmt> then = block(i + 1, g, loop, endFollow);
                out.add(makeIf(negate(jump.cond), then, block(t, end, loop, endFollow)));
                return end;
            }
        }
        // A plain if: the then part runs up to the jump target, which is also where it continues
        // unless that is the range's end.
        out.add(makeIf(negate(jump.cond), block(i + 1, t, loop, eff(t) >= eff(to) ? follow : t), null));
        return t;
    }

    /**
     * A ternary is an if whose branches each assign the same stack variable.
     */
    private static Stmt makeIf(Expr cond, List<Stmt> then, @Nullable List<Stmt> otherwise) {
        // Both branches must be one assignment each to the same stack variable; anything else
        // stays an if.
        if (otherwise != null && then.size() == 1 && otherwise.size() == 1
                && then.getFirst() instanceof ExprStmt(Assign(Load(LocalVar a), Expr x))
                && otherwise.getFirst() instanceof ExprStmt(Assign(Load(LocalVar b), Expr y)) && a == b && a.stack) {
            return new ExprStmt(new Assign(new Load(a), new Ternary(cond, x, y)));
        }
        return new If(cond, then, otherwise);
    }

    private int loopOrTry(LabelNode label, int i, int to, @Nullable Loop loop, int follow, List<Stmt> out) {
        int back = -1;
        // back ends as the last jump in the range to this label, the backward jump that closes a
        // loop; a label already made a loop is not looked at again.
        for (int k = i + 1; k < to && !done.contains(label); k++) {
            if (items.get(k) instanceof Jump j && j.target == label) back = k;
        }
        LabelRange range = null;
        for (LabelRange candidate : tries.keySet()) {
            // The longest untried range starting here is the outermost try.
            if (candidate.start == label.getLabel() && !done.contains(candidate) && (range == null || candidate.range.size() > range.range.size())) {
                range = candidate;
            }
        }
        // A loop whose back jump lies past the try's first clause end encloses the try; otherwise
        // the try is built first and its body, starting at this same label, finds the loop.
        if (back >= 0 && (range == null || back > pos(tries.get(range).getFirst().end))) {
            done.add(label);
            return loop(label, i, back, out);
        }
        // -1 tells block this label opens nothing.
        if (range == null) return -1;
        done.add(range);
        return tryStatement(tries.get(range), i, to, loop, follow, out);
    }

    private int loop(LabelNode label, int i, int back, List<Stmt> out) {
        Jump backJump = (Jump) items.get(back);
        int exit = back + 1;
        // A conditional back jump is a do-while: its condition sits at the end, and a continue
        // goes to the labels just before it.
        if (backJump.cond != null) {
            int cont = back;
            while (cont - 1 > i && items.get(cont - 1) instanceof LabelNode) cont--;
            out.add(new DoWhile(block(i, back, new Loop(cont, exit), cont), backJump.cond));
            return exit;
        }
        int first = eff(i + 1);
        // A conditional jump to the exit right at the head is the condition of a while or for,
        // taken when the loop condition fails.
        if (items.get(first) instanceof Jump head && head.cond != null && eff(pos(head.target)) == eff(exit)) {
            // A label before the last statements that a goto reaches is a for loop's update.
            int cont = back;
            // Scanning back to the last jump, the earliest goto-target label marks where the
            // update statements start.
            for (int k = back - 1; k > first && !(items.get(k) instanceof Jump); k--) {
                if (items.get(k) instanceof LabelNode l && isGotoTarget(l)) cont = k;
            }
            if (cont == back) {
                out.add(new While(negate(head.cond), block(first + 1, back, new Loop(i, exit), i)));
            } else {
                // The update runs without a loop context and falls back to the head.
                List<Stmt> update = block(cont, back, null, i);
                out.add(new For(List.of(), negate(head.cond), update, block(first + 1, cont, new Loop(cont, exit), cont)));
            }
            // The exit label's frame later shows whether a variable outlives the loop.
            loopExits.put(out.getLast(), head.target);
        } else {
            // No exit condition at the head: an endless loop, left only through break, return or
            // throw.
            out.add(new While(TRUE, block(i, back, new Loop(i, exit), i)));
        }
        return exit;
    }

    private boolean isGotoTarget(LabelNode label) {
        return items.stream().anyMatch(e -> e instanceof Jump j && j.cond == null && j.target == label);
    }

    private int tryStatement(List<TryCatchBlockNode> catches, int i, int to, @Nullable Loop loop, int follow, List<Stmt> out) {
        // The try ends where its body or a catch jumps to when it completes; a jump out of the
        // range is a break or continue.
        int stop = to;
        for (TryCatchBlockNode clause : catches) {
            // last is the final real item before this handler: the end of the body or of the
            // previous catch.
            int last = pos(clause.handler) - 1;
            while (items.get(last) instanceof LabelNode) last--;
            // Its goto target, when inside this range, is where the whole try ends; a part ending
            // in return or throw gives -1, and the next clause is looked at.
            int after = gotoTarget(last);
            if (after > i && after <= to) {
                stop = after;
                break;
            }
        }
        // A try ending where the range ends continues to follow; otherwise to stop.
        int stopFollow = stop == to ? follow : stop;
        // javac leaves a return instruction ending the body out of the range.
        List<Stmt> body = block(i, pos(catches.getFirst().handler), loop, stopFollow);
        List<Catch> clauses = new ArrayList<>();
        for (int h = 0; h < catches.size(); h++) {
            TryCatchBlockNode tcb = catches.get(h);
            LocalVar var = catchVars.get(tcb.handler);
            if (var == null) throw unsupported("catch without a variable");
            // Each catch runs up to the next handler, the last one up to stop.
            int hEnd = h + 1 < catches.size() ? pos(catches.get(h + 1).handler) : stop;
            // The + 1 skips the handler label.
            clauses.add(new Catch(tcb.type, var, block(pos(tcb.handler) + 1, hEnd, loop, stopFollow)));
        }
        out.add(new Try(body, clauses));
        return stop;
    }

    private int gotoTarget(int index) {
        // -1 for anything but an unconditional jump.
        return index < items.size() && items.get(index) instanceof Jump j && j.cond == null ? pos(j.target) : -1;
    }

    private int pos(LabelNode label) {
        return positions.get(label);
    }

    /**
     * The first item at or after index that is not a label.
     */
    private int eff(int index) {
        // Negative indexes pass unchanged, so a follow of -1 never equals a real position.
        if (index < 0) return index;
        while (index < items.size() && items.get(index) instanceof LabelNode) index++;
        return index;
    }

    static Expr negate(Expr e) {
        return switch (e) {
            // Double negation is removed.
            case Unary u when u.op().equals("!") -> u.operand();
            // De Morgan's laws push the negation into && and ||.
            case Binary b when b.op().equals("&&") -> new Binary("||", negate(b.left()), negate(b.right()), "Z");
            case Binary b when b.op().equals("||") -> new Binary("&&", negate(b.left()), negate(b.right()), "Z");
            // !(a < b) is not a >= b for floating point operands, which may be NaN.
            case Binary b when NEGATED.containsKey(b.op()) && (b.op().matches("[=!]=") || !b.left().type().matches("[FD]")) ->
                    new Binary(NEGATED.get(b.op()), b.left(), b.right(), "Z");
            default -> new Unary("!", e, "Z");
        };
    }

    // ---- After structuring ----

    /**
     * Moves each stack variable's value into its single use.
     */
    private void inline(List<Stmt> block) {
        block.removeIf(stmt -> {
            // Each stack variable is expected to be assigned once; its value moves into the
            // variable and the assignment is dropped, so walk reaches the value through the
            // variable.
            if (stmt instanceof ExprStmt(Assign(Load(LocalVar var), Expr value)) && var.stack) {
                // A second assignment remains when branches assigned the variable without forming
                // a ternary.
                if (var.inline != null) throw unsupported("conditional expression");
                var.inline = value;
                return true;
            }
            return false;
        });
        // Outer statements first, then each nested block.
        block.forEach(stmt -> children(stmt).forEach(this::inline));
    }

    /**
     * Without a LocalVariableTable, an int variable only ever assigned conditions, or the
     * constants 0 and 1, is a boolean, and one only ever assigned null is an Object.
     */
    private void booleans(List<Stmt> body) {
        Map<LocalVar, Integer> kinds = new HashMap<>();
        walk(body, n -> {
            if (n instanceof Assign(Load(LocalVar var), Expr value) && inferred.contains(var) && var.type.equals("I")) {
                while (value instanceof Load l && l.var().inline != null) value = l.var().inline;
                // Kind 2: a boolean value or a ternary of 0 and 1; kind 1: the constant 0 or 1;
                // kind 0: anything else.
                int kind = value.type().equals("Z") || value instanceof Ternary t && isBit(t.then()) && isBit(t.otherwise()) ? 2 : isBit(value) ? 1 : 0;
                // Any 0 keeps the int, else the highest wins: var = 0 then var = a < b merges 1
                // and 2 into 2, a boolean; var = 0 then var = 1 stays 1, an int.
                kinds.merge(var, kind, (a, b) -> a == 0 || b == 0 ? 0 : Math.max(a, b));
            } else if (n instanceof Inc inc) {
                // An incremented variable is a number.
                kinds.put(inc.var(), 0);
            }
        });
        kinds.forEach((var, kind) -> {
            if (kind == 2) var.type = "Z";
        });
        inferred.forEach(var -> {
            if (var.type.equals("null")) var.type = "Ljava/lang/Object;";
        });
    }

    private static boolean isBit(Expr e) {
        return e instanceof Const c && c.type().equals("I") && (c.value().equals(0) || c.value().equals(1));
    }

    /**
     * Declares each variable in the innermost block holding all its uses, at its first
     * assignment there when that comes first.
     */
    private void declare(List<Stmt> block) {
        forLoops(block);
        // Indexes in this block of the statements where each undeclared variable occurs, at any
        // depth.
        Map<LocalVar, TreeSet<Integer>> uses = new LinkedHashMap<>();
        for (int k = 0; k < block.size(); k++) {
            int at = k;
            walk(block.get(k), n -> {
                if (n instanceof LocalVar v && !v.declared) uses.computeIfAbsent(v, e -> new TreeSet<>()).add(at);
            });
        }
        List<Map.Entry<LocalVar, TreeSet<Integer>>> here = new ArrayList<>();
        for (var use : uses.entrySet()) {
            Stmt stmt = block.get(use.getValue().first());
            long inChildren = children(stmt).stream().filter(c -> occurs(c, use.getKey())).count();
            // Declared here when used in several statements, in the statement's own parts, or in
            // none or several of its child blocks; a variable found in only one child block is
            // left for the recursive call on that block.
            if (use.getValue().size() > 1 || inChildren != 1 || occurs(ownParts(stmt), use.getKey())) here.add(use);
        }
        // Declared last to first, so those first used in the same statement end up in slot
        // order, which is the order javac gives them slots in.
        here.sort((a, b) -> a.getValue().first() != b.getValue().first() ? b.getValue().first() - a.getValue().first() : b.getKey().slot - a.getKey().slot);
        for (var use : here) {
            LocalVar var = use.getKey();
            int first = use.getValue().first();
            var.declared = true;
            // When a higher slot shares this first use, its bare declaration already sits at index
            // first, so this one gets a bare declaration too.
            boolean lastSlot = here.stream().noneMatch(e -> e.getValue().first() == first && e.getKey().slot > var.slot);
            // x = x + 1 cannot become an initializer, as x would be read before it exists.
            if (lastSlot && block.get(first) instanceof ExprStmt(Assign(Load(LocalVar v), Expr init)) && v == var && !occurs(init, var)) {
                block.set(first, new Decl(var, init));
            } else {
                block.add(first, new Decl(var, null));
            }
        }
        // javac numbers slots in declaration order, so a bare declaration goes before those of
        // higher slots.
        for (int k = 0; k < block.size(); k++) {
            if (!(block.get(k) instanceof Decl decl) || decl.init() != null) continue;
            for (int j = 0; j < k; j++) {
                if (block.get(j) instanceof Decl other && other.var().slot > decl.var().slot) {
                    // Moved before the first earlier declaration of a higher slot.
                    block.add(j, block.remove(k));
                    break;
                }
            }
        }
        block.forEach(stmt -> children(stmt).forEach(this::declare));
    }

    /**
     * A loop preceded by assignments of variables of one type used nowhere else in the block
     * becomes a for loop declaring them.
     */
    private void forLoops(List<Stmt> block) {
        for (int k = 1; k < block.size(); k++) {
            Stmt loop = block.get(k);
            // Only a while with a real condition, or a for without init, can take declarations.
            if (!(loop instanceof While w && w.cond() != TRUE) && !(loop instanceof For f && f.init().isEmpty())) continue;
            List<Decl> inits = new ArrayList<>();
            // Collects the assignments right before the loop, going backwards, while each passes
            // forVariable with the type of those already taken.
            while (k - inits.size() > 0 && forVariable(block, k - inits.size() - 1, k, inits.isEmpty() ? null : inits.getFirst().var().type)
                    && block.get(k - inits.size() - 1) instanceof ExprStmt(Assign(Load(LocalVar var), Expr value))) {
                inits.addFirst(new Decl(var, value));
            }
            if (inits.isEmpty()) continue;
            List<LocalVar> vars = inits.stream().map(Decl::var).toList();
            vars.forEach(v -> v.declared = true);
            List<Stmt> init = List.copyOf(inits);
            if (loop instanceof For f) {
                loop = new For(init, f.cond(), f.update(), f.body());
            } else {
                List<Stmt> body = new ArrayList<>(((While) loop).body());
                List<Stmt> update = new ArrayList<>();
                // The last statement is the update when it changes a variable, unless a continue
                // would then skip it or it reads a variable of the body's own.
                int at = k;
                if (!body.isEmpty() && body.getLast() instanceof ExprStmt last && vars.stream().anyMatch(v -> occurs(last, v)) && !contains(body, Continue.class)
                        && !contains(last, LocalVar.class, v -> !v.declared && IntStream.range(0, block.size()).noneMatch(j -> j != at && occurs(block.get(j), v)))) {
                    update.add(body.removeLast());
                }
                loop = new For(init, ((While) loop).cond(), update, body);
            }
            // The init statements sit just before the loop, so removing at one index removes each
            // in turn.
            for (int i = 0; i < inits.size(); i++) {
                block.remove(k - inits.size());
            }
            // The loop moves to where the first init was.
            k -= inits.size();
            block.set(k, loop);
        }
    }

    private boolean forVariable(List<Stmt> block, int at, int loopAt, @Nullable String type) {
        // Only an assignment to an undeclared variable whose value does not read that variable can
        // become an initializer.
        if (!(block.get(at) instanceof ExprStmt(Assign(Load(LocalVar var), Expr init))) || var.declared || occurs(init, var)) return false;
        if (type != null && !var.type.equals(type)) return false;
        // A variable whose scope goes on past the loop was declared before it; without a
        // LocalVariableTable, the frame where the loop exits tells.
        LabelNode exit = loopExits.get(block.get(loopAt));
        if (scopeEnds.containsKey(var) ? insns.indexOf(scopeEnds.get(var)) > insns.indexOf(exit) : inFrame(exit, var.slot)) return false;
        // Not used before the assignment or after the loop.
        for (int j = 0; j < block.size(); j++) {
            if ((j < at || j > loopAt) && occurs(block.get(j), var)) return false;
        }
        // And used by the loop itself.
        return occurs(block.get(loopAt), var);
    }

    private static boolean inFrame(LabelNode label, int slot) {
        AbstractInsnNode next = label.getNext();
        while (next != null && next.getOpcode() < 0 && !(next instanceof FrameNode)) next = next.getNext();
        return next instanceof FrameNode frame && inFrame(frame, slot);
    }

    private static boolean inFrame(FrameNode frame, int slot) {
        int at = 0;
        // In an expanded frame a long or double is one list entry but two slots, and TOP marks an
        // unset slot; slots past the list are unset.
        for (Object type : frame.local) {
            if (at == slot) return type != TOP;
            at += type == LONG || type == DOUBLE ? 2 : 1;
        }
        return false;
    }

    /**
     * Nested statement lists only; a for's init and update belong to ownParts.
     */
    private static List<List<Stmt>> children(Stmt stmt) {
        List<List<Stmt>> children = new ArrayList<>();
        switch (stmt) {
            case If s -> {
                children.add(s.then());
                if (s.otherwise() != null) children.add(s.otherwise());
            }
            case While s -> children.add(s.body());
            case DoWhile s -> children.add(s.body());
            case For s -> children.add(s.body());
            case Try s -> {
                children.add(s.body());
                s.catches().forEach(c -> children.add(c.body()));
            }
            default -> { }
        }
        return children;
    }

    /**
     * The parts of a statement outside its child blocks; a simple statement is all its own part.
     */
    private static List<Object> ownParts(Stmt stmt) {
        return switch (stmt) {
            case If s -> List.of(s.cond());
            case While s -> List.of(s.cond());
            case DoWhile s -> List.of(s.cond());
            case For s -> List.of(s.init(), s.cond(), s.update());
            case Try s -> List.of();
            default -> List.of(stmt);
        };
    }

    private static boolean occurs(Object node, LocalVar var) {
        boolean[] found = { false };
        // Identity: only that very LocalVar counts.
        walk(node, n -> found[0] |= n == var);
        return found[0];
    }

    private static boolean contains(Object node, Class<?> type) {
        return contains(node, type, n -> true);
    }

    private static <T> boolean contains(Object node, Class<T> type, Predicate<T> test) {
        boolean[] found = { false };
        walk(node, n -> found[0] |= type.isInstance(n) && test.test(type.cast(n)));
        return found[0];
    }

    /**
     * Visits every node below node: statements, expressions and variables, and what stack
     * variables hold.
     */
    private static void walk(@Nullable Object node, Consumer<Object> visitor) {
        if (node == null) return;
        visitor.accept(node);
        // A stack variable's inlined value is visited wherever the variable is read.
        if (node instanceof LocalVar var) {
            walk(var.inline, visitor);
        } else if (node instanceof List<?> list) {
            list.forEach(e -> walk(e, visitor));
        } else if (node instanceof Record record) {
            // Records are entered through their component accessors; other values such as strings
            // are visited but not entered.
            for (RecordComponent component : record.getClass().getRecordComponents()) {
                try {
                    walk(component.getAccessor().invoke(record), visitor);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    /**
     * A null cond is a goto; otherwise the jump is taken when cond holds.
     */
    private record Jump(@Nullable Expr cond, LabelNode target) { }

    /**
     * An object created by new whose constructor has not run yet.
     */
    private record Uninit(String type) { }

    /**
     * The result of lcmp, fcmpl, fcmpg, dcmpl or dcmpg; nan is what it gives for NaN.
     */
    private record Cmp(Expr left, Expr right, int nan) { }

    /**
     * The exception a handler starts with; type is a descriptor.
     */
    private record Caught(String type) { }
}
