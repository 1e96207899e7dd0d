// Stand-in for the constraint solver's Painter type passed through the bundled constraints/* fragment.
package solver;

public interface Painter {
}
