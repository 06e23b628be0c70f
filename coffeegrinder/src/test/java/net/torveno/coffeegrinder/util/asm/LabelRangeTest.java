/*
 * Tests LabelRange over the fixed list NOP, a, NOP, b, NOP, c that the constructor builds. The
 * cases cover a range between two labels with the end included or excluded, failure on absent
 * labels, finding the next label, collecting all labels, and equality that ignores order.
 */
package net.torveno.coffeegrinder.util.asm;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;

import static org.junit.jupiter.api.Assertions.*;

class LabelRangeTest {

    /**
     * JUnit creates a fresh instance for each test method, so each test gets its own labels and
     * instruction list.
     */
    private final Label a = new Label();
    private final Label b = new Label();
    private final Label c = new Label();
    private final InsnList insns = new InsnList();

    LabelRangeTest() {
        for (Label label : List.of(a, b, c)) {
            insns.add(new InsnNode(Opcodes.NOP));
            insns.add(new LabelNode(label));
        }
    }

    @Test
    void computeWithTheEndIncludedOrExcluded() {
        // Excluding the end drops c but keeps a, so only the right end is open.
        assertEquals(List.of(a, b, c), LabelRange.compute(insns, a, c, false).range);
        LabelRange exclusive = LabelRange.compute(insns, a, c, true);
        assertEquals(List.of(a, b), exclusive.range);
        assertFalse(exclusive.containsLabel(c));
    }

    @Test
    void computeFailsWithoutItsStartOrEnd() {
        var noStart = assertThrows(IllegalStateException.class, () -> LabelRange.compute(insns, new Label(), c, false));
        assertEquals("Unable to find start label.", noStart.getMessage());
        var noEnd = assertThrows(IllegalStateException.class, () -> LabelRange.compute(insns, a, new Label(), false));
        assertEquals("Unable to find end label.", noEnd.getMessage());
    }

    @Test
    void labelAfterAndExtractRange() {
        assertEquals(b, LabelRange.getLabelAfter(insns, a));
        // c is the last node, so no label follows it.
        assertThrows(IllegalStateException.class, () -> LabelRange.getLabelAfter(insns, c));
        // Here extractRange yields all three labels; a list without labels gives null rather than
        // an empty range.
        assertEquals(List.of(a, b, c), LabelRange.extractRange(insns).range);
        InsnList noLabels = new InsnList();
        noLabels.add(new InsnNode(Opcodes.NOP));
        assertNull(LabelRange.extractRange(noLabels));
    }

    @Test
    void equalityIgnoresOrder() {
        assertEquals(new LabelRange(List.of(a, b)), new LabelRange(List.of(b, a)));
        assertEquals(new LabelRange(List.of(a, b)).hashCode(), new LabelRange(List.of(b, a)).hashCode());
        assertNotEquals(new LabelRange(List.of(a, b)), new LabelRange(List.of(a, c)));
    }
}
