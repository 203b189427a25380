/*
 * Has only a private constructor and no members of its own, so it is never instantiated.
 */
package f.a.a.a.c0.f.g;

/**
 * The card screen's navigation arguments: "target", a push destination code, which the screen
 * reads from its arguments Bundle (it loads the Bundle with this class's loader).
 */
public final class MembershipCardArgs {
    private MembershipCardArgs() {
    }
}
