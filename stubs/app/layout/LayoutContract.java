// Stand-in for the layout interface the bundled app/ui/base/BaseConstraintLayout implements; it uses no member.
package app.layout;

public interface LayoutContract {
}
