// Stand-in for the constraint solver's root container widget used by the bundled constraints/* fragment.
package constraints;

public class RootWidget extends ConstraintWidget {
}
