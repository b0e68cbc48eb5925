/*
 * Stand-in for the DesktopFX desktop (stubs/): told when a NetServer channel's connection is lost or comes back.
 */
package cl.pelnorex.desktopfx.netserver;

@FunctionalInterface
public interface ConnectionListener
{
    void connectionChanged(NetServerChannel channel, boolean connected);
}
