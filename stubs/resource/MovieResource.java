// Stand-in for the ad SDK's movie resource (no registry serves it): only a type here, handed on to
// the box parser.
package resource;

public final class MovieResource {
}
