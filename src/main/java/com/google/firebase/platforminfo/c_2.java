package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements UserAgentPublisher {
  private final String a;
  private final GlobalLibraryVersionRegistrar b_3;

  /**
   * The set is joined once here, so later changes to it are not seen; only b_3 is read again on
   * each call.
   */
  c_2(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar b_3) {
    this.a = d(libraries);
    this.b_3 = b_3;
  }

  public static Component<UserAgentPublisher> b() {
    Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(new ComponentFactory<UserAgentPublisher>() {
      @Override
      public UserAgentPublisher create(ComponentContainer container) {
        return access$000(container);
      }
    });
    return builder.build();
  }

  static UserAgentPublisher access$000(ComponentContainer container) {
    return new c_2(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }

  // Joins the entries as "name/version", separated by spaces.
  private static String d(Set<LibraryVersion> libraries) {
    StringBuilder sb = new StringBuilder();
    Iterator<LibraryVersion> it = libraries.iterator();
    while (it.hasNext()) {
      LibraryVersion library = it.next();
      sb.append(library.getLibraryName());
      sb.append('/');
      sb.append(library.getVersion());
      if (it.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String getUserAgent() {
    // With no extra entries the joined string is returned as is, with no trailing space.
    if (b_3.getRegisteredVersions().isEmpty()) {
      return this.a;
    }
    return this.a + " " + d(b_3.getRegisteredVersions());
  }
}
