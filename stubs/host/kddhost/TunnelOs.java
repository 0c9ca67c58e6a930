/*
 * Part of the tunnel stand-in (see KddTunnel): the system calls that the DNS service makes on the
 * tunnel's descriptor. poll reports when the tunnel holds a packet, close closes the tunnel; every
 * other descriptor and call goes on to the host's own.
 */
package kddhost;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;

import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;

final class TunnelOs extends ForwardingOs {
    private TunnelOs(Os os) { super(os); }

    static synchronized void install() {
        if (!(Libcore.os instanceof TunnelOs)) Libcore.os = new TunnelOs(Libcore.os);
    }

    @Override public int poll(StructPollfd[] fds, int timeoutMs) throws ErrnoException {
        KddTunnel tunnel = fds.length == 1 ? KddTunnel.of(fds[0].fd) : null;
        if (tunnel == null) return super.poll(fds, timeoutMs);
        try {
            int ready = tunnel.selector.select(Math.max(1, timeoutMs));
            tunnel.selector.selectedKeys().clear();
            fds[0].revents = (short) (ready > 0 ? OsConstants.POLLIN : 0);
            return ready > 0 ? 1 : 0;
        } catch (Exception closed) {
            throw new ErrnoException("poll", OsConstants.EBADF);
        }
    }

    @Override public void close(FileDescriptor fd) throws ErrnoException {
        KddTunnel tunnel = KddTunnel.of(fd);
        if (tunnel != null) tunnel.shutdown();
        else super.close(fd);
    }
}
