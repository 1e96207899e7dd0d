// Stand-in for the constraint solver's LinearSystem used by the bundled constraints/* fragment:
// variables are only ever pinned to a value.
package solver;

public class LinearSystem {
    public static final class Variable {
        public int value;
    }

    public Object createObjectVariable(Object anchor) {
        // The anchor is ignored, so every call makes a new variable, unlike the solver, which
        // reuses the anchor's own variable.
        return new Variable();
    }

    public void addEquality(Object variable, int value) {
        ((Variable) variable).value = value;
    }
}
