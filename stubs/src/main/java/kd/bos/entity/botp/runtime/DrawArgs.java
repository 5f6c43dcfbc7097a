// Stand-in for the host platform: what a draw converts into the bill open on a page.
package kd.bos.entity.botp.runtime;

public class DrawArgs extends PushArgs {
}
