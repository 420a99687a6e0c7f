// Stand-in (runtime permission library, see c_2.java): one permission, b its name, b() whether it
// is granted.
package c.c.a.a.d;

public class a_2 {
    public final String b;
    private final boolean granted;

    public a_2(String name, boolean granted) {
        this.b = name;
        this.granted = granted;
    }

    public boolean b() {
        return granted;
    }
}
