// Stand-in for the bundled media-player library's type e5.c_2, which a_2 names; nothing calls it.
package e5;

public class c_2 {
}
