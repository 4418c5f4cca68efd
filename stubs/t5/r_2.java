// Stand-in for the bundled media-player library's type t5.r_2, which a_2 names; nothing calls it.
package t5;

public class r_2 {
}
