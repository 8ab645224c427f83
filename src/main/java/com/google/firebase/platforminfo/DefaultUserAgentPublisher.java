/*
 * Builds a user-agent string from library name/version pairs. The container's set of
 * LibraryVersion is joined once at construction, and each getUserAgent call appends whatever the
 * global registrar holds at that moment. component() registers a factory with the component
 * framework; the factory calls fromContainer, which gets that set and the registrar's singleton.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
  private final String userAgent;
  private final GlobalLibraryVersionRegistrar registrar;

  /**
   * The set is joined once here, so later changes to it are not seen; only the registrar is read
   * again on each call.
   */
  DefaultUserAgentPublisher(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar registrar) {
    this.userAgent = toUserAgent(libraries);
    this.registrar = registrar;
  }

  public static Component<UserAgentPublisher> component() {
    Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
    // Declares a dependency on the set of every LibraryVersion component, so the container can
    // hand that set to fromContainer.
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(new ComponentFactory<UserAgentPublisher>() {
      @Override
      public UserAgentPublisher create(ComponentContainer container) {
        return fromContainer(container);
      }
    });
    return builder.build();
  }

  static UserAgentPublisher fromContainer(ComponentContainer container) {
    return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }

  // Joins the entries as "name/version", separated by spaces.
  private static String toUserAgent(Set<LibraryVersion> libraries) {
    StringBuilder sb = new StringBuilder();
    Iterator<LibraryVersion> it = libraries.iterator();
    while (it.hasNext()) {
      LibraryVersion library = it.next();
      sb.append(library.getLibraryName());
      sb.append('/');
      sb.append(library.getVersion());
      // A space goes only between entries, so there is no trailing space, and an empty set gives
      // an empty string.
      if (it.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String getUserAgent() {
    // The registrar is read on every call. For example, a set holding a/1 and a registrar holding
    // b/2 give "a/1 b/2".
    if (registrar.getRegisteredVersions().isEmpty()) {
      return this.userAgent;
    }
    return this.userAgent + " " + toUserAgent(registrar.getRegisteredVersions());
  }
}
