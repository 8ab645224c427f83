package com.google.firebase.r;

import com.google.firebase.components.q;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i_2 {
  private final String a;
  private final d_2 b_3;

  /**
   * The set is joined once here, so later changes to it are not seen; only b_3 is read again on
   * each call.
   */
  c_2(Set<f_2> libraries, d_2 b_3) {
    this.a = d(libraries);
    this.b_3 = b_3;
  }

  public static com.google.firebase.components.d_2<i_2> b() {
    com.google.firebase.components.d_2.b builder = com.google.firebase.components.d_2.a(i_2.class);
    builder.b(q.k(f_2.class));
    builder.f(b.b());
    return builder.d();
  }

  static i_2 access$000(com.google.firebase.components.e_2 container) {
    return new c_2(container.b(f_2.class), d_2.a());
  }

  // Joins the entries as "name/version", separated by spaces.
  private static String d(Set<f_2> libraries) {
    StringBuilder sb = new StringBuilder();
    Iterator<f_2> it = libraries.iterator();
    while (it.hasNext()) {
      f_2 library = it.next();
      sb.append(library.b());
      sb.append('/');
      sb.append(library.c());
      if (it.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String a() {
    // With no extra entries the joined string is returned as is, with no trailing space.
    if (b_3.b().isEmpty()) {
      return this.a;
    }
    return this.a + " " + d(b_3.b());
  }
}
