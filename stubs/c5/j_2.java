// Stand-in for the bundled media-player library's type c5.j_2, which a_2 names; nothing calls it.
package c5;

public interface j_2 {
}
