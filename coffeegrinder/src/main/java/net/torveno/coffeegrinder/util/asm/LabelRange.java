/*
 * Represents an ordered run of ASM labels and finds such runs by scanning the LabelNodes of an
 * InsnList from the front. compute, getLabelAfter and extractRange each search by label identity;
 * the constructor keeps an ordered copy plus a set used for membership and equality.
 */
package net.torveno.coffeegrinder.util.asm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Label;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;

public class LabelRange {

    public final Label start;
    public final Label end;
    public final List<Label> range;

    /**
     * Backs containsLabel, equals and hashCode, so two ranges holding the same labels in a
     * different order are equal.
     */
    private final Set<Label> _range;

    public LabelRange(List<Label> labels) {
        if (labels.isEmpty()) throw new IllegalArgumentException("Expected non empty range.");

        start = labels.getFirst();
        end = labels.getLast();
        range = List.copyOf(labels);
        _range = Set.copyOf(labels);
    }

    public Label getStart() {
        return start;
    }

    public Label getEnd() {
        return end;
    }

    public List<Label> getRange() {
        return range;
    }

    public boolean containsLabel(Label label) {
        return _range.contains(label);
    }

    @Override
    public boolean equals(Object o2) {
        if (this == o2) return true;
        if (o2 == null || getClass() != o2.getClass()) return false;
        LabelRange that = (LabelRange) o2;
        return _range.equals(that._range);
    }

    @Override
    public int hashCode() {
        return _range.hashCode();
    }

    public static LabelRange compute(InsnList insns, Label start, Label end, boolean endExclusive) {
        List<Label> range = new ArrayList<>();
        for (AbstractInsnNode insn : insns) {
            if (!(insn instanceof LabelNode labelNode)) continue;

            Label label = labelNode.getLabel();
            // Labels before start are skipped; once the list is non-empty, every later label is
            // taken until end.
            if (range.isEmpty() && label != start) continue;

            range.add(label);

            if (label == end) {
                if (endExclusive) {
                    // If start and end are the same label, the list ends up empty and the
                    // start-label error below is thrown.
                    range.remove(label);
                }
                break;
            }
        }
        if (range.isEmpty()) {
            throw new IllegalStateException("Unable to find start label.");
        }
        // With endExclusive, running off the list without meeting end still returns the labels
        // from start onward.
        if (!endExclusive && !range.contains(end)) {
            throw new IllegalStateException("Unable to find end label.");
        }
        return new LabelRange(range);
    }

    public static Label getLabelAfter(InsnList insns, Label label) {
        boolean take = false;
        for (AbstractInsnNode insn : insns) {
            if (insn instanceof LabelNode labelNode) {
                Label l = labelNode.getLabel();
                if (l == label) {
                    take = true;
                } else if (take) {
                    // Only labels count as next, so non-label instructions between are skipped; if
                    // the match is the last label, the loop ends and the exception below is
                    // thrown.
                    return l;
                }
            }
        }
        throw new IllegalStateException("Unable to find next label.");
    }

    @Nullable
    public static LabelRange extractRange(InsnList insns) {
        List<Label> labels = new ArrayList<>();
        for (AbstractInsnNode insn : insns) {
            if (insn instanceof LabelNode labelNode) {
                labels.add(labelNode.getLabel());
            }
        }
        if (labels.isEmpty()) return null;
        return new LabelRange(labels);
    }
}
