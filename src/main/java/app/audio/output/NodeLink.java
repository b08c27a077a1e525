/*
 * timeout caches the socket read timeout last applied, so the receive loop calls setSoTimeout only
 * when the value changes.
 */
package app.audio.output;

/** Untyped holder; callers cast the fields to the socket and session they hold. */
public final class NodeLink {
  public int timeout;
  public Object socket;
  public Object peer;

  public NodeLink() {
    timeout = 0;
    socket = new NodeLink[4];
    peer = null;
  }

  public NodeLink(int unused) {}
}
