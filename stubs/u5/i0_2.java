// Stand-in for the bundled media-player library's type u5.i0_2, which a_2 names; nothing calls it.
package u5;

public class i0_2 {
}
