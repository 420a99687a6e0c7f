// Stand-in (runtime permission library, see c_2.java): the answer to a request, a denied, b granted.
package c.c.a.a.e;

public interface b_2 {
    void a(c.c.a.a.d.a_2 info);

    void b(c.c.a.a.d.a_2 info);
}
