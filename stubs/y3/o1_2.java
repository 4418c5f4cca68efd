// Stand-in for the bundled media-player library's type y3.o1_2, which a_2 names; nothing calls it.
package y3;

public class o1_2 {
}
