/*
 * Builds, for each jar, a catalog that maps a category or technique key to ability ids and their
 * move info. It reads the description or tooltip classes with ASM and runs their String-returning
 * methods through a small bytecode interpreter. parse walks the jar entries, and readMethod
 * collects candidate technique names and ability ids from each method's bytecode. Program then
 * replays the method with chosen field values to produce title and description lines. Shared
 * categories are read with a technique that matches nothing, and innate moves are kept only where
 * their text differs from that shared result.
 */
package org.test.innatebalance.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class DescriptionCatalog {
    /**
     * Keyed by absolute normalized path, so different spellings of one jar share an entry. The
     * value is whatever parse returned, including an empty or partial catalog after a read
     * failure, and it is never refreshed.
     */
    private static final Map<Path, Map<String, Map<Integer, MoveScanner.MoveInfo>>> CACHE =
            new ConcurrentHashMap<>();
    /**
     * Identity sentinels used by the interpreter: ENTITY stands for every object-typed argument,
     * VARS for capability-style call results and NEW, and UNKNOWN for values that cannot be
     * supplied. Each one only ever equals itself.
     */
    private static final Object ENTITY = new Object();
    private static final Object VARS = new Object();
    private static final Object UNKNOWN = new Object();
    // Technique value that matches no real technique, used to read the shared (non-innate) texts.
    private static final String NO_TECHNIQUE = "__innatebalance_no_technique__";

    private DescriptionCatalog() {
    }

    /**
     * computeIfAbsent gives each normalized jar path a single parse, and later callers reuse that
     * result.
     */
    static Map<String, Map<Integer, MoveScanner.MoveInfo>> read(Path jar) {
        return CACHE.computeIfAbsent(jar.toAbsolutePath().normalize(), DescriptionCatalog::parse);
    }

    private static Map<String, Map<Integer, MoveScanner.MoveInfo>> parse(Path jar) {
        Map<String, Map<Integer, MoveScanner.MoveInfo>> catalog = new LinkedHashMap<>();
        // An IOException, or an IllegalArgumentException from ClassReader, ends the scan; entries
        // collected before the failure are still returned and cached.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Only class entries whose lower-cased path contains "descri" or "tooltip" are
                // parsed and interpreted.
                String file = entry.getName().toLowerCase(Locale.ROOT);
                if (!file.endsWith(".class")
                        || (!file.contains("descri") && !file.contains("tooltip"))) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    ClassNode node = new ClassNode();
                    // Frames and debug info are skipped because the interpreter never uses them;
                    // jump targets still appear as LabelNode entries.
                    new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES
                            | ClassReader.SKIP_DEBUG);
                    for (MethodNode method : node.methods) {
                        readMethod(node, method, catalog);
                    }
                }
            }
        } catch (IOException | IllegalArgumentException ignored) {
        }
        return catalog;
    }

    /**
     * Only String-returning methods that read a field named AbilityToBind are interpreted. The
     * first pass gathers technique names and candidate ids. The rest of the method fills the
     * shared category entries, then the per-technique innate entries.
     */
    private static void readMethod(ClassNode owner, MethodNode method,
            Map<String, Map<Integer, MoveScanner.MoveInfo>> catalog) {
        if (!Type.getReturnType(method.desc).equals(Type.getType(String.class))) {
            return;
        }
        Set<String> techniques = new LinkedHashSet<>();
        Set<Integer> ids = new TreeSet<>();
        boolean abilityField = false;
        for (AbstractInsnNode insn : method.instructions) {
            // A technique name is recognized in two ways. It can be a string constant right after
            // the Technique read (field then constant), or an innate-looking string constant among
            // the four real instructions before the read (constant then field).
            if (insn instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETFIELD) {
                AbstractInsnNode next = nextCode(insn);
                if (field.name.equals("Technique")
                        && next instanceof LdcInsnNode ldc
                        && ldc.cst instanceof String name) {
                    techniques.add(MoveCategory.canonicalTechnique(name));
                }
                if (field.name.equals("Technique")) {
                    AbstractInsnNode previous = insn.getPrevious();
                    // count advances only on real opcodes, so labels between instructions do not
                    // use up the four-step window.
                    for (int count = 0; previous != null && count < 4;
                            previous = previous.getPrevious()) {
                        if (previous.getOpcode() >= 0) {
                            count++;
                            if (previous instanceof LdcInsnNode ldc
                                    && ldc.cst instanceof String name
                                    && InnateCatalog.isInnateName(name)) {
                                techniques.add(MoveCategory.canonicalTechnique(name));
                            }
                        }
                    }
                }
                abilityField |= field.name.equals("AbilityToBind");
            }
            // Any integral constant from 1 to 65535 becomes a candidate ability id. ICONST_3 adds
            // 3, while LDC 2.5 adds nothing because 2.5 differs from its int value 2.
            Object constant = constant(insn);
            if (constant instanceof Number value && value.doubleValue() == value.intValue()
                    && value.intValue() > 0 && value.intValue() <= 65535) {
                ids.add(value.intValue());
            }
            // Lookup-switch keys are taken as given. Table-switch ranges are expanded and clipped
            // to 1..65535, so a table from -2 to 3 adds ids 1, 2 and 3.
            if (insn instanceof LookupSwitchInsnNode lookup) {
                ids.addAll(lookup.keys);
            }
            if (insn instanceof TableSwitchInsnNode table) {
                for (int id = table.min; id <= table.max && id <= 65535; id++) {
                    if (id > 0) {
                        ids.add(id);
                    }
                }
            }
        }
        // A method that never reads AbilityToBind cannot vary by ability, so it is skipped before
        // any interpretation.
        if (!abilityField) {
            return;
        }
        // Once the method depends on the ability, constants and switch keys from every method of
        // the same class are added too, since called helpers may hold the id tests. These are only
        // guesses; ids without a valid title are dropped below.
        for (MethodNode helper : owner.methods) {
            for (AbstractInsnNode insn : helper.instructions) {
                Object constant = constant(insn);
                if (constant instanceof Number value
                        && value.doubleValue() == value.intValue()
                        && value.intValue() > 0
                        && value.intValue() <= 65535) {
                    ids.add(value.intValue());
                }
                if (insn instanceof LookupSwitchInsnNode lookup) {
                    ids.addAll(lookup.keys);
                }
                if (insn instanceof TableSwitchInsnNode table) {
                    for (int id = Math.max(1, table.min); id <= table.max && id <= 65535; id++) {
                        ids.add(id);
                    }
                }
            }
        }
        // One Program serves every query on this method; each line call starts a fresh evaluation.
        Program program = new Program(owner, method);
        // Shared categories are probed with NO_TECHNIQUE and style 1, and each id only within its
        // category's range. For example, id 10 is asked of MELEE (8 to 13) but not of CE (14 to
        // 19).
        for (MoveCategory category : MoveCategory.values()) {
            if (category == MoveCategory.INNATE) {
                continue;
            }
            Map<Integer, MoveScanner.MoveInfo> moves =
                    catalog.computeIfAbsent(category.key(), ignored -> new LinkedHashMap<>());
            for (int id : ids) {
                if (!category.containsId(id)) {
                    continue;
                }
                String title = program.line(NO_TECHNIQUE, id, 1, category.menu(), 1);
                if (title.isBlank()
                        || !InnateCatalog.isMoveName(MoveScanner.extractMoveName(title))) {
                    continue;
                }
                MoveScanner.MoveInfo info = new MoveScanner.MoveInfo(
                        MoveScanner.extractMoveName(title));
                for (int line = 2; line <= 16; line++) {
                    info.describe(program.line(NO_TECHNIQUE, id, line, category.menu(),
                            1));
                }
                moves.put(id, info);
            }
            // computeIfAbsent above creates the category map eagerly, so an empty one is removed
            // and categories without moves do not appear as keys.
            if (moves.isEmpty()) {
                catalog.remove(category.key());
            }
        }

        // Innate titles read with no matching technique are recorded per id. A technique title
        // equal to this shared one is treated as not specific to that technique and skipped below.
        Map<Integer, String> globalNames = new HashMap<>();
        for (int id : ids) {
            globalNames.put(id, program.line(NO_TECHNIQUE, id, 1, "Innate", 1));
        }

        for (String technique : techniques) {
            // Only names that pass isInnateName and are not themselves a category key such as
            // "Melee" get their own entry.
            if (!InnateCatalog.isInnateName(technique)
                    || MoveCategory.forOwner(technique) != MoveCategory.INNATE) {
                continue;
            }
            Map<Integer, MoveScanner.MoveInfo> moves = new LinkedHashMap<>();
            // Style reaches the code through the HRNum field and style 1 is read first. An id
            // already found under style 1 keeps its name, and style 2 only appends further
            // description lines to the same info.
            for (int style : new int[] {1, 2}) {
                for (int id : ids) {
                    String title = program.line(technique, id, 1, "Innate", style);
                    if (title.isBlank() || title.equals(globalNames.get(id))) {
                        continue;
                    }
                    String name = MoveScanner.extractMoveName(title);
                    if (!InnateCatalog.isMoveName(name)) {
                        continue;
                    }
                    MoveScanner.MoveInfo info = moves.computeIfAbsent(id,
                            ignored -> new MoveScanner.MoveInfo(name));
                    for (int line = 2; line <= 16; line++) {
                        info.describe(program.line(technique, id, line, "Innate", style));
                    }
                }
            }
            // Results merge into any map already stored for this technique by an earlier method;
            // later ids overwrite earlier ones.
            if (!moves.isEmpty()) {
                catalog.computeIfAbsent(technique, ignored -> new LinkedHashMap<>())
                        .putAll(moves);
            }
        }
    }

    /**
     * Skips pseudo-instructions, which report opcode -1, and returns the next real instruction, or
     * null at the end of the list.
     */
    private static AbstractInsnNode nextCode(AbstractInsnNode insn) {
        do {
            insn = insn.getNext();
        } while (insn != null && insn.getOpcode() < 0);
        return insn;
    }

    /**
     * Returns what a constant-pushing instruction would push, or null for anything else. LDC
     * yields its constant, ICONST_M1 to ICONST_5 yield Integer -1 to 5, DCONST_0 and DCONST_1
     * yield 0.0 or 1.0, and BIPUSH or SIPUSH yield their operand.
     */
    private static Object constant(AbstractInsnNode insn) {
        if (insn instanceof LdcInsnNode ldc) {
            return ldc.cst;
        }
        int op = insn.getOpcode();
        if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) {
            return op - Opcodes.ICONST_0;
        }
        if (op == Opcodes.DCONST_0 || op == Opcodes.DCONST_1) {
            return (double) (op - Opcodes.DCONST_0);
        }
        if (insn instanceof IntInsnNode value
                && (op == Opcodes.BIPUSH || op == Opcodes.SIPUSH)) {
            return value.operand;
        }
        return null;
    }

    // Small bytecode interpreter that runs a description method for a given technique, ability,
    // menu and style, and returns the text it produces.
    private static final class Program {
        /**
         * The instruction list is held as an array, so a jump can set pc to an array index.
         */
        final MethodNode method;
        final AbstractInsnNode[] code;
        final ClassNode owner;
        /**
         * Maps each label to its array index; an identity map matches labels by object.
         */
        final Map<LabelNode, Integer> labels = new IdentityHashMap<>();

        Program(ClassNode owner, MethodNode method) {
            this.owner = owner;
            this.method = method;
            code = method.instructions.toArray();
            for (int i = 0; i < code.length; i++) {
                if (code[i] instanceof LabelNode label) {
                    labels.put(label, i);
                }
            }
        }

        String line(String technique, int ability, int line, String menu, int style) {
            try {
                Object[] args = Arrays.stream(Type.getArgumentTypes(method.desc))
                        .map(arg -> arg.getSort() == Type.OBJECT
                                ? ENTITY
                                : (double) line)
                        .toArray();
                Object value = evaluate(
                        new Context(technique, ability, menu, style), args, 0);
                return value instanceof String text ? MoveVariants.clean(text) : "";
            } catch (UnsupportedOperationException | ClassCastException
                    | IndexOutOfBoundsException | NullPointerException ignored) {
                return "";
            }
        }

        /**
         * Values substituted for reads of the Technique, Menu, AbilityToBind and HRNum fields.
         */
        private record Context(String technique, int ability, String menu, int style) {
        }

        /**
         * Interprets the code with a list as the operand stack and a map of local slots. Recursion
         * through same-class calls is capped at depth 16, and each run at 20,000 instructions.
         * Running past the last instruction or out of steps returns "".
         */
        Object evaluate(Context context, Object[] arguments, int depth) {
            if (depth > 16) {
                throw new UnsupportedOperationException();
            }
            Map<Integer, Object> locals = new HashMap<>();
            // Slot 0 holds this in instance methods and is never filled, so loading it pushes
            // UNKNOWN. getSize gives long and double parameters two slots.
            int local = (method.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
            int argumentIndex = 0;
            for (Type arg : Type.getArgumentTypes(method.desc)) {
                locals.put(local, arguments[argumentIndex++]);
                local += arg.getSize();
            }
            List<Object> stack = new ArrayList<>();
            int pc = 0;
            for (int steps = 0; pc < code.length && steps++ < 20_000; pc++) {
                AbstractInsnNode insn = code[pc];
                int op = insn.getOpcode();
                // CHECKCAST is ignored because values are never type-checked. A later mismatch
                // surfaces as a ClassCastException, which line turns into "".
                if (op < 0 || op == Opcodes.NOP || op == Opcodes.CHECKCAST) {
                    continue;
                }
                Object constant = constant(insn);
                if (constant != null) {
                    stack.add(constant);
                } else if (insn instanceof VarInsnNode var) {
                    if (op >= Opcodes.ILOAD && op <= Opcodes.ALOAD) {
                        stack.add(locals.getOrDefault(var.var, UNKNOWN));
                    } else if (op >= Opcodes.ISTORE && op <= Opcodes.ASTORE) {
                        locals.put(var.var, pop(stack));
                    } else {
                        throw new UnsupportedOperationException();
                    }
                } else if (insn instanceof FieldInsnNode field) {
                    // The receiver is discarded; the four known field names are replaced with
                    // context values, and any other field reads as UNKNOWN.
                    if (op == Opcodes.GETFIELD) {
                        pop(stack);
                        Object replacement = switch (field.name) {
                            case "Technique" -> context.technique();
                            case "Menu" -> context.menu();
                            case "AbilityToBind" -> (double) context.ability();
                            case "HRNum" -> (double) context.style();
                            default -> UNKNOWN;
                        };
                        stack.add(replacement);
                    } else if (op == Opcodes.GETSTATIC) {
                        Object value = UNKNOWN;
                        if (field.owner.equals(owner.name)) {
                            for (FieldNode candidate : owner.fields) {
                                if (candidate.name.equals(field.name)
                                        && candidate.value != null) {
                                    value = candidate.value;
                                }
                            }
                        }
                        stack.add(value);
                    } else {
                        throw new UnsupportedOperationException();
                    }
                } else if (insn instanceof MethodInsnNode call) {
                    Type[] args = Type.getArgumentTypes(call.desc);
                    Object[] actual = new Object[args.length];
                    // Arguments are popped in reverse so actual keeps declaration order; the
                    // receiver lies below them and is popped last.
                    for (int i = args.length - 1; i >= 0; i--) {
                        actual[i] = pop(stack);
                    }
                    Object receiver = op == Opcodes.INVOKESTATIC ? UNKNOWN : pop(stack);
                    // Constructor calls push nothing, so after NEW and DUP one VARS remains on the
                    // stack as the new object.
                    if (call.name.equals("<init>")) {
                        continue;
                    }
                    Object result;
                    // Boolean results are pushed as Integer 1 or 0, which a following IFEQ or IFNE
                    // then tests.
                    if (call.owner.equals("java/lang/String")
                            && call.name.equals("equals")) {
                        result = Objects.equals(receiver, actual[0]) ? 1 : 0;
                    } else if (call.owner.equals("java/lang/String")
                            && call.name.equals("equalsIgnoreCase")) {
                        result = ((String) receiver)
                                .equalsIgnoreCase((String) actual[0]) ? 1 : 0;
                    } else if (call.name.equals("isPresent") && receiver == VARS) {
                        result = 1;
                    } else if (call.owner.equals(owner.name)) {
                        MethodNode target = owner.methods.stream()
                                .filter(m -> m.name.equals(call.name)
                                        && m.desc.equals(call.desc))
                                .findFirst()
                                .orElseThrow(UnsupportedOperationException::new);
                        result = new Program(owner, target).evaluate(
                                context, actual, depth + 1);
                    } else if (call.name.equals("getCapability")
                            || call.name.equals("orElse")
                            || Type.getReturnType(call.desc).getClassName()
                                    .contains("PlayerVariables")) {
                        result = VARS;
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    // Void calls push nothing, matching the JVM stack effect.
                    if (Type.getReturnType(call.desc).getSort() != Type.VOID) {
                        stack.add(result);
                    }
                } else if (insn instanceof JumpInsnNode jump) {
                    boolean take;
                    // Conditional branches map onto compare by their offset from IFEQ or
                    // IF_ICMPEQ, in the JVM order eq, ne, lt, ge, gt, le. The two-operand forms
                    // pop the right value before the left.
                    if (op == Opcodes.GOTO) {
                        take = true;
                    } else if (op == Opcodes.IFNULL || op == Opcodes.IFNONNULL) {
                        Object operand = pop(stack);
                        take = op == Opcodes.IFNULL ? operand == null : operand != null;
                    } else if (op >= Opcodes.IFEQ && op <= Opcodes.IFLE) {
                        take = compare(number(pop(stack)), 0, op - Opcodes.IFEQ);
                    } else if (op >= Opcodes.IF_ICMPEQ && op <= Opcodes.IF_ICMPLE) {
                        double right = number(pop(stack));
                        double left = number(pop(stack));
                        take = compare(left, right, op - Opcodes.IF_ICMPEQ);
                    } else {
                        throw new UnsupportedOperationException();
                    }
                    if (take) {
                        // pc is set one before the label's index because the loop's pc++ then
                        // lands on the label itself.
                        pc = labels.get(jump.label) - 1;
                    }
                } else if (insn instanceof LookupSwitchInsnNode lookup) {
                    // The key is cast from double back to int before lookup, and an unmatched key
                    // jumps to the default label. In a table with min 8, key 10 selects labels
                    // index 2, and keys outside the range use the default.
                    int index = lookup.keys.indexOf((int) number(pop(stack)));
                    pc = labels.get(index < 0 ? lookup.dflt : lookup.labels.get(index))
                            - 1;
                } else if (insn instanceof TableSwitchInsnNode table) {
                    int index = (int) number(pop(stack)) - table.min;
                    pc = labels.get(index >= 0 && index < table.labels.size()
                            ? table.labels.get(index)
                            : table.dflt) - 1;
                } else {
                    switch (op) {
                        case Opcodes.ACONST_NULL -> stack.add(null);
                        case Opcodes.POP -> pop(stack);
                        case Opcodes.DUP -> stack.add(stack.get(stack.size() - 1));
                        case Opcodes.ARETURN -> {
                            return pop(stack);
                        }
                        case Opcodes.RETURN -> {
                            return null;
                        }
                        case Opcodes.I2L, Opcodes.I2F, Opcodes.I2D ->
                                stack.add(number(pop(stack)));
                        case Opcodes.L2I, Opcodes.F2I, Opcodes.D2I ->
                                stack.add((int) number(pop(stack)));
                        // NEW pushes VARS as an opaque object, since no constructor is actually
                        // run.
                        case Opcodes.NEW -> stack.add(VARS);
                        // Comparison opcodes push the sign from Double.compare as an Integer,
                        // which a following IFxx branch tests against zero.
                        case Opcodes.FCMPL, Opcodes.FCMPG, Opcodes.DCMPL,
                                Opcodes.DCMPG, Opcodes.LCMP -> {
                            double right = number(pop(stack));
                            double left = number(pop(stack));
                            stack.add(Double.compare(left, right));
                        }
                        default -> throw new UnsupportedOperationException();
                    }
                }
            }
            return "";
        }

        /**
         * Popping an empty stack throws IndexOutOfBoundsException, which line reports as "".
         */
        private static Object pop(List<Object> stack) {
            return stack.remove(stack.size() - 1);
        }

        /**
         * Non-numeric values, including UNKNOWN and ENTITY, throw here, which ends the evaluation
         * and makes line return "".
         */
        private static double number(Object value) {
            if (value instanceof Number number) {
                return number.doubleValue();
            }
            throw new UnsupportedOperationException();
        }

        /**
         * kind is the opcode's offset from IFEQ or IF_ICMPEQ; any other value gives false.
         */
        private static boolean compare(double left, double right, int kind) {
            return switch (kind) {
                case 0 -> left == right;
                case 1 -> left != right;
                case 2 -> left < right;
                case 3 -> left >= right;
                case 4 -> left > right;
                case 5 -> left <= right;
                default -> false;
            };
        }
    }
}
