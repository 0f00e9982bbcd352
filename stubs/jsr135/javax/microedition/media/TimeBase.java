/*
 * Stand-in for JSR-135's TimeBase, which MicroEmulator's media subset lacks. Built into a jar of
 * its own that goes ahead of microemu-midp, never into the MIDlet. No member of it is called.
 */
package javax.microedition.media;

public interface TimeBase {
}
