// Stand-in for the bundled media-player library's type z3.u1_2, which a_2 names; nothing calls it.
package z3;

public class u1_2 {
}
