package app.provider;

import java.util.Objects;

/** Argument checks shared by the providers and the event bus. */
final class Preconditions {

  private Preconditions() {}

  /** Returns the reference, or throws NullPointerException when it is null. */
  static <T> T checkNotNull(T reference) {
    return Objects.requireNonNull(reference);
  }
}
