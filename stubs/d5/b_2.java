// Stand-in for the bundled media-player library's type d5.b_2, which a_2 names; nothing calls it.
package d5;

public class b_2 {
}
